/*
 * Market sell capped by funds, with the same bookkeeping as the buy side: remaining funds set the
 * quantity at each level and shrink with fills and decreases.
 */
package io.renvaza.trade.matching;

import io.renvaza.trading.requests.MarketOrder;
import io.renvaza.util.MathUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

class FundsSellContext<OO extends OpenOrder> extends MarketSellContext<OO> {

    private BigDecimal mRemainingFunds;
    private long mInitialFunds;

    FundsSellContext(OrderExecutor<OO> executor, MarketOrder order, long time) {
        super(executor, order, time);

        if (mStatus > 0) {
            return;
        }

        mInitialFunds = order.getFunds();
        mRemainingFunds = mProduct.toFunds(mInitialFunds);
    }

    @Override
    protected void onNextPriceLevel() {
        // Quantity the remaining funds cover at this level's price; a zero result cancels the
        // incoming order with reason 22.
        mRemainingQty = mProduct.toQuantityLong(mProduct.calcQuantity(mRemainingFunds, mPriceLevel.price()));
        if (mRemainingQty == 0) {
            addOrderCancelled(mIncomingOrder, 22);
        }
    }

    @Override
    protected void execute(OrderPortion orderPortion) {
        super.execute(orderPortion);
        // The cost of the quantity just executed at this level comes off the remaining funds.
        mRemainingFunds = mRemainingFunds.subtract(mProduct.calcCost(mPriceLevel.price(), mExecutedQty));
    }

    @Override
    protected void onDecrease(long qty) {
        BigDecimal price = mProduct.toPrice(mPriceLevel.price());
        BigDecimal quantity = mProduct.toQuantity(qty);
        // Rounded up at the quote scale: a price of 2 times 0.125 is 0.25 exactly, while 0.1255 at
        // scale 2 becomes 0.13.
        long funds = mProduct.toFundsLong(MathUtils.mul(price, quantity, mProduct.getQuoteScale(), RoundingMode.UP));
        mRemainingFunds = mRemainingFunds.subtract(mProduct.toFunds(funds));
        // Arguments are evaluated left to right, so the event's old value is taken before
        // mInitialFunds is lowered by the same funds.
        addOrderChanged(mIncomingOrder, 2, mProduct.toFunds(mInitialFunds), mProduct.toFunds(mInitialFunds -= funds), 1);
    }
}
