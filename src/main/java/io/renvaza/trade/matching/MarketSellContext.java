/*
 * Sets up a market sell to consume the bid book; pricing and matching come from MarketContext.
 */
package io.renvaza.trade.matching;

import io.renvaza.trading.requests.MarketOrder;

abstract class MarketSellContext<OO extends OpenOrder> extends MarketContext<OO> {
	
	MarketSellContext(OrderExecutor<OO> orderExecutor, MarketOrder incomingOrder, long timestamp) {
		
		super(orderExecutor, incomingOrder, timestamp);
		
		if (mStatus > 0)
			return;
		
		mOrderBook = orderExecutor.getBidBook();
		mPriceLevelIterator = mOrderBook.iterator();
	}
}
