package io.renvaza.trading.results;

/**
 * The resting order is replaced by the amended one, with its new price and quantity.
 */
public class MOrderAmended extends MOrderResult {
    private long mPrice;
    private long mQuantity;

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

    @Override
    public String toString() {
        return super.toString() + " price=" + mPrice + " quantity=" + mQuantity;
    }
}
