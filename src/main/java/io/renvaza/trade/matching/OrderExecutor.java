/*
 * Routes order, amendment and cancellation requests for one product to an execution context chosen
 * by the sign of the request's quantity or funds. It also holds the bid book (side 1) and the ask
 * book (side -1) that those contexts work on. Only one context is current at a time: each request
 * replaces it, and the caller reads its results through hasNextResult/getNextResult or getResults.
 * commit then returns the results and clears the context. Contexts get context ids, result ids,
 * open orders and user books through the package-level helpers, and finishExecution copies the
 * context's next update and trade ids back here.
 */
package io.renvaza.trade.matching;

import io.renvaza.event.Event;
import io.renvaza.trading.Product;
import io.renvaza.trading.requests.LimitOrder;
import io.renvaza.trading.requests.MarketOrder;
import io.renvaza.trading.requests.OrderCancellation;
import io.renvaza.util.IdGenerator;

import java.util.List;

/**
 * Executes order requests against a bid book and an ask book. Each request creates an {@link ExecutionContext} whose
 * results are read and then committed. The executor is not synchronized.
 *
 * @param <OO>
 */
public class OrderExecutor<OO extends OpenOrder> {
    /**
     * Builds the per-user book for a given side book and user id, so a UserOrderBook subclass can
     * be used in its place.
     */
    public interface UserOrderBookFactory<OO extends OpenOrder> {
        UserOrderBook<OO> createUserOrderBook(OrderBook<OO> orderBook, long userId);
    }

    /**
     * Builds the resting order kept in the books from a limit order and a remaining quantity
     * chosen by the caller.
     */
    public interface OpenOrderFactory<OO extends OpenOrder> {
        OO createOpenOrder(LimitOrder order, long remainingQty);
    }

    /**
     * Constant switch for ensureSameSide and ensureExecutable; while it is true, a failed check
     * throws a RuntimeException.
     */
    private static final boolean CHECK_QUANTITY = true;

    private final Product mProduct;
    private final OrderBook<OO> mBidBook;
    private final OrderBook<OO> mAskBook;
    private final IdGenerator mResultIdGenerator;
    private final UserOrderBookFactory<OO> mUserOrderBookFactory;
    private final OpenOrderFactory<OO> mOpenOrderFactory;

    /**
     * The status and result methods delegate to this context, so they need a request placed since
     * the last commit.
     */
    private ExecutionContext<OO> mContext = null;

    /**
     * Counters start at 1; init can reset the update and trade counters, and finishExecution
     * overwrites them from the context.
     */
    private long mNextContextId = 1;
    private long mNextUpdateId = 1;
    private long mNextTradeId = 1;

    public OrderExecutor(Product product,
            IdGenerator resultIdGenerator,
            UserOrderBookFactory<OO> userOrderBookFactory,
            OpenOrderFactory<OO> openOrderFactory) {
        mProduct = product;
        // Side 1 marks the bid book and -1 the ask book, in line with the convention that positive
        // quantities buy and negative ones sell.
        mBidBook = new OrderBook<>(this, 1);
        mAskBook = new OrderBook<>(this, -1);
        mResultIdGenerator = resultIdGenerator;
        mUserOrderBookFactory = userOrderBookFactory;
        mOpenOrderFactory = openOrderFactory;
    }

    public final Product getProduct() {
        return mProduct;
    }

    public final OrderBook<OO> getBidBook() {
        return mBidBook;
    }

    public final OrderBook<OO> getAskBook() {
        return mAskBook;
    }

    public final int getStatus() {
        return mContext.getStatus();
    }

    public final long getNextUpdateId() {
        return mNextUpdateId;
    }

    public final long getNextTradeId() {
        return mNextTradeId;
    }

    final long genContextId() {
        // Post-increment: the first call returns 1, the next 2, and so on; nothing in this class
        // resets it.
        return mNextContextId++;
    }

    final long genResultId() {
        return mResultIdGenerator.generateId();
    }

    final OO createOpenOrder(LimitOrder order, long remainingQty) {
        return mOpenOrderFactory.createOpenOrder(order, remainingQty);
    }

    final UserOrderBook<OO> createUserOrderBook(OrderBook<OO> orderBook, long userId) {
        return mUserOrderBookFactory.createUserOrderBook(orderBook, userId);
    }

    /**
     * Sets the next update id and the next trade id to be used by the following executions.
     */
    public final void init(long nextUpdateId, long nextTradeId) {
        // For example, init(101, 57) makes getNextUpdateId return 101 and getNextTradeId return 57
        // until the next finishExecution.
        mNextUpdateId = nextUpdateId;
        mNextTradeId = nextTradeId;
    }

    public final boolean hasNextResult() {
        return mContext.hasNextResult();
    }

    /**
     * Obtain the next result for the last execution context. Call {@link #hasNextResult()} before the call to obtain
     * the next result.
     */
    public final Event getNextResult() {
        return mContext.getNextResult();
    }

    public final boolean hasResult() {
        return mContext.hasResult();
    }

    public final List<Event> getResults() {
        return mContext.getResults();
    }

    /**
     * Commits the current execution context, returns its results and clears the context.
     */
    public final List<Event> commit() {
        // The context is cleared only after its own commit returns; if that commit throws,
        // mContext stays set.
        List<Event> results = mContext.commit();
        mContext = null;
        return results;
    }

    public final void placeOrder(LimitOrder order) {
        placeOrder(order, order.getTime());
    }

    public final void placeOrder(LimitOrder order, long time) {
        // The sign picks the side: 10 builds a buy context, -10 a sell context, and 0 a rejection
        // with reason -4 instead of an exception.
        long qty = order.getQuantity();
        if (qty > 0) {
            mContext = new LimitBuyContext<>(this, order, time);
        } else if (qty < 0) {
            mContext = new LimitSellContext<>(this, order, time);
        } else {
            mContext = new RejectionContext<>(this, order, -4, time);
        }
    }

    public final void placeOrder(MarketOrder order) {
        placeOrder(order, order.getTime());
    }

    public final void placeOrder(MarketOrder order, long time) {
        long qty = order.getQuantity();
        long funds = order.getFunds();
        // Quantity takes precedence over funds. Qty 0 with funds 500 gives a funds buy, qty 0 with
        // funds -500 a funds sell, and qty 3 gives a quantity buy whatever the funds are. If both
        // are zero, the order is rejected with -4.
        if (qty > 0) {
            mContext = new QuantityBuyContext<>(this, order, time);
        } else if (qty < 0) {
            mContext = new QuantitySellContext<>(this, order, time);
        } else if (funds > 0) {
            mContext = new FundsBuyContext<>(this, order, time);
        } else if (funds < 0) {
            mContext = new FundsSellContext<>(this, order, time);
        } else {
            mContext = new RejectionContext<>(this, order, -4, time);
        }
    }

    public final void amendOrder(LimitOrder order, long time) {
        long qty = order.getQuantity();
        // Unlike placement, a zero quantity here throws instead of producing a rejection context.
        if (qty > 0) {
            mContext = new AmendBuyContext<>(this, order, time);
        } else if (qty < 0) {
            mContext = new AmendSellContext<>(this, order, time);
        } else {
            throw new RuntimeException("qty == 0");
        }
    }

    public final void cancelOrder(OrderCancellation request, int reason) {
        mContext = new CancellationContext<>(this, request, reason);
    }

    final void finishExecution() {
        // Takes the counters the current context advanced, so getNextUpdateId and getNextTradeId
        // reflect the finished execution; mContext must be set.
        mNextUpdateId = mContext.getNextUpdateId();
        mNextTradeId = mContext.getNextTradeId();
    }

    static void ensureSameSide(long qty1, long qty2) {
        // Requires equal signs: two buys or two sells pass, 0 matches only 0, and any mismatch
        // throws.
        if (CHECK_QUANTITY && (Long.signum(qty1) != Long.signum(qty2))) {
            throw new RuntimeException();
        }
    }

    static void ensureExecutable(long remainingQty, long executedQty) {
        // Passes only when both values share a sign and the executed size fits: remaining -10 with
        // executed -4 passes, while executed -12 or executed 4 throws.
        if (CHECK_QUANTITY && (Long.signum(remainingQty) != Long.signum(executedQty)
                || Math.abs(remainingQty) < Math.abs(executedQty))) {
            throw new RuntimeException();
        }
    }
}
