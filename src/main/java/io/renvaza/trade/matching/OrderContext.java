package io.renvaza.trade.matching;

import io.renvaza.trading.SelfTradePrevention;
import io.renvaza.trading.requests.Order;

abstract class OrderContext<O extends Order, OO extends OpenOrder> extends ExecutionContext<OO> {
	
	protected final O mIncomingOrder;
	/**
	 * Initial order quantity
	 */
	protected long mInitialQty;
	/**
	 * Remaining order quantity
	 */
	protected long mRemainingQty;
	/**
	 * Quantity executed by the last match
	 */
	protected long mExecutedQty;
	
	OrderContext(OrderExecutor<OO> orderExecutor, O incomingOrder, long timestamp) {
		
		super(orderExecutor, timestamp);
		
		mIncomingOrder = incomingOrder;
		
		if (mProduct.getId() != incomingOrder.getProductId()) {
			addOrderRejected(incomingOrder, -2);
			return;
		}
		
		if (!SelfTradePrevention.validate(incomingOrder.getUserId(), incomingOrder.getSelfTradePrevention())) {
			addOrderRejected(incomingOrder, -7);
			return;
		}
	}
	
	abstract protected PriceLevel nextPriceLevel();
	
	/**
	 * Returning true means this portion was not traded and the caller returns. Same user: 1
	 * decreases both sides, 2 cancels the resting order, 3 cancels the incoming order, 4 cancels
	 * both. Mode 5 and open-only resting orders apply only across different users.
	 */
	protected final boolean checkSelfTradePrevention(OrderPortion orderPortion) {
		
		if (mIncomingOrder.getUserId() == orderPortion.getUserId()) {
			switch (mIncomingOrder.getSelfTradePrevention()) {
			case 1:
				decreaseAndCancel(orderPortion);
				return true;
			case 2:
				addOrderCancelled(orderPortion, 12);
				return true;
			case 3:
				addOrderCancelled(mIncomingOrder, 13);
				return true;
			case 4:
				addOrderCancelled(orderPortion, 14);
				addOrderCancelled(mIncomingOrder, 14);
				return true;
			default:
				return false;
			}
		} else if (mIncomingOrder.getSelfTradePrevention() == 5) {
			// Different users and the incoming order's mode forbids it. Cancel the whole incoming order.
			addOrderCancelled(mIncomingOrder, 15);
			return true;
		} else if (orderPortion.isOpenOnly()) {
			addOrderCancelled(orderPortion, 24);
			return true;
		} else {
			return false;
		}
	}
	
	private void decreaseAndCancel(OrderPortion orderPortion) {
		
		// Quantities have opposite signs. Example: incoming 100 against -80 gives 20, so the
		// resting order goes and incoming drops by 80. Incoming 50 against -80 gives -30 and flips
		// sign.
		long newRemainingQty = mRemainingQty + orderPortion.getQuantity();
		
		if (newRemainingQty != 0 && Long.signum(newRemainingQty) != Long.signum(mRemainingQty)) {
			// Incoming order quantity is under target order quantity.
			// Decrease target order portion by the remaining incoming quantity and cancel the incoming order.
			// Set remaining to 0.
			addOrderChanged(orderPortion, -mRemainingQty, 1);
			addOrderCancelled(mIncomingOrder, 11);
			mRemainingQty = 0;
		} else {
			// Incoming order quantity reaches or exceeds target order quantity.
			// Add changed target order portion to decrease its quantity.
			// If target order portion is the last one, add cancelled portion.
			// If incoming order quantity is also filled, add cancelled incoming order.
			// Otherwise, adjust remaining quantity.
			if (orderPortion.isLast())
				addOrderCancelled(orderPortion, 11);
			else
				addOrderChanged(orderPortion, orderPortion.getQuantity(), 1);
			if (newRemainingQty == 0)
				addOrderCancelled(mIncomingOrder, 11);
			else
				onDecrease(mRemainingQty - newRemainingQty);
			mRemainingQty = newRemainingQty;
		}
	}
	
	protected void onDecrease(long decreaseQty) {
		
		// The old initial quantity is evaluated before the assignment in the next argument, so the
		// change reports old then new.
		addOrderChanged(
				mIncomingOrder, 
				1, 
				mProduct.toQuantity(mInitialQty), 
				mProduct.toQuantity(mInitialQty -= decreaseQty), 
				1);
	}
	
	/**
	 * Moves the incoming remaining quantity toward zero by the resting size, never past zero.
	 * Example: +100 against -30 gives 70. -50 against 80 gives 0. -100 against 80 gives -20.
	 */
	private long execute(long orderRemainingQty, long incomingRemainingQty) {
		
		return Math.min(0, Math.max(0, orderRemainingQty) + Math.min(0, incomingRemainingQty)) + Math.max(0, Math.min(0, orderRemainingQty) + Math.max(0, incomingRemainingQty));
	}
	
	protected void execute(OrderPortion orderPortion) {

		long newRemainingQty = execute(orderPortion.getQuantity(), mRemainingQty);
		// Carries the incoming order's sign. Example: 100 to 70 means 30 was executed.
		mExecutedQty = mRemainingQty - newRemainingQty;
		mRemainingQty = newRemainingQty;
		if (mRemainingQty == 0) {
			// Prevent further match if remaining is 0
			mStatus = ExecutionStatus.ORDER_FILLED;
		}
		addTrade(orderPortion, mIncomingOrder, mExecutedQty, mRemainingQty);
	}
	
	protected void nextOrderPortionList() {
		
		// Within each level the visible list is tried first, then the hidden list. Empty lists are
		// skipped until one has portions or no levels remain.
		while (true) {
			// mPriceLevel can be null only before the first match and mOrderPortionList==null 
			if (mPriceLevel != null && !(mOrderPortionList instanceof PriceLevel.HiddenList)) {
				// If current mPriceLevel is not null and its OrderPortionList is not HiddenList,
				// set next OrderPortionList to HiddenList. 
				mOrderPortionList = mPriceLevel.hiddenList();
			} else if ((mPriceLevel = nextPriceLevel()) == null) {
				// Set mNoMoreMatches to true if mPriceLevel is null
				mNoMoreMatches = true;
				return;
			} else {
				onNextPriceLevel();
				// Set next OrderPortionList property
				mOrderPortionList = mPriceLevel.visibleList();
			}
			
			if (!mOrderPortionList.isEmpty()) {
				// Have next order portion list so start iterating it
				mOrderPortionIterator = mOrderPortionList.iterator();
				break;
			}
			// Continue looking for next order portion list 
		}
	}
}
