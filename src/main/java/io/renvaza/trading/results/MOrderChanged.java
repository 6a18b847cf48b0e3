/*
 * Reports a change to one field of a resting order as an old and new BigDecimal value with a
 * reason code, on top of the user, order and tag that MOrderResult carries.
 */
package io.renvaza.trading.results;

import java.math.BigDecimal;

/**
 * A field of a resting order changes: 1 its quantity (2, the funds, only changes on an incoming order).
 */
public class MOrderChanged extends MOrderResult {
    /**
     * A result id of its own, separate from the order id inherited from MOrderResult.
     */
    private long mOrderResultId;
    private int mField;
    /**
     * BigDecimal keeps the scale, so a long quantity of 150 converted by Product.toQuantity at
     * scale 2 would read 1.50.
     */
    private BigDecimal mOldValue;
    private BigDecimal mNewValue;
    private int mReason;

    public final long getOrderResultId() {
        return mOrderResultId;
    }

    public final void setOrderResultId(long orderResultId) {
        mOrderResultId = orderResultId;
    }

    public final int getField() {
        return mField;
    }

    public final void setField(int field) {
        mField = field;
    }

    public final BigDecimal getOldValue() {
        return mOldValue;
    }

    public final void setOldValue(BigDecimal oldValue) {
        mOldValue = oldValue;
    }

    public final BigDecimal getNewValue() {
        return mNewValue;
    }

    public final void setNewValue(BigDecimal newValue) {
        mNewValue = newValue;
    }

    public final int getReason() {
        return mReason;
    }

    public final void setReason(int reason) {
        mReason = reason;
    }

    @Override
    public String toString() {
        // The result id is not part of the printed text.
        return super.toString() + " field=" + mField + " oldValue=" + mOldValue + " newValue=" + mNewValue
                + " reason=" + mReason;
    }
}
