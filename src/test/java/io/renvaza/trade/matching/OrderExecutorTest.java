/*
 * Drives the executor through every kind of request and checks, in one list comparison, both the
 * order and the content of what each commit hands back. Each helper sends one request, and run
 * then reads all pending results, keeps the status and commits. describe turns each event into a
 * short string such as "taker 4 10@100 s-4 v1", and levels renders the book state that is left
 * behind. mResultIds is shared by every executor a test builds. Tests that need a fresh book or
 * user order book hooks replace mExecutor.
 */
package io.renvaza.trade.matching;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.renvaza.event.Event;
import io.renvaza.trading.Product;
import io.renvaza.trading.events.MOrderBookUpdate;
import io.renvaza.trading.requests.LimitOrder;
import io.renvaza.trading.requests.MarketOrder;
import io.renvaza.trading.requests.OrderCancellation;
import io.renvaza.trading.results.MOrderAmended;
import io.renvaza.trading.results.MOrderCancelled;
import io.renvaza.trading.results.MOrderChanged;
import io.renvaza.trading.results.MOrderFilled;
import io.renvaza.trading.results.MOrderFilledImmediately;
import io.renvaza.trading.results.MOrderOpen;
import io.renvaza.trading.results.MOrderRejected;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * What the library does, each case driven through {@link OrderExecutor} as a caller does it: send, read, commit.
 * Prices are multiples of 5 and quantities multiples of 10; every scale is 0.
 */
class OrderExecutorTest {
    /**
     * Tick 5 and step 10 with every scale at 0. So the price 102 and the quantity 15 fail
     * validation, while the longs in the strings read as plain prices and quantities.
     */
    static final Product PRODUCT = new Product(1, 0, 0, 0, 5, 10);

    /**
     * One counter per test instance, so result ids keep rising even across the new executors that
     * selfTrade creates.
     */
    final AtomicLong mResultIds = new AtomicLong();
    /**
     * Not final, because the self-trade, hook and snapshot tests swap in another executor.
     */
    OrderExecutor<OpenOrder> mExecutor = executor(UserOrderBook::new);
    int mStatus;

    /**
     * Taking the factory as a parameter lets the hook test pass a UserOrderBook subclass that
     * records execute and decrease calls.
     */
    OrderExecutor<OpenOrder> executor(OrderExecutor.UserOrderBookFactory<OpenOrder> userOrderBookFactory) {
        return new OrderExecutor<>(PRODUCT, mResultIds::incrementAndGet, userOrderBookFactory,
                (order, remainingQty) -> OpenOrder.obtain().fill(order, remainingQty));
    }

    static LimitOrder limit(long userId, long orderId, long price, long quantity) {
        LimitOrder order = new LimitOrder();
        order.setProductId(PRODUCT.getId());
        order.setUserId(userId);
        order.setOrderId(orderId);
        order.setPrice(price);
        order.setQuantity(quantity);
        // The visible quantity defaults to the full quantity, so the order is fully shown unless
        // change overrides it.
        order.setVisibleQty(quantity);
        return order;
    }

    static LimitOrder limit(long userId, long orderId, long price, long quantity, Consumer<LimitOrder> change) {
        LimitOrder order = limit(userId, orderId, price, quantity);
        // Runs after the defaults, so it can override any field, including the product id or the
        // visible quantity.
        change.accept(order);
        return order;
    }

    static MarketOrder market(long userId, long orderId, long quantity, long funds) {
        MarketOrder order = new MarketOrder();
        order.setProductId(PRODUCT.getId());
        order.setUserId(userId);
        order.setOrderId(orderId);
        order.setQuantity(quantity);
        // A quantity of 0 with non-zero funds makes this a market order by funds.
        order.setFunds(funds);
        return order;
    }

    static OrderCancellation cancellation(int productId, long userId, long orderId, int side) {
        OrderCancellation request = new OrderCancellation();
        request.setProductId(productId);
        request.setUserId(userId);
        // An order id of 0 makes the request cancel by side instead of by id.
        request.setOrderId(orderId);
        request.setSide(side);
        return request;
    }

    /** Reads every result, keeps the status, commits and describes what the commit handed back. */
    List<String> run() {
        // Every result must be taken before getStatus is read and commit is called.
        while (mExecutor.hasNextResult()) {
            mExecutor.getNextResult();
        }
        mStatus = mExecutor.getStatus();
        return mExecutor.commit().stream().map(OrderExecutorTest::describe).toList();
    }

    List<String> place(LimitOrder order) {
        mExecutor.placeOrder(order);
        return run();
    }

    List<String> place(MarketOrder order) {
        mExecutor.placeOrder(order);
        return run();
    }

    List<String> amend(LimitOrder order) {
        mExecutor.amendOrder(order, 0);
        return run();
    }

    List<String> cancel(OrderCancellation request) {
        // The 30 passed here is what the tests see as the reason on each resulting cancel, as in
        // "cancel 1 30".
        mExecutor.cancelOrder(request, 30);
        return run();
    }

    static String describe(Event e) {
        // MOrderFilled is checked first and also matches its Immediately subclass, which is told
        // apart as the taker. Likewise, MOrderCancelled and MOrderChanged cover their Immediately
        // subclasses.
        if (e instanceof MOrderFilled f) {
            return (f instanceof MOrderFilledImmediately ? "taker " : "maker ") + f.getOrderId() + " "
                    + f.getQuantity() + "@" + f.getPrice() + " s" + f.getOrderStatus() + " v" + f.getVisibility();
        } else if (e instanceof MOrderOpen o) {
            return "open " + o.getOrderId() + " " + o.getQuantity() + "@" + o.getPrice();
        } else if (e instanceof MOrderCancelled c) {
            return "cancel " + c.getOrderId() + " " + c.getReason();
        } else if (e instanceof MOrderRejected r) {
            return "reject " + r.getOrderId() + " " + r.getReason();
        } else if (e instanceof MOrderAmended a) {
            return "amend " + a.getOrderId() + " " + a.getQuantity() + "@" + a.getPrice();
        } else if (e instanceof MOrderChanged c) {
            return "change " + c.getOrderId() + " " + c.getField() + " " + c.getOldValue() + ">" + c.getNewValue();
        }
        // Any other event is taken to be a book update; an event of a different type would throw
        // ClassCastException here.
        MOrderBookUpdate u = (MOrderBookUpdate) e;
        return "book " + u.getSide() + " " + u.getPrice() + " " + u.getQuantity();
    }

    /** The levels of a book, best first, as price:visible/hidden. */
    static List<String> levels(OrderBook<?> book) {
        List<String> levels = new ArrayList<>();
        for (PriceLevel level : book) {
            // Ask quantities are negative, so a single resting sell of 10 at 100 reads
            // "100:-10/0".
            levels.add(level.price() + ":" + level.visibleQuantity() + "/" + level.hiddenQuantity());
        }
        return levels;
    }

    @Test
    void limitOrdersMatchBestPriceFirstWithinTheLimitAndRestTheRest() {
        place(limit(1, 1, 105, -10));
        place(limit(2, 2, 100, -10));
        place(limit(3, 3, 110, -10));

        // The buy of 30 at 105 takes 10 at 100 first, then 10 at 105. It stops before 110, which
        // is beyond its limit, and rests the last 10. Book updates come after all order results.
        assertEquals(List.of("taker 4 10@100 s-4 v1", "maker 2 -10@100 s3 v1", "taker 4 10@105 s-4 v1",
                "maker 1 -10@105 s3 v1", "open 4 10@105", "book -1 100 0", "book -1 105 0", "book 1 105 10"),
                place(limit(4, 4, 105, 30)));
        assertEquals(ExecutionStatus.ORDER_OPEN, mStatus);

        // The sell of 20 at 100 trades 10 at the resting bid's price of 105 and rests its other 10
        // at its own limit of 100.
        assertEquals(List.of("taker 5 -10@105 s-4 v1", "maker 4 10@105 s3 v1", "open 5 -10@100", "book 1 105 0",
                "book -1 100 10"), place(limit(5, 5, 100, -20)));
        assertEquals(List.of(), levels(mExecutor.getBidBook()));
        assertEquals(List.of("100:-10/0", "110:-10/0"), levels(mExecutor.getAskBook()));
    }

    @Test
    void timeInForceAndPostOnlyDecideWhatBecomesOfTheRest() {
        place(limit(1, 1, 100, -10));
        // Time in force 2 cancels the unfilled 10 with reason 3 instead of resting it.
        assertEquals(List.of("taker 2 10@100 s-4 v1", "maker 1 -10@100 s3 v1", "cancel 2 3", "book -1 100 0"),
                place(limit(2, 2, 100, 20, o -> o.setTimeInForce(2))));
        assertEquals(ExecutionStatus.ORDER_CANCELLED, mStatus);
        assertEquals(List.of(), levels(mExecutor.getBidBook()));

        place(limit(1, 3, 100, -10));
        // Time in force 3 rejects the buy of 20 outright when only 10 is offered, leaving that ask
        // untouched for the next check.
        assertEquals(List.of("reject 4 1"), place(limit(2, 4, 100, 20, o -> o.setTimeInForce(3))));
        // Post-only is rejected with reason 2 because 100 would cross the resting ask at 100.
        assertEquals(List.of("reject 5 2"), place(limit(2, 5, 100, 10, o -> o.setPostOnly(true))));
        assertEquals(ExecutionStatus.ORDER_REJECTED, mStatus);
        // At 95 nothing crosses, so time in force 1 rests the order.
        assertEquals(List.of("open 6 10@95", "book 1 95 10"), place(limit(2, 6, 95, 10, o -> o.setTimeInForce(1))));
        assertEquals(List.of("100:-10/0"), levels(mExecutor.getAskBook()));
    }

    @Test
    void invalidLimitOrdersAreRejectedWithTheirReason() {
        // Each order breaks exactly one rule: an unknown product, a price off the tick, a quantity
        // off the step, a zero quantity, a visible quantity above the quantity, self-trade mode 7
        // outside 0..6, and time in force 4 outside 0..3.
        List<LimitOrder> orders = List.of(
                limit(1, 1, 100, 10, o -> o.setProductId(2)),
                limit(1, 2, 102, 10),
                limit(1, 3, 100, 15),
                limit(1, 4, 100, 0),
                limit(1, 5, 100, 10, o -> o.setVisibleQty(20)),
                limit(1, 6, 100, 10, o -> o.setSelfTradePrevention(7)),
                limit(1, 7, 100, 10, o -> o.setTimeInForce(4)));
        List<String> results = new ArrayList<>();
        for (LimitOrder order : orders) {
            results.addAll(place(order));
            assertEquals(ExecutionStatus.ORDER_REJECTED, mStatus);
        }
        // Reasons are negative. The quantity off the step and the zero quantity share -4.
        assertEquals(List.of("reject 1 -2", "reject 2 -3", "reject 3 -4", "reject 4 -4", "reject 5 -5", "reject 6 -7",
                "reject 7 -8"), results);
        assertEquals(0, mExecutor.getBidBook().getOrderCount());
    }

    @Test
    void icebergShowsItsNextSliceAtCommitAndAHiddenOrderStillMatches() {
        // The open result shows the full -30, but the book update shows only the visible 10, and
        // 20 stays hidden.
        assertEquals(List.of("open 1 -30@100", "book -1 100 10"),
                place(limit(1, 1, 100, -30, o -> o.setVisibleQty(-10))));
        assertEquals(List.of("100:-10/-20"), levels(mExecutor.getAskBook()));

        // The buy of 10 takes the visible slice. The maker stays open, and the update at commit
        // shows 10 again because the next slice is now visible.
        assertEquals(List.of("taker 2 10@100 s3 v1", "maker 1 -10@100 s-4 v1", "book -1 100 10"),
                place(limit(2, 2, 100, 10)));
        assertEquals(List.of("100:-10/-10"), levels(mExecutor.getAskBook()));

        // A single buy of 20 takes the visible slice and then the hidden remainder. The second
        // pair of fills carries v2 instead of v1.
        assertEquals(List.of("taker 3 10@100 s-4 v1", "maker 1 -10@100 s-4 v1", "taker 3 10@100 s3 v2",
                "maker 1 -10@100 s3 v2", "book -1 100 0"), place(limit(2, 3, 100, 20)));
        assertEquals(0, mExecutor.getAskBook().getOrderCount());

        // Visible quantity 0 hides the whole order, so opening it produces no book update.
        assertEquals(List.of("open 4 -20@105"), place(limit(3, 4, 105, -20, o -> o.setVisibleQty(0))));
        // The hidden order still trades, again with v2, and produces no book update.
        assertEquals(List.of("taker 5 10@105 s3 v2", "maker 4 -10@105 s-4 v2"), place(limit(4, 5, 105, 10)));
        assertEquals(List.of("105:0/-10"), levels(mExecutor.getAskBook()));
    }

    @Test
    void marketOrdersByQuantitySweepTheBookAndCancelTheRest() {
        place(limit(1, 1, 100, -10));
        place(limit(2, 2, 105, -10));
        // The market buy of 30 sweeps both levels, and its last 10 is cancelled with reason 23.
        assertEquals(List.of("taker 3 10@100 s-4 v1", "maker 1 -10@100 s3 v1", "taker 3 10@105 s-4 v1",
                "maker 2 -10@105 s3 v1", "cancel 3 23", "book -1 100 0", "book -1 105 0"), place(market(3, 3, 30, 0)));
        assertEquals(ExecutionStatus.ORDER_CANCELLED, mStatus);

        place(limit(1, 4, 95, 20));
        // The market sell fills 10 of the bid of 20 and ends with status filled, leaving 10 bid at
        // 95.
        assertEquals(List.of("taker 5 -10@95 s3 v1", "maker 4 10@95 s-4 v1", "book 1 95 10"),
                place(market(3, 5, -10, 0)));
        assertEquals(ExecutionStatus.ORDER_FILLED, mStatus);
    }

    @Test
    void marketOrdersByFundsSpendLevelByLevel() {
        place(limit(1, 1, 100, -10));
        place(limit(1, 2, 200, -10));
        // 1100 buys 10 at 100 for 1000. The 100 left cannot buy at 200, and the rest is cancelled
        // with reason 22.
        assertEquals(List.of("taker 3 10@100 s-4 v1", "maker 1 -10@100 s3 v1", "cancel 3 22", "book -1 100 0"),
                place(market(2, 3, 0, 1100)));
        assertEquals(ExecutionStatus.ORDER_CANCELLED, mStatus);
        // 3000 buys 10 at 200 for 2000, and the 1000 left is cancelled with reason 23 on an empty
        // book.
        assertEquals(List.of("taker 4 10@200 s-4 v1", "maker 2 -10@200 s3 v1", "cancel 4 23", "book -1 200 0"),
                place(market(2, 4, 0, 3000)));

        place(limit(2, 7, 100, -10));
        place(limit(1, 8, 105, -10));
        MarketOrder selfTrading = market(2, 9, 0, 2000);
        selfTrading.setSelfTradePrevention(1);
        // Mode 1 cancels the user's own ask at 100 and lowers the funds by the 1000 it would have
        // cost, from 2000 to 1000. The funds then buy 1000/105 = 9.52, rounded down to 9, which is
        // not a multiple of the step.
        assertEquals(List.of("cancel 7 11", "change 9 2 2000>1000", "taker 9 9@105 s3 v1", "maker 8 -9@105 s-4 v1",
                "book -1 100 0", "book -1 105 1"), place(selfTrading));

        place(limit(1, 5, 100, 10));
        // Funds of -500 at a bid of 100 sell 5 units.
        assertEquals(List.of("taker 6 -5@100 s3 v1", "maker 5 5@100 s-4 v1", "book 1 100 5"),
                place(market(2, 6, 0, -500)));
        assertEquals(ExecutionStatus.ORDER_FILLED, mStatus);
    }

    @Test
    void amendReplacesTheOrderKeepingWhatWasExecuted() {
        place(limit(1, 1, 95, 30));
        place(limit(2, 2, 100, -10));
        place(limit(3, 3, 95, -10));
        // Order 1 had already filled 10 at 95. The amend to 40 at 100 crosses the ask of 10 at 100
        // and rests 20, so executed becomes 10 + 10 = 20 and remaining is 40 - 20 = 20.
        assertEquals(List.of("amend 1 40@100", "taker 1 10@100 s-4 v1", "maker 2 -10@100 s3 v1", "open 1 20@100",
                "book 1 95 0", "book -1 100 0", "book 1 100 20"), amend(limit(1, 1, 100, 40)));
        OpenOrder amended = mExecutor.getBidBook().getUserOrderBook(1).get(1);
        assertEquals(20, amended.getExecutedQty());
        assertEquals(20, amended.getRemainingQty());

        place(limit(4, 4, 110, -20));
        // The ask amended from 110 to 105 does not cross the bid at 100, so its full 30 rests at
        // the new price.
        assertEquals(List.of("amend 4 -30@105", "open 4 -30@105", "book -1 110 0", "book -1 105 30"),
                amend(limit(4, 4, 105, -30)));
        assertEquals(List.of("105:-30/0"), levels(mExecutor.getAskBook()));
    }

    @Test
    void amendOfAnUnknownOrderOrBelowTheExecutedQuantityDoesNothing() {
        place(limit(1, 1, 100, 20));
        place(limit(2, 2, 110, -20));
        // Orders 3 and 4 each fill 10 of orders 1 and 2, leaving each with 10 executed.
        place(limit(3, 3, 100, -10));
        place(limit(3, 4, 110, 10));
        assertEquals(List.of(), amend(limit(7, 9, 100, 20)));
        assertEquals(ExecutionStatus.ORDER_NOT_FOUND, mStatus);
        assertEquals(List.of(), amend(limit(1, 9, 100, 20)));
        assertEquals(ExecutionStatus.ORDER_NOT_FOUND, mStatus);
        // An amend to 10 does not exceed the 10 already executed, so it is refused with no results
        // and both books stay as they were.
        assertEquals(List.of(), amend(limit(1, 1, 100, 10)));
        assertEquals(ExecutionStatus.ORDER_TOO_SMALL, mStatus);
        assertEquals(List.of(), amend(limit(2, 2, 110, -10)));
        assertEquals(ExecutionStatus.ORDER_TOO_SMALL, mStatus);
        assertEquals(List.of("100:10/0"), levels(mExecutor.getBidBook()));
        assertEquals(List.of("110:-10/0"), levels(mExecutor.getAskBook()));
    }

    @Test
    void cancelByIdOnEitherSideOrAllOfAUsersOrdersBySide() {
        place(limit(1, 1, 95, 10));
        place(limit(1, 2, 90, 10));
        place(limit(1, 3, 105, -10));
        place(limit(1, 4, 110, -10));
        place(limit(2, 5, 110, -10));

        // With an order id and side 0, the cancel finds order 1 among the bids and order 3 among
        // the asks.
        assertEquals(List.of("cancel 1 30", "book 1 95 0"), cancel(cancellation(1, 1, 1, 0)));
        assertEquals(List.of("cancel 3 30", "book -1 105 0"), cancel(cancellation(1, 1, 3, 0)));
        // Order id 0 with side -1 cancels only user 1's asks. User 2's order keeps 10 at the 110
        // level.
        assertEquals(List.of("cancel 4 30", "book -1 110 10"), cancel(cancellation(1, 1, 0, -1)));
        assertEquals(List.of("cancel 2 30", "book 1 90 0"), cancel(cancellation(1, 1, 0, 0)));
        assertEquals(ExecutionStatus.DONE, mStatus);
        // A different product id and an unknown order id both produce no results.
        assertEquals(List.of(), cancel(cancellation(2, 2, 0, 0)));
        assertEquals(List.of(), cancel(cancellation(1, 2, 9, 0)));
        assertEquals(List.of(), levels(mExecutor.getBidBook()));
        // Once a user has no orders left, the user is no longer listed in the book.
        assertEquals(0, mExecutor.getBidBook().getUserIds().size());
        assertEquals(List.of("110:-10/0"), levels(mExecutor.getAskBook()));
    }

    /** On a new book: user 1 rests a sell of 20 at 100, then the incoming order is placed. */
    List<String> selfTrade(int restingMode, LimitOrder incoming) {
        // A fresh executor per case means each case starts from the single resting order of user
        // 1.
        mExecutor = executor(UserOrderBook::new);
        place(limit(1, 1, 100, -20, o -> o.setSelfTradePrevention(restingMode)));
        return place(incoming);
    }

    @Test
    void selfTradePreventionModes() {
        // The incoming buy of 10 is smaller than the resting 20, so the resting order shrinks to
        // 10 and the incoming order is cancelled with reason 11.
        assertEquals(List.of("change 1 1 -20>-10", "cancel 2 11", "book -1 100 10"),
                selfTrade(0, limit(1, 2, 100, 10, o -> o.setSelfTradePrevention(1))));
        // The incoming buy of 30 is larger, so the resting order is cancelled and the incoming
        // order shrinks by 20 and rests 10.
        assertEquals(List.of("cancel 1 11", "change 2 1 30>10", "open 2 10@100", "book -1 100 0", "book 1 100 10"),
                selfTrade(0, limit(1, 2, 100, 30, o -> o.setSelfTradePrevention(1))));
        assertEquals(List.of("cancel 1 12", "open 2 10@100", "book -1 100 0", "book 1 100 10"),
                selfTrade(0, limit(1, 2, 100, 10, o -> o.setSelfTradePrevention(2))));
        // Mode 3 cancels only the incoming order, and the resting -20 stays in the book.
        assertEquals(List.of("cancel 2 13"), selfTrade(0, limit(1, 2, 100, 10, o -> o.setSelfTradePrevention(3))));
        assertEquals(List.of("100:-20/0"), levels(mExecutor.getAskBook()));
        assertEquals(List.of("cancel 1 14", "cancel 2 14", "book -1 100 0"),
                selfTrade(0, limit(1, 2, 100, 10, o -> o.setSelfTradePrevention(4))));
        // The incoming order is from user 2, not user 1, yet mode 5 cancels it.
        assertEquals(List.of("cancel 2 15"), selfTrade(0, limit(2, 2, 100, 10, o -> o.setSelfTradePrevention(5))));
        // A resting order in mode 6 is cancelled with reason 24 when another user's order meets
        // it, and the incoming order rests. Against the same user it trades normally, as the next
        // case shows.
        assertEquals(List.of("cancel 1 24", "open 2 10@100", "book -1 100 0", "book 1 100 10"),
                selfTrade(6, limit(2, 2, 100, 10)));
        assertEquals(List.of("taker 2 10@100 s3 v1", "maker 1 -10@100 s-4 v1", "book -1 100 10"),
                selfTrade(6, limit(1, 2, 100, 10)));
    }

    @Test
    void commitNumbersResultsTradesAndUpdatesAndCallsTheUserOrderBookHooks() {
        List<String> hooks = new ArrayList<>();
        mExecutor = executor((book, userId) -> new UserOrderBook<>(book, userId) {
            @Override
            public void execute(OrderPortion orderPortion, long qty) {
                hooks.add("execute " + orderPortion.getOrderId() + " " + qty);
            }

            @Override
            public void decrease(OrderPortion orderPortion, long qty) {
                hooks.add("decrease " + orderPortion.getOrderId() + " " + qty);
            }
        });
        // Update ids start at 50 and trade ids at 700. The two placements that follow take update
        // ids 50 and 51.
        mExecutor.init(50, 700);
        place(limit(1, 1, 100, -10));
        place(limit(2, 2, 105, -30));
        mExecutor.placeOrder(limit(3, 3, 105, 20));
        List<Long> tradeIds = new ArrayList<>();
        List<Long> resultIds = new ArrayList<>();
        while (mExecutor.hasNextResult()) {
            MOrderFilled fill = (MOrderFilled) mExecutor.getNextResult();
            tradeIds.add(fill.getTradeId());
            resultIds.add(fill.getOrderResultId());
        }
        assertEquals(ExecutionStatus.ORDER_FILLED, mExecutor.getStatus());
        List<Event> results = mExecutor.commit();
        // Each trade yields a taker fill and a maker fill that share one trade id.
        assertEquals(List.of(700L, 700L, 701L, 701L), tradeIds);
        assertEquals(List.of(1L, 2L, 3L, 4L), resultIds);
        List<String> remaining = new ArrayList<>();
        List<Long> updateIds = new ArrayList<>();
        for (Event e : results) {
            if (e instanceof MOrderFilled fill) {
                remaining.add(fill.getRemainSize().toPlainString());
            } else {
                updateIds.add(((MOrderBookUpdate) e).getUpdateId());
            }
        }
        // The order is taker, maker, taker, maker. The taker has 10 left after the first fill and
        // 0 after the second, maker 1 has 0 left, and maker 2 keeps -20 of its -30.
        assertEquals(List.of("10", "0", "0", "-20"), remaining);
        assertEquals(List.of(52L, 53L), updateIds);
        assertEquals(702, mExecutor.getNextTradeId());

        place(limit(2, 4, 105, 10, o -> o.setSelfTradePrevention(1)));
        // Only the resting orders reach the hooks: two executions from the earlier fills, then one
        // decrease when mode 1 shrinks order 2 by 10.
        assertEquals(List.of("execute 1 -10", "execute 2 -10", "decrease 2 -10"), hooks);
        // The self-trade placement took update id 54.
        assertEquals(55, mExecutor.getNextUpdateId());
    }

    @Test
    void booksReadBestFirstAndInReverseWithTheirUsers() {
        place(limit(1, 1, 95, 10));
        place(limit(2, 2, 90, 20));
        place(limit(2, 3, 95, 10));
        place(limit(1, 4, 105, -10));
        place(limit(3, 5, 110, -30, o -> o.setVisibleQty(-10)));
        OrderBook<OpenOrder> bids = mExecutor.getBidBook();
        OrderBook<OpenOrder> asks = mExecutor.getAskBook();

        // The bids are 95, holding orders 1 and 3, and 90, holding order 2. The asks are 105 and
        // the iceberg at 110.
        assertEquals(List.of(95L, 105L, 2, 2, 3, 2), List.of(bids.getTopPrice(), asks.getTopPrice(), bids.getDepth(),
                asks.getDepth(), bids.getOrderCount(), asks.getOrderCount()));
        assertEquals(List.of("95:20/0", "90:20/0"), levels(bids));
        List<Long> reversed = new ArrayList<>();
        for (Iterator<PriceLevel> i = asks.reverseIterator(); i.hasNext();) {
            reversed.add(i.next().price());
        }
        assertEquals(List.of(110L, 105L), reversed);
        assertEquals("[1, 2]", bids.getUserIds().toSortedList().toString());
        assertEquals(List.of(2L, 3L), bids.getUserOrderBook(2).getAll().stream().map(OpenOrder::getOrderId).toList());
        assertEquals("110 -- [2:-30] v[1:-10] h[1:-20]", asks.getPriceLevel(110).toString(PRODUCT));
        // 110 times -30 gives -3300, signed like the sell.
        assertEquals("-3300", asks.getUserOrderBook(3).get(5).calcCost(PRODUCT).toPlainString());
    }

    /** Saves every order and portion of a book to protobuf and rebuilds them in another book. */
    static void restore(OrderBook<OpenOrder> from, OrderBook<OpenOrder> to) throws Exception {
        for (long userId : from.getUserIds().toArray()) {
            for (OpenOrder order : from.getUserOrderBook(userId).getAll()) {
                // Each order is written to protobuf bytes and parsed back, so the new book is
                // rebuilt only from what the snapshot holds.
                Proto.OpenOrder saved = Proto.OpenOrder.parseFrom(order.toProto().toByteArray());
                to.addUserOrder(OpenOrder.obtain().fill(saved, order.getTag()));
            }
        }
        // All orders are added before any portion, because each portion looks up its order in the
        // destination book by user and order id.
        for (PriceLevel level : from) {
            for (VisiblePortion portion : level.visibleList()) {
                Proto.VisiblePortion saved = Proto.VisiblePortion.parseFrom(portion.toProto().toByteArray());
                OpenOrder order = to.getUserOrderBook(saved.getUserId()).get(saved.getOrderId());
                to.addOrderPortion(VisiblePortion.obtain().fill(order, saved.getQuantity(), saved.getLast()));
            }
            for (HiddenPortion portion : level.hiddenList()) {
                Proto.HiddenPortion saved = Proto.HiddenPortion.parseFrom(portion.toProto().toByteArray());
                to.addOrderPortion(HiddenPortion.obtain().fill(
                        to.getUserOrderBook(saved.getUserId()).get(saved.getOrderId())));
            }
        }
    }

    @Test
    void aBookRestoredFromItsSnapshotMatchesAsTheOriginal() throws Exception {
        place(limit(1, 1, 95, 10));
        place(limit(2, 2, 100, -30, o -> o.setVisibleQty(-10)));
        place(limit(3, 3, 105, -20, o -> o.setVisibleQty(0)));
        place(limit(4, 4, 100, 10));
        OrderExecutor<OpenOrder> original = mExecutor;
        OrderExecutor<OpenOrder> restored = executor(UserOrderBook::new);
        restore(original.getBidBook(), restored.getBidBook());
        restore(original.getAskBook(), restored.getAskBook());
        assertEquals(levels(original.getAskBook()), levels(restored.getAskBook()));
        // Order 4 filled completely, so three orders remain across both books.
        assertEquals(3, restored.getAskBook().getOrderCount() + restored.getBidBook().getOrderCount());

        // Placing the same order on both executors must give the same descriptions. Result ids
        // differ between the runs, but describe leaves them out.
        List<String> expected = place(limit(5, 5, 105, 30));
        mExecutor = restored;
        assertEquals(expected, place(limit(5, 5, 105, 30)));
        assertEquals(levels(original.getAskBook()), levels(restored.getAskBook()));
        // The buy of 30 at 105 takes the 20 left in the iceberg at 100 and 10 of the hidden order
        // at 105.
        assertEquals(List.of("105:0/-10"), levels(restored.getAskBook()));
    }
}
