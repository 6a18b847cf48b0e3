package io.renvaza.trading.results;

/**
 * The order rests in the book with the given quantity at its price.
 */
public class MOrderOpen extends MOrderResult {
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
