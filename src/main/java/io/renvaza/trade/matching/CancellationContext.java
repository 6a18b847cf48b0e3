/*
 * Cancels one or more resting orders, one per execution step. A constructor collects the target
 * orders up front, either from a cancellation request looked up by id or by side, or from a list
 * the caller supplies. Each execute call then emits a single deferred cancellation, and the status
 * becomes DONE once the list is used up. The books only change when the context commits its queued
 * results.
 */
package io.renvaza.trade.matching;

import io.renvaza.trading.requests.OrderCancellation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CancellationContext<OO extends OpenOrder> extends ExecutionContext<OO> {

    /**
     * Reason code copied into every cancellation this context emits.
     */
    private final int mReason;
    private Iterator<OO> mOrderIterator;
    CancellationContext(OrderExecutor<OO> executor, OrderCancellation request, int reason) {
        super(executor, request.getTime());
        mReason = reason;

        // A request for a different product ends at once with no results.
        if (mProduct.getId() != request.getProductId()) {
            mStatus = ExecutionStatus.DONE;
            return;
        }

        List<OO> openOrders = new ArrayList<>();
        long userId = request.getUserId();
        long orderId = request.getOrderId();

        // A positive order id names a single order: the bid book is searched first, and the ask
        // book only when the bid lookup finds nothing.
        if (orderId > 0) {
            UserOrderBook<OO> orderBook = mOrderExecutor.getBidBook().getUserOrderBook(userId);
            OO order;
            if (orderBook == null || (order = orderBook.get(orderId)) == null) {
                orderBook = mOrderExecutor.getAskBook().getUserOrderBook(userId);
                if (orderBook != null) {
                    if ((order = orderBook.get(orderId)) != null) {
                        openOrders.add(order);
                    }
                }
            } else {
                openOrders.add(order);
            }
        } else {
            // Without an order id, the side selects the books: positive cancels all of the user's
            // bids, negative all asks, and zero both.
            if (request.getSide() >= 0) {
                UserOrderBook<OO> orderBook = mOrderExecutor.getBidBook().getUserOrderBook(userId);
                if (orderBook != null) {
                    openOrders.addAll(orderBook.getAll());
                }
            }
            if (request.getSide() <= 0) {
                UserOrderBook<OO> orderBook = mOrderExecutor.getAskBook().getUserOrderBook(userId);
                if (orderBook != null) {
                    openOrders.addAll(orderBook.getAll());
                }
            }
        }

        if (openOrders.isEmpty()) {
            mStatus = ExecutionStatus.DONE;
        } else {
            mOrderIterator = openOrders.iterator();
        }
    }

    CancellationContext(OrderExecutor<OO> executor, long time, List<OO> openOrders, int reason) {
        super(executor, time);
        mReason = reason;
        if (openOrders.isEmpty()) {
            mStatus = ExecutionStatus.DONE;
        } else {
            mOrderIterator = openOrders.iterator();
        }
    }

    @Override
    protected void execute() {
        // mOrderIterator is null only when the constructor already set a status, so this guard
        // also keeps it from being read.
        if (mStatus > 0) {
            return;
        }

        if (mOrderIterator.hasNext()) {
            addOrderCancelled(mOrderIterator.next(), mReason);
        } else {
            mStatus = ExecutionStatus.DONE;
        }
    }
}
