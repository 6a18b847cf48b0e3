/*
 * Base for market orders: levels are taken in iterator order with no price check, each execute()
 * call matches at most one order portion, and any quantity left when the book side runs out is
 * cancelled.
 */
package io.renvaza.trade.matching;

import io.renvaza.trading.requests.MarketOrder;

public abstract class MarketContext<OO extends OpenOrder> extends OrderContext<MarketOrder, OO> {
	
	MarketContext(OrderExecutor<OO> orderExecutor, MarketOrder incomingOrder, long timestamp) {
		
		super(orderExecutor, incomingOrder, timestamp);
	}
	
	@Override
	protected PriceLevel nextPriceLevel() {
		
		if (mPriceLevelIterator.hasNext())
			return mPriceLevelIterator.next();
		
		return null;
	}
	
	@Override
	protected void execute() {
		
		if (mStatus > 0)
			return;
		
		if (mNoMoreMatches) {
			// A market order never rests: whatever remains once no level is left is cancelled.
			addOrderCancelled(mIncomingOrder, 23);
			return;
		}
		
		if (mOrderPortionIterator != null && mOrderPortionIterator.hasNext()) {
			
			OrderPortion orderPortion = mOrderPortionIterator.next();
			if (checkSelfTradePrevention(orderPortion))
				return;
			
			execute(orderPortion);
			return;
		}
		
		nextOrderPortionList();
		execute();
	}
}
