/*
 * Validates an incoming limit order and then matches it one opposite order portion per execute()
 * call; subclasses supply the book side and the price-crossing test. When no crossing level
 * remains, the time-in-force value decides whether the remainder rests, is cancelled or is
 * rejected.
 */
package io.renvaza.trade.matching;

import io.renvaza.trading.TimeInForce;
import io.renvaza.trading.requests.LimitOrder;

abstract class LimitContext<OO extends OpenOrder> extends OrderContext<LimitOrder, OO> {
	
	protected final long mLimitPrice;
	
	LimitContext(OrderExecutor<OO> orderExecutor, LimitOrder incomingOrder, long timestamp) {
		
		super(orderExecutor, incomingOrder, timestamp);
		
		mLimitPrice = incomingOrder.getPrice();
		// Both quantities start at the full signed order quantity; only mRemainingQty changes
		// while matching.
		mInitialQty = mRemainingQty = incomingOrder.getQuantity();
		
		if (mStatus > 0)
			return;
		
		if (!mProduct.validatePrice(mLimitPrice)) {
			addOrderRejected(incomingOrder, -3);
			return;
		}
			
		if (!mProduct.validateQuantity(mInitialQty)) {
			addOrderRejected(incomingOrder, -4);
			return;
		}
		
		long visibleQty = incomingOrder.getVisibleQty();
		// A visible quantity of 0 or equal to the full quantity skips these checks; otherwise,
		// e.g. quantity -50 with visible 10, differing signs cause rejection.
		if (visibleQty != mInitialQty && visibleQty != 0)
			if (!mProduct.validateQuantity(visibleQty) ||
				Long.signum(visibleQty) != Long.signum(mInitialQty) ||
				Math.abs(visibleQty) > Math.abs(mInitialQty)) {
				
				addOrderRejected(incomingOrder, -5);
				return;
			}
		
		int tif = incomingOrder.getTimeInForce();
		if (!TimeInForce.validate(tif)) {
			addOrderRejected(incomingOrder, -8);
			return;
		}
	}
	
	@Override
	protected void execute() {
		
		if (mStatus > 0)
			return;
		
		if (mNoMoreMatches) {
		
			// Values 0 and 1 rest the unmatched remainder as an open order, 2 cancels it and 3
			// rejects the order.
			switch(mIncomingOrder.getTimeInForce()) {
			case 0:
			case 1:
				
				addOrderOpen(mIncomingOrder, mRemainingQty);
				break;
				
			case 2:
				
				addOrderCancelled(mIncomingOrder, 3);
				break;
			
			case 3:
				
				addOrderRejected(mIncomingOrder, 1);
				break;
				
			default:
				throw new RuntimeException("Invalid TimeInForce");
			}
			
			return;
		}
		
		if (mOrderPortionIterator != null && mOrderPortionIterator.hasNext()) {
			
			OrderPortion orderPortion = mOrderPortionIterator.next();
			if (checkSelfTradePrevention(orderPortion))
				return;
			
			// Runs only after the self-trade check, so a post-only order is rejected as soon as
			// any portion would actually trade.
			if (mIncomingOrder.isPostOnly()) {
				addOrderRejected(mIncomingOrder, 2);
				return;
			}

			execute(orderPortion);
			return;
		}
		
		// The current list is used up or not yet started; advance to the next list and recurse
		// until a portion is found or mNoMoreMatches is set.
		nextOrderPortionList();
		execute();
	}
}
