/*
 * Carries the new state of one price level of one product's book as a mutable event. Setters fill
 * each field after construction, and toString appends the update id, side, price and quantity to
 * the base time text.
 */
package io.renvaza.trading.events;

import io.renvaza.event.Event;

/**
 * The visible quantity of a price level after a commit, 0 when the level is gone. Update ids are consecutive.
 */
public class MOrderBookUpdate extends Event {
    /**
     * This class only stores the id and never checks it, so whatever sets the ids has to keep them
     * consecutive.
     */
    private long mUpdateId;
    private int mProductId;
    private long mPrice;
    private long mQuantity;
    private int mSide;

    public final long getUpdateId() {
        return mUpdateId;
    }

    public final void setUpdateId(long updateId) {
        mUpdateId = updateId;
    }

    public final int getProductId() {
        return mProductId;
    }

    public final void setProductId(int productId) {
        mProductId = productId;
    }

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

    public final int getSide() {
        return mSide;
    }

    public final void setSide(int side) {
        mSide = side;
    }

    @Override
    public String toString() {
        return super.toString() + " updateId=" + mUpdateId + " side=" + mSide + " price=" + mPrice
                + " quantity=" + mQuantity;
    }
}
