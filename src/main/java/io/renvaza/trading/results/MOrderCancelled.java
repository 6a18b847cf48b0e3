package io.renvaza.trading.results;

/**
 * A resting order is cancelled for the reason given.
 */
public class MOrderCancelled extends MOrderResult {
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
