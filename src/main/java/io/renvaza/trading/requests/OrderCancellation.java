package io.renvaza.trading.requests;

/**
 * Cancels one order by its id, or, with no order id, all of the user's orders on one side (1 bids, -1 asks) or on
 * both (0).
 */
public class OrderCancellation {
    private long mTime;
    private int mProductId;
    private long mUserId;
    private long mOrderId;
    private int mSide;

    public final long getTime() {
        return mTime;
    }

    public final void setTime(long time) {
        mTime = time;
    }

    public final int getProductId() {
        return mProductId;
    }

    public final void setProductId(int productId) {
        mProductId = productId;
    }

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

    public final int getSide() {
        return mSide;
    }

    public final void setSide(int side) {
        mSide = side;
    }
}
