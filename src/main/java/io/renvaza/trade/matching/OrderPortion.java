/*
 * Base for a slice of an open order that sits in a price-level list. Subclasses keep the slice's
 * own signed quantity and last flag and apply execute and decrease. User, order id, price, side,
 * open-only flag and tag all come from the shared open order. A portion is filled once its
 * quantity is zero.
 */
package io.renvaza.trade.matching;

import io.renvaza.os.Recyclable;

public abstract class OrderPortion implements Recyclable {
    protected OpenOrder mOpenOrder;

    public abstract long getQuantity();

    abstract boolean isLast();

    abstract void execute(long qty);

    abstract void decrease(long qty);

    public final boolean isFilled() {
        return getQuantity() == 0L;
    }

    public final OpenOrder getOpenOrder() {
        return mOpenOrder;
    }

    public final long getUserId() {
        return mOpenOrder.getUserId();
    }

    public final long getOrderId() {
        return mOpenOrder.getOrderId();
    }

    public final long getPrice() {
        return mOpenOrder.getPrice();
    }

    public final int getSide() {
        return mOpenOrder.getSide();
    }

    public final boolean isOpenOnly() {
        return mOpenOrder.isOpenOnly();
    }

    public final Object getTag() {
        return mOpenOrder.getTag();
    }
}
