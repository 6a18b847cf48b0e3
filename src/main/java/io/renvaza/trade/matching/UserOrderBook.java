package io.renvaza.trade.matching;

import io.renvaza.trading.Product;
import io.renvaza.util.SortedLongObjectMap;

import java.util.Collection;

/**
 * The open orders of one user on one side of an {@link OrderBook}, keyed by order id. The class is not thread safe.
 */
public class UserOrderBook<OO extends OpenOrder> {
    protected final OrderBook<OO> mOrderBook;
    protected final long mUserId;
    /**
     * Keyed and ordered by order id.
     */
    protected final SortedLongObjectMap<OO> mOrders = new SortedLongObjectMap<>();

    public UserOrderBook(OrderBook<OO> orderBook, long userId) {
        mOrderBook = orderBook;
        mUserId = userId;
    }

    /**
     * Takes the {@link OrderBook} and the user id of another book; the orders are not copied.
     */
    protected UserOrderBook(UserOrderBook<OO> other) {
        mOrderBook = other.mOrderBook;
        mUserId = other.mUserId;
    }

    public final Product getProduct() {
        return mOrderBook.getProduct();
    }

    public final int getSide() {
        return mOrderBook.getSide();
    }

    public final boolean isEmpty() {
        return mOrders.isEmpty();
    }

    public final int size() {
        return mOrders.size();
    }

    public final OO get(long orderId) {
        return mOrders.get(orderId);
    }

    public final Collection<OO> getAll() {
        return mOrders.values();
    }

    /**
     * A second order with an id already present throws instead of being kept alongside the first.
     */
    public void add(OO order) {
        if (mOrders.put(order.getOrderId(), order) != null) {
            throw new RuntimeException(String.format("The order [%d] has existed", order.getOrderId()));
        }
    }

    /**
     * Matches by the order's id, not by object identity.
     */
    public OO remove(OO order) {
        return mOrders.remove(order.getOrderId());
    }

    /**
     * Empty here; a subclass can override these to follow executions and decreases of its orders'
     * portions.
     */
    public void execute(OrderPortion orderPortion, long qty) {
    }

    public void decrease(OrderPortion orderPortion, long qty) {
    }
}
