/*
 * Carries one trade of a resting order as a mutable result. It holds ids that tie the result to
 * the trade and to the opposite order, the trade's price and signed quantity, and the order's
 * state after the trade. Setters fill every field, and toString extends MOrderResult's text with
 * the trade details.
 */
package io.renvaza.trading.results;

import java.math.BigDecimal;

/**
 * A resting order trades: the quantity is signed as the order, the price is the level's.
 */
public class MOrderFilled extends MOrderResult {
    /**
     * A result id separate from both the inherited order id and the trade id.
     */
    private long mOrderResultId;
    private long mTradeId;
    /**
     * The id of the order on the opposite side of this trade.
     */
    private long mOtherOrderId;
    private int mProductId;
    private long mPrice;
    /**
     * A scaled long: with a quantity scale of 3, a resting sell filling 2.5 units holds -2500.
     */
    private long mQuantity;
    /**
     * Held as a BigDecimal, while the traded quantity is a long in units of the product's quantity
     * scale.
     */
    private BigDecimal mRemainSize;
    private int mOrderStatus;
    private int mVisibility;

    public final long getOrderResultId() {
        return mOrderResultId;
    }

    public final void setOrderResultId(long orderResultId) {
        mOrderResultId = orderResultId;
    }

    public final long getTradeId() {
        return mTradeId;
    }

    public final void setTradeId(long tradeId) {
        mTradeId = tradeId;
    }

    public final long getOtherOrderId() {
        return mOtherOrderId;
    }

    public final void setOtherOrderId(long otherOrderId) {
        mOtherOrderId = otherOrderId;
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

    public final BigDecimal getRemainSize() {
        return mRemainSize;
    }

    public final void setRemainSize(BigDecimal remainSize) {
        mRemainSize = remainSize;
    }

    /**
     * 3 when the order is filled, -4 when a part of it remains.
     */
    public final int getOrderStatus() {
        return mOrderStatus;
    }

    public final void setOrderStatus(int orderStatus) {
        mOrderStatus = orderStatus;
    }

    /**
     * 1 when the visible part traded, 2 when the hidden part did.
     */
    public final int getVisibility() {
        return mVisibility;
    }

    public final void setVisibility(int visibility) {
        mVisibility = visibility;
    }

    @Override
    public String toString() {
        // The product id, result id and visibility are left out of the printed text.
        return super.toString() + " tradeId=" + mTradeId + " otherOrderId=" + mOtherOrderId + " price=" + mPrice
                + " quantity=" + mQuantity + " remainSize=" + mRemainSize + " orderStatus=" + mOrderStatus;
    }
}
