package io.renvaza.trading.requests;

/**
 * A limit order. The quantity is signed: positive buys, negative sells. A visible quantity equal to the quantity shows
 * the whole order, a smaller one makes an iceberg and 0 keeps the order hidden.
 */
public class LimitOrder extends Order {
    private long mPrice;
    private long mQuantity;
    private long mVisibleQty;
    private int mTimeInForce;
    private boolean mPostOnly;
    private String mTags = "";
    private int mChannel;

    public final long getPrice() {
        return mPrice;
    }

    public final void setPrice(long price) {
        mPrice = price;
    }

    public final long getQuantity() {
        return mQuantity;
    }

    public final void setQuantity(long quantity) {
        mQuantity = quantity;
    }

    public final long getVisibleQty() {
        return mVisibleQty;
    }

    public final void setVisibleQty(long visibleQty) {
        mVisibleQty = visibleQty;
    }

    /**
     * See {@link io.renvaza.trading.TimeInForce}.
     */
    public final int getTimeInForce() {
        return mTimeInForce;
    }

    public final void setTimeInForce(int timeInForce) {
        mTimeInForce = timeInForce;
    }

    public final boolean isPostOnly() {
        return mPostOnly;
    }

    public final void setPostOnly(boolean postOnly) {
        mPostOnly = postOnly;
    }

    public final String getTags() {
        return mTags;
    }

    public final void setTags(String tags) {
        mTags = tags;
    }

    public final int getChannel() {
        return mChannel;
    }

    public final void setChannel(int channel) {
        mChannel = channel;
    }

    /**
     * Returns 1 for a buy and -1 for a sell.
     */
    public final int getSide() {
        return Long.signum(mQuantity);
    }
}
