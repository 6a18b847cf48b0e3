package io.renvaza.trading.results;

import io.renvaza.event.Event;

/**
 * The base of the results of an order: whose order it is and the tag its request carried.
 */
public abstract class MOrderResult extends Event {
    private long mUserId;
    private long mOrderId;
    private Object mTag;

    public final long getUserId() {
        return mUserId;
    }

    public final void setUserId(long userId) {
        mUserId = userId;
    }

    public final long getOrderId() {
        return mOrderId;
    }

    public final void setOrderId(long orderId) {
        mOrderId = orderId;
    }

    public final Object getTag() {
        return mTag;
    }

    public final void setTag(Object tag) {
        mTag = tag;
    }

    @Override
    public String toString() {
        return super.toString() + " userId=" + mUserId + " orderId=" + mOrderId;
    }
}
