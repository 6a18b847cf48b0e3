package io.renvaza.trading.requests;

/**
 * A market order by quantity, or by funds when the quantity is 0. Both are signed: positive buys, negative sells.
 */
public class MarketOrder extends Order {
    private long mQuantity;
    private long mFunds;

    public final long getQuantity() {
        return mQuantity;
    }

    public final void setQuantity(long quantity) {
        mQuantity = quantity;
    }

    public final long getFunds() {
        return mFunds;
    }

    public final void setFunds(long funds) {
        mFunds = funds;
    }
}
