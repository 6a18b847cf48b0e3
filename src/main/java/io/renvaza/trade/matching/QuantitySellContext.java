/*
 * Prepares a quantity-based market sell. Unless the parent setup left a positive status, the order
 * quantity becomes both the initial and the remaining amount, and a quantity the product rejects
 * gives rejection reason -4.
 */
package io.renvaza.trade.matching;

import io.renvaza.trading.requests.MarketOrder;

class QuantitySellContext<OO extends OpenOrder> extends MarketSellContext<OO> {
    QuantitySellContext(OrderExecutor<OO> executor, MarketOrder order, long time) {
        super(executor, order, time);

        if (mStatus > 0) {
            return;
        }

        mInitialQty = mRemainingQty = order.getQuantity();

        if (!mProduct.validateQuantity(mInitialQty)) {
            // Invalid order
            addOrderRejected(order, -4);
            return;
        }
    }
}
