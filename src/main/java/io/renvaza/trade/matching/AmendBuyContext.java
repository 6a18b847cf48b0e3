/*
 * Amends a resting buy order: once the limit-buy setup succeeds, it finds the user's bid, works
 * out how much is still to trade and queues an amendment that removes the old order from the bid
 * book at commit.
 */
package io.renvaza.trade.matching;

import io.renvaza.trading.requests.LimitOrder;

public class AmendBuyContext<OO extends OpenOrder> extends LimitBuyContext<OO> {

    AmendBuyContext(OrderExecutor<OO> executor, LimitOrder order, long time) {
        super(executor, order, time);
        if (mStatus > 0) {
            return;
        }

        UserOrderBook<OO> orderBook = mOrderExecutor.getBidBook().getUserOrderBook(order.getUserId());
        if (orderBook == null) {
            mStatus = ExecutionStatus.ORDER_NOT_FOUND;
            return;
        }

        OpenOrder openOrder = orderBook.get(order.getOrderId());
        if (openOrder == null) {
            mStatus = ExecutionStatus.ORDER_NOT_FOUND;
            return;
        }

        // Already executed quantity counts against the new size: amending to 10 after 4 filled
        // leaves 6, while amending to 3 leaves -1 and is refused as too small.
        mRemainingQty = order.getQuantity() - openOrder.getExecutedQty();
        if (mRemainingQty <= 0) {
            mStatus = ExecutionStatus.ORDER_TOO_SMALL;
            return;
        }

        addOrderAmended(order, openOrder);
    }
}
