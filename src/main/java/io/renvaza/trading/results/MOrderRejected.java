package io.renvaza.trading.results;

/**
 * The whole order is rejected for the reason given.
 */
public class MOrderRejected extends MOrderResult {
    private int mReason;

    public final int getReason() {
        return mReason;
    }

    public final void setReason(int reason) {
        mReason = reason;
    }

    @Override
    public String toString() {
        return super.toString() + " reason=" + mReason;
    }
}
