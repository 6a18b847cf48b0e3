/*
 * Amends a resting sell order the same way as the buy side, but looks the order up in the ask book
 * and tests the remainder with the opposite sign.
 */
package io.renvaza.trade.matching;

import io.renvaza.trading.requests.LimitOrder;

public class AmendSellContext<OO extends OpenOrder> extends LimitSellContext<OO> {
    AmendSellContext(OrderExecutor<OO> executor, LimitOrder order, long time) {
        super(executor, order, time);
        if (mStatus > 0) {
            return;
        }

        UserOrderBook<OO> orderBook = mOrderExecutor.getAskBook().getUserOrderBook(order.getUserId());
        if (orderBook == null) {
            mStatus = ExecutionStatus.ORDER_NOT_FOUND;
            return;
        }

        OpenOrder openOrder = orderBook.get(order.getOrderId());
        if (openOrder == null) {
            mStatus = ExecutionStatus.ORDER_NOT_FOUND;
            return;
        }

        // sell quantities are negative, so a non-negative remainder means nothing is left
        mRemainingQty = order.getQuantity() - openOrder.getExecutedQty();
        // Amending to -10 after -4 executed leaves -6, which proceeds; amending to -3 leaves +1,
        // which is refused as too small.
        if (mRemainingQty >= 0) {
            mStatus = ExecutionStatus.ORDER_TOO_SMALL;
            return;
        }

        addOrderAmended(order, openOrder);
    }
}
