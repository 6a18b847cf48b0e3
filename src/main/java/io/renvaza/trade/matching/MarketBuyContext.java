/*
 * Sets up a market buy to consume the ask book; pricing and matching come from MarketContext.
 */
package io.renvaza.trade.matching;

import io.renvaza.trading.requests.MarketOrder;

abstract class MarketBuyContext<OO extends OpenOrder> extends MarketContext<OO> {
	
	MarketBuyContext(OrderExecutor<OO> orderExecutor, MarketOrder incomingOrder, long timestamp) {
		
		super(orderExecutor, incomingOrder, timestamp);
		
		if (mStatus > 0)
			return;
		
		mOrderBook = orderExecutor.getAskBook();
		mPriceLevelIterator = mOrderBook.iterator();
	}
}
