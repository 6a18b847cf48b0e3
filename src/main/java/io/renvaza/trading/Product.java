package io.renvaza.trading;

import io.renvaza.util.MathUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A traded product. Prices, quantities and funds are held as longs in units of their scales: with a price scale of 2,
 * 12345 is the price 123.45. Quantities and funds are signed, a sell is negative.
 */
public class Product {
    private final int mId;
    private final int mPriceScale;
    private final int mQuantityScale;
    private final int mQuoteScale;
    private final long mPriceTick;
    private final long mQuantityStep;

    public Product(int id, int priceScale, int quantityScale, int quoteScale, long priceTick, long quantityStep) {
        mId = id;
        mPriceScale = priceScale;
        mQuantityScale = quantityScale;
        mQuoteScale = quoteScale;
        mPriceTick = priceTick;
        mQuantityStep = quantityStep;
    }

    public final int getId() {
        return mId;
    }

    public final int getQuoteScale() {
        return mQuoteScale;
    }

    public final BigDecimal toPrice(long price) {
        return BigDecimal.valueOf(price, mPriceScale);
    }

    public final BigDecimal toQuantity(long quantity) {
        return BigDecimal.valueOf(quantity, mQuantityScale);
    }

    public final BigDecimal toFunds(long funds) {
        return BigDecimal.valueOf(funds, mQuoteScale);
    }

    public final long toQuantityLong(BigDecimal quantity) {
        return quantity.movePointRight(mQuantityScale).longValue();
    }

    public final long toFundsLong(BigDecimal funds) {
        return funds.movePointRight(mQuoteScale).longValue();
    }

    /**
     * A valid price is positive and a multiple of the price tick.
     */
    public boolean validatePrice(long price) {
        return price > 0 && price % mPriceTick == 0;
    }

    /**
     * A valid quantity is not zero and a multiple of the quantity step.
     */
    public boolean validateQuantity(long quantity) {
        return quantity != 0 && quantity % mQuantityStep == 0;
    }

    /**
     * Returns price x quantity at the quote scale, signed as the quantity.
     */
    public BigDecimal calcCost(long price, long quantity) {
        return MathUtils.mul(toPrice(price), toQuantity(quantity), mQuoteScale, RoundingMode.UP);
    }

    /**
     * Returns the quantity that the funds buy at the price, at the quantity scale and rounded toward zero.
     */
    public BigDecimal calcQuantity(BigDecimal funds, long price) {
        return funds.divide(toPrice(price), mQuantityScale, RoundingMode.DOWN);
    }
}
