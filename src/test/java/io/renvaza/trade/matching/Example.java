/*
 * Places four limit orders on one executor and prints what each one yields, then prints both
 * books. The first two are sells at 100.00 and 100.50, the third is a buy at 99.00, and the fourth
 * buys 2.5 at 100.50, which crosses both sells. Each request goes through place, which first reads
 * every pending result, then reads the status, then commits. It prints the events that the commit
 * hands back.
 */
package io.renvaza.trade.matching;

import io.renvaza.event.Event;
import io.renvaza.trading.Product;
import io.renvaza.trading.requests.LimitOrder;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Places three resting limit orders and one buy that crosses two of them, commits each request and prints its results
 * and both books. Run it with: mvn -B -q test-compile exec:java
 */
public class Example {
    /**
     * Price scale 2 and quantity scale 3 print 10050 as 100.50 and -1000 as -1.000. Tick and step
     * are both 1, so every positive price and non-zero quantity used here is valid.
     */
    private static final Product PRODUCT = new Product(1, 2, 3, 5, 1, 1);

    public static void main(String[] args) {
        AtomicLong resultIds = new AtomicLong();
        // Result ids come from the counter, starting at 1. The last lambda builds the resting
        // record of an order from the request and the quantity still left to fill.
        OrderExecutor<OpenOrder> executor = new OrderExecutor<>(PRODUCT, resultIds::incrementAndGet,
                UserOrderBook::new, (order, remainingQty) -> OpenOrder.obtain().fill(order, remainingQty));

        place(executor, limitOrder(1, 1, 10000, -1000));
        place(executor, limitOrder(2, 2, 10050, -2000));
        place(executor, limitOrder(3, 3, 9900, 1500));
        place(executor, limitOrder(4, 4, 10050, 2500));

        System.out.println("bids:");
        // A book iterates its price levels, best price first.
        for (PriceLevel level : executor.getBidBook()) {
            System.out.println("  " + level.toString(PRODUCT));
        }
        System.out.println("asks:");
        for (PriceLevel level : executor.getAskBook()) {
            System.out.println("  " + level.toString(PRODUCT));
        }
    }

    private static LimitOrder limitOrder(long userId, long orderId, long price, long quantity) {
        LimitOrder order = new LimitOrder();
        order.setProductId(PRODUCT.getId());
        order.setUserId(userId);
        order.setOrderId(orderId);
        order.setPrice(price);
        order.setQuantity(quantity);
        order.setVisibleQty(quantity);
        // Reusing the order id as the time gives each request a distinct, rising time.
        order.setTime(orderId);
        return order;
    }

    private static void place(OrderExecutor<OpenOrder> executor, LimitOrder order) {
        // The side comes from the sign of the quantity, so Math.abs is needed to print a sell's
        // amount as positive.
        System.out.printf("order %d: %s %s at %s%n", order.getOrderId(), order.getSide() > 0 ? "buy" : "sell",
                PRODUCT.toQuantity(Math.abs(order.getQuantity())), PRODUCT.toPrice(order.getPrice()));
        executor.placeOrder(order);
        // Reads all pending results before getStatus and commit, the same order of calls the tests
        // use.
        while (executor.hasNextResult()) {
            executor.getNextResult();
        }
        System.out.println("  status " + executor.getStatus());
        for (Event result : executor.commit()) {
            System.out.println("  " + result);
        }
    }
}
