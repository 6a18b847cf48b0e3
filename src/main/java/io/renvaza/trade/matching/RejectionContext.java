/*
 * Records a rejection with the given reason as soon as it is constructed, so its execution step
 * has nothing to do.
 */
package io.renvaza.trade.matching;

import io.renvaza.trading.requests.Order;

class RejectionContext<OO extends OpenOrder> extends ExecutionContext<OO> {
    RejectionContext(OrderExecutor<OO> executor, Order order, int reason, long time) {
        super(executor, time);

        addOrderRejected(order, reason);
    }

    @Override
    protected void execute() {
        // Skipped
    }
}
