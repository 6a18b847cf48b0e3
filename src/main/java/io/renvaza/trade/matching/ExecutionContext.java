/*
 * Base for processing one trading request against a product's bid and ask books and turning it
 * into result events. Subclasses implement execute as a step function: hasNextResult calls it
 * until a step leaves unread results or sets a positive status, so results are produced as the
 * caller consumes them. Events that implement OrderBookResult only describe a book change; commit
 * applies them in list order, refills iceberg orders at the last touched price level, appends one
 * book-update event per changed level and then calls finishExecution on the executor. Update and
 * trade ids are read from the executor once and advanced locally.
 */
package io.renvaza.trade.matching;

import io.renvaza.event.Event;
import io.renvaza.trading.Product;
import io.renvaza.trading.events.MOrderBookUpdate;
import io.renvaza.trading.requests.LimitOrder;
import io.renvaza.trading.requests.Order;
import io.renvaza.trading.results.MOrderAmended;
import io.renvaza.trading.results.MOrderCancelled;
import io.renvaza.trading.results.MOrderCancelledImmediately;
import io.renvaza.trading.results.MOrderChanged;
import io.renvaza.trading.results.MOrderChangedImmediately;
import io.renvaza.trading.results.MOrderFilled;
import io.renvaza.trading.results.MOrderFilledImmediately;
import io.renvaza.trading.results.MOrderOpen;
import io.renvaza.trading.results.MOrderRejected;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.collections.impl.set.mutable.primitive.LongHashSet;

abstract class ExecutionContext<OO extends OpenOrder> {

    /**
     * Context id; it is also stamped onto price levels to mark that this context has already
     * queued them for a book update.
     */
    private final long mId;
    protected final Product mProduct;
    protected final OrderExecutor<OO> mOrderExecutor;
    protected final long mCurrentTime;
    /**
     * All events in the order they were emitted; getNextResult reads them by position, and commit
     * appends book updates at the end.
     */
    private final List<Event> mResults = new ArrayList<>();
    /**
     * Price levels changed during commit, each listed at most once, in the order they were first
     * touched.
     */
    private final List<PriceLevel> mUpdatedPriceLevels = new ArrayList<>();
    /**
     * Zero while more steps may run; any positive ExecutionStatus value stops further steps.
     */
    protected int mStatus = 0;
    protected OrderBook<OO> mOrderBook;
    /**
     * Matching cursor kept by subclasses; results created mid-match copy the current level and
     * portion list, so they commit against the level that was current when they were made.
     */
    protected PriceLevel mPriceLevel;
    protected PriceLevel.OrderPortionList mOrderPortionList;
    protected Iterator<PriceLevel> mPriceLevelIterator;
    protected Iterator<OrderPortion> mOrderPortionIterator;
    protected boolean mNoMoreMatches = false;
    /**
     * Local copies of the executor's counters, advanced as events are numbered; the getters expose
     * where they ended up.
     */
    private long mNextUpdateId;
    private long mNextTradeId;
    /**
     * Index of the last result handed out; starting at -1 makes the first getNextResult return
     * element 0.
     */
    private int mResultIndex = -1;
    /**
     * Created on first use; holds the order ids already cancelled through a portion in this
     * context.
     */
    private LongHashSet mCancelledOrderIds;

    ExecutionContext(OrderExecutor<OO> executor, long time) {
        mId = executor.genContextId();
        mOrderExecutor = executor;
        mProduct = executor.getProduct();
        mCurrentTime = time;
        mNextUpdateId = executor.getNextUpdateId();
        mNextTradeId = executor.getNextTradeId();
    }

    protected abstract void execute();

    final int getStatus() {
        return mStatus;
    }

    final OrderExecutor<OO> getOrderExecutor() {
        return mOrderExecutor;
    }

    final long getNextUpdateId() {
        return mNextUpdateId;
    }

    final long getNextTradeId() {
        return mNextTradeId;
    }

    final boolean hasResult() {
        return mResults.size() > 0;
    }

    final List<Event> getResults() {
        return mResults;
    }

    /**
     * Queued book changes are applied first, because the iceberg refill and the level updates read
     * the book state those changes leave behind.
     */
    final List<Event> commit() {
        for (Event result : mResults) {
            if (result instanceof OrderBookResult) {
                ((OrderBookResult) result).commit();
            }
        }

        updateIcebergOrder();

        addOrderBookUpdates();

        mOrderExecutor.finishExecution();

        return mResults;
    }

    /**
     * Only the context's final price level is refilled. Each hidden portion that yields a new
     * visible slice lowers the hidden total by that slice, and is dropped when that slice is its
     * last. The slice is then merged into the last visible portion if both belong to the same
     * order, or else appended to the visible list.
     */
    private void updateIcebergOrder() {
        if (mPriceLevel == null || mPriceLevel.hiddenList().isEmpty()) {
            return;
        }

        PriceLevel.HiddenList hiddenList = mPriceLevel.hiddenList();
        Iterator<HiddenPortion> i = hiddenList.iterator();
        while (i.hasNext()) {
            HiddenPortion hiddenPortion = i.next();
            VisiblePortion visiblePortion = hiddenPortion.createVisiblePortion();
            if (visiblePortion == null) {
                continue;
            }

            hiddenList.decrease(visiblePortion.getQuantity());

            if (visiblePortion.isLast()) {
                i.remove();
            }

            PriceLevel.VisibleList visibleList = mPriceLevel.visibleList();
            VisiblePortion lastVisiblePortion = visibleList.last();
            // Merging keeps consecutive slices of one order as a single visible portion; the slice
            // that was merged away is recycled.
            if (lastVisiblePortion != null && lastVisiblePortion.getOrderId() == visiblePortion.getOrderId()) {
                lastVisiblePortion.merge(visiblePortion);
                visibleList.increase(visiblePortion.getQuantity());
                visiblePortion.recycle();
            } else {
                visibleList.add(visiblePortion);
            }
        }
    }

    private void addOrderBookUpdates() {
        if (!mUpdatedPriceLevels.isEmpty()) {
            for(PriceLevel priceLevel : mUpdatedPriceLevels) {
                // Update ids are consecutive, one per level: with the counter at 50 and three
                // changed levels, the updates carry 50, 51 and 52, and the counter ends at 53.
                addOrderBookUpdate(priceLevel, mNextUpdateId++);
            }
        }
    }

    private void addOrderBookUpdate(PriceLevel priceLevel, long updateId) {
        MOrderBookUpdate e = new MOrderBookUpdate();
        e.setTime(mCurrentTime);
        e.setUpdateId(updateId);
        e.setProductId(mProduct.getId());
        e.setPrice(priceLevel.price());
        // Sell-side quantities are negative, so the published size is the absolute value.
        e.setQuantity(Math.abs(priceLevel.visibleQuantity()));
        e.setSide(priceLevel.side());
        mResults.add(e);
    }

    /**
     * Recursive: a step that adds nothing and leaves the status at zero triggers another step, so
     * a subclass must eventually add a result or set a positive status.
     */
    final boolean hasNextResult() {
        if (mResultIndex + 1 < mResults.size()) {
            return true;
        }
        if (mStatus > 0) {
            return false;
        }
        execute();
        return hasNextResult();
    }

    /**
     * Must follow a true hasNextResult; otherwise the index runs past the end of the list.
     */
    final Event getNextResult() {
        return mResults.get(++mResultIndex);
    }

    /**
     * The sign of the side picks the book: positive for bids, negative for asks; zero is not a
     * side and throws.
     */
    private OrderBook<OO> getOrderBook(int side) {
        if (side > 0) {
            return mOrderExecutor.getBidBook();
        }
        if (side < 0) {
            return mOrderExecutor.getAskBook();
        }
        throw new IllegalArgumentException();
    }

    private void addUpdatedPriceLevel(PriceLevel priceLevel) {
        // A level already stamped with this context's id was queued earlier, so it is not added a
        // second time.
        if (priceLevel.getUpdateId() < mId) {
            priceLevel.setUpdateId(mId);
            mUpdatedPriceLevels.add(priceLevel);
        }
    }

    interface OrderBookResult {
        void commit();
    }

    public class OrderOpen extends MOrderOpen implements OrderBookResult {
        private final LimitOrder mLimitOrder;

        /**
         * Nothing enters the book yet; commit builds the open order from the remaining quantity
         * and inserts it.
         */
        OrderOpen(LimitOrder order, long remainingQty) {
            mLimitOrder = order;
            setTime(mCurrentTime);
            setUserId(order.getUserId());
            setOrderId(order.getOrderId());
            setPrice(order.getPrice());
            setQuantity(remainingQty);
            setTag(order.getTag());
        }

        @Override
        public void commit() {
            OO openOrder = mOrderExecutor.createOpenOrder(mLimitOrder, getQuantity());
            PriceLevel priceLevel = getOrderBook(openOrder.getSide()).add(openOrder);
            if (priceLevel != null) {
                addUpdatedPriceLevel(priceLevel);
            }
        }
    }

    public class OrderFilled extends MOrderFilled implements OrderBookResult {
        final OrderPortion mOrderPortion;
        final PriceLevel mPriceLevel;
        final PriceLevel.OrderPortionList mOrderPortionList;

        /**
         * Describes the resting side of a trade; the level and portion list are captured now
         * because the context's cursor may have moved on by commit time.
         */
        OrderFilled(OrderPortion orderPortion, Order incomingOrder, long executedQty) {
            mOrderPortion = orderPortion;
            mPriceLevel = ExecutionContext.this.mPriceLevel;
            mOrderPortionList = ExecutionContext.this.mOrderPortionList;
            setTime(mCurrentTime);
            setOrderResultId(mOrderExecutor.genResultId());
            setTradeId(mNextTradeId);
            setUserId(orderPortion.getUserId());
            setOrderId(orderPortion.getOrderId());
            setOtherOrderId(incomingOrder.getOrderId());
            setProductId(mProduct.getId());
            setPrice(mPriceLevel.price());
            setQuantity(executedQty);
            // Status 3 only when the portion is the order's last and this fill takes its whole
            // quantity; otherwise -4.
            setOrderStatus(orderPortion.isLast() && executedQty == orderPortion.getQuantity() ? 3 : -4);
            setVisibility(orderPortion instanceof VisiblePortion ? 1 : 2);
            setTag(orderPortion.getTag());
        }

        @Override
        public void commit() {
            OpenOrder order = mOrderPortion.getOpenOrder();
            // The fill is applied at the captured level and list; a hidden fill leaves the visible
            // size unchanged, so only visible fills queue a level update.
            getOrderBook(mOrderPortion.getSide()).execute(mOrderPortion, getQuantity(), mPriceLevel, mOrderPortionList);
            if (mOrderPortion instanceof VisiblePortion) {
                addUpdatedPriceLevel(mPriceLevel);
            }
            // Read after the book fill, so it reports what is left of the resting order.
            setRemainSize(mProduct.toQuantity(order.getRemainingQty()));
        }
    }

    public class OrderAmended extends MOrderAmended implements OrderBookResult {
        final LimitOrder mOrder;
        final OpenOrder mOpenOrder;

        OrderAmended(LimitOrder order, OpenOrder openOrder) {
            mOrder = order;
            mOpenOrder = openOrder;
            setTime(mCurrentTime);
            setUserId(mOrder.getUserId());
            setOrderId(mOrder.getOrderId());
            setPrice(mOrder.getPrice());
            setQuantity(mOrder.getQuantity());
            setTag(order.getTag());
        }

        @Override
        public void commit() {
            // Commit only removes the old resting order; the amended order itself is not inserted
            // here.
            PriceLevel priceLevel = getOrderBook(mOrder.getSide()).remove(mOpenOrder);
            if (priceLevel != null) {
                addUpdatedPriceLevel(priceLevel);
            }
        }
    }

    public class OrderCancelled extends MOrderCancelled implements OrderBookResult {
        final OpenOrder mOpenOrder;

        OrderCancelled(OpenOrder order, int reason) {
            mOpenOrder = order;
            setTime(mCurrentTime);
            setUserId(mOpenOrder.getUserId());
            setOrderId(mOpenOrder.getOrderId());
            setReason(reason);
            setTag(mOpenOrder.getTag());
        }

        @Override
        public void commit() {
            PriceLevel priceLevel = getOrderBook(mOpenOrder.getSide()).remove(mOpenOrder);
            if (priceLevel != null) {
                addUpdatedPriceLevel(priceLevel);
            }
        }
    }

    public class OrderChanged extends MOrderChanged implements OrderBookResult {
        final OrderPortion mOrderPortion;
        final PriceLevel mPriceLevel;
        final PriceLevel.OrderPortionList mOrderPortionList;
        final long mChange;

        OrderChanged(OrderPortion orderPortion, long change, int reason) {
            mOrderPortion = orderPortion;
            mPriceLevel = ExecutionContext.this.mPriceLevel;
            mOrderPortionList = ExecutionContext.this.mOrderPortionList;
            mChange = change;
            setTime(mCurrentTime);
            setOrderResultId(mOrderExecutor.genResultId());
            setUserId(orderPortion.getOpenOrder().getUserId());
            setOrderId(orderPortion.getOpenOrder().getOrderId());
            setField(1);
            setReason(reason);
            setTag(mOrderPortion.getTag());
        }

        @Override
        public void commit() {
            OpenOrder order = mOrderPortion.getOpenOrder();
            // The old and new values bracket the book decrease, so they show the order's quantity
            // before and after it.
            setOldValue(mProduct.toQuantity(order.getQuantity()));
            getOrderBook(order.getSide()).decrease(mOrderPortion, mChange, mPriceLevel, mOrderPortionList);
            setNewValue(mProduct.toQuantity(order.getQuantity()));
            if (mOrderPortion instanceof VisiblePortion) {
                addUpdatedPriceLevel(mPriceLevel);
            }
        }
    }

    /**
     * Hook called by subclasses when matching moves to a new price level; it does nothing by
     * default.
     */
    protected void onNextPriceLevel() {
    }

    /**
     * Earlier results are discarded so the rejection is the only event, and the status stops
     * further steps.
     */
    final void addOrderRejected(Order order, int reason) {
        mResults.clear();
        MOrderRejected e = new MOrderRejected();
        e.setTime(mCurrentTime);
        e.setUserId(order.getUserId());
        e.setOrderId(order.getOrderId());
        e.setReason(reason);
        e.setTag(order.getTag());
        mResults.add(e);
        mStatus = ExecutionStatus.ORDER_REJECTED;
    }

    final void addOrderOpen(LimitOrder order, long remainingQty) {
        mResults.add(new OrderOpen(order, remainingQty));
        mStatus = ExecutionStatus.ORDER_OPEN;
    }

    /**
     * Emits the taker's fill and the maker's fill for one match under the same trade id, then
     * advances the id. The maker event gets the negated quantity because the two sides carry
     * opposite signs; a remainingQty of 0 gives status 3, anything else -4.
     */
    final void addTrade(OrderPortion orderPortion, Order incomingOrder, long executedQty, long remainingQty) {
        MOrderFilledImmediately e = new MOrderFilledImmediately();
        e.setTime(mCurrentTime);
        e.setOrderResultId(mOrderExecutor.genResultId());
        e.setTradeId(mNextTradeId);
        e.setUserId(incomingOrder.getUserId());
        e.setOrderId(incomingOrder.getOrderId());
        e.setProductId(mProduct.getId());
        e.setOtherOrderId(orderPortion.getOrderId());
        e.setPrice(orderPortion.getPrice());
        e.setQuantity(executedQty);
        e.setRemainSize(mProduct.toQuantity(remainingQty));
        e.setOrderStatus(remainingQty == 0 ? 3 : -4);
        e.setVisibility(orderPortion instanceof VisiblePortion ? 1 : 2);
        e.setTag(incomingOrder.getTag());
        mResults.add(e);

        OrderFilled orderFilled = new OrderFilled(orderPortion, incomingOrder, -executedQty);
        mResults.add(orderFilled);

        mNextTradeId++;
    }

    final void addOrderAmended(LimitOrder order, OpenOrder openOrder) {
        mResults.add(new OrderAmended(order, openOrder));
    }

    final void addOrderCancelled(OpenOrder order, int reason) {
        mResults.add(new OrderCancelled(order, reason));
    }

    /**
     * Several portions can carry one order id, as the visible-list merge shows; the set lets only
     * the first of them cancel the order.
     */
    final void addOrderCancelled(OrderPortion orderPortion, int reason) {
        if (mCancelledOrderIds == null) {
            mCancelledOrderIds = new LongHashSet();
        }
        if (mCancelledOrderIds.add(orderPortion.getOrderId())) {
            addOrderCancelled(orderPortion.getOpenOrder(), reason);
        }
    }

    /**
     * Cancels the incoming order itself rather than a resting one, and stops further steps.
     */
    final void addOrderCancelled(Order order, int reason) {
        MOrderCancelledImmediately e = new MOrderCancelledImmediately();
        e.setTime(mCurrentTime);
        e.setUserId(order.getUserId());
        e.setOrderId(order.getOrderId());
        e.setReason(reason);
        e.setTag(order.getTag());
        mResults.add(e);
        mStatus = ExecutionStatus.ORDER_CANCELLED;
    }

    /**
     * A deferred change to a resting portion; the overload below instead reports a change to the
     * incoming order at once, using values the caller supplies.
     */
    final void addOrderChanged(OrderPortion orderPortion, long change, int reason) {
        mResults.add(new OrderChanged(orderPortion, change, reason));
    }

    final void addOrderChanged(Order order, int field, BigDecimal oldValue, BigDecimal newValue, int reason) {
        MOrderChangedImmediately e = new MOrderChangedImmediately();
        e.setTime(mCurrentTime);
        e.setOrderResultId(mOrderExecutor.genResultId());
        e.setUserId(order.getUserId());
        e.setOrderId(order.getOrderId());
        e.setField(field);
        e.setOldValue(oldValue);
        e.setNewValue(newValue);
        e.setReason(reason);
        e.setTag(order.getTag());
        mResults.add(e);
    }
}
