/*
 * Holds the fields shared by every order request as plain mutable state, with no checks on any
 * setter.
 */
package io.renvaza.trading.requests;

/**
 * The fields that every order request carries.
 */
public abstract class Order {
    private long mUserId;
    private long mOrderId;
    private int mProductId;
    /**
     * Typed as Object so any value can ride along, and this class never reads it.
     */
    private Object mTag;
    /**
     * The value is stored unchecked, while SelfTradePrevention.validate accepts only modes 0 to 6.
     */
    private int mSelfTradePrevention;
    /**
     * A plain long with no unit fixed here, kept apart from the time of any Event.
     */
    private long mTime;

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

    public final int getProductId() {
        return mProductId;
    }

    public final void setProductId(int productId) {
        mProductId = productId;
    }

    /**
     * The caller's own tag, handed back in every result of the order.
     */
    public final Object getTag() {
        return mTag;
    }

    public final void setTag(Object tag) {
        mTag = tag;
    }

    /**
     * See {@link io.renvaza.trading.SelfTradePrevention}.
     */
    public final int getSelfTradePrevention() {
        return mSelfTradePrevention;
    }

    public final void setSelfTradePrevention(int selfTradePrevention) {
        mSelfTradePrevention = selfTradePrevention;
    }

    public final long getTime() {
        return mTime;
    }

    public final void setTime(long time) {
        mTime = time;
    }
}
