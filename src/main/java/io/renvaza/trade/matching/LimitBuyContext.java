/*
 * Matches an incoming limit buy against the ask book, walking levels until one is priced above the
 * buy limit.
 */
package io.renvaza.trade.matching;

import io.renvaza.trading.requests.LimitOrder;

class LimitBuyContext<OO extends OpenOrder> extends LimitContext<OO> {
	
	LimitBuyContext(OrderExecutor<OO> orderExecutor, LimitOrder incomingOrder, long timestamp) {
		
		super(orderExecutor, incomingOrder, timestamp);
		
		// A rejection in a superclass constructor leaves the book unset, so execute() stops on
		// mStatus.
		if (mStatus > 0)
			return;
		
		mOrderBook = orderExecutor.getAskBook();
		mPriceLevelIterator = mOrderBook.iterator();
	}

	@Override
	protected PriceLevel nextPriceLevel() {
		
		if (mPriceLevelIterator.hasNext()) {
			PriceLevel priceLevel = mPriceLevelIterator.next();
			// With limit 100, an ask level at 98 is returned, while one at 101 returns null and
			// ends the search.
			if (mLimitPrice >= priceLevel.price())
				return priceLevel;
		}
		
		return null;
	}

}
