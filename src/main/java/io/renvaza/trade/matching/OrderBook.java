package io.renvaza.trade.matching;

import io.renvaza.trading.PriceLevelTree;
import io.renvaza.trading.Product;

import java.util.Iterator;

import org.eclipse.collections.api.set.primitive.LongSet;
import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

/**
 * One side of a product's book: price levels, each with a visible and a hidden list, plus a
 * per-user index of open orders.
 */
public class OrderBook<OO extends OpenOrder> implements Iterable<PriceLevel> {
	
	private final OrderExecutor<OO> mOrderExecutor;
	private final PriceLevelTree<PriceLevel> mPriceLevelTree;
	private final LongObjectHashMap<UserOrderBook<OO>> mUserOrderBooks;
	/**
	 * Total count of all user open orders
	 */
	private int mOrderCount;
	
	public OrderBook(OrderExecutor<OO> orderExecutor, int side) {
		
		mOrderExecutor = orderExecutor;
		mPriceLevelTree = new PriceLevelTree<PriceLevel>(side, (price) -> new PriceLevel(price, side));
		mUserOrderBooks = new LongObjectHashMap<>();
	}
	
	public final Product getProduct() {
		return mOrderExecutor.getProduct();
	}
	
	/**
	 * Get order book side. Buy has side=1 and sell side=-1. 
	 */
	public final int getSide() {
		return mPriceLevelTree.side();
	}

	public final boolean isEmpty() {
		return mPriceLevelTree.isEmpty();
	}
	
	public final int getDepth() {
		return mPriceLevelTree.depth();
	}
	
	public final int getOrderCount() {
		return mOrderCount;
	}
	
	/**
	 * Get top price
	 */
	public final long getTopPrice() {
		return mPriceLevelTree.topPrice();
	}
	
	public final LongSet getUserIds() {
		return mUserOrderBooks.keySet();
	}
	
	public final UserOrderBook<OO> getUserOrderBook(long userId) {
		
		return mUserOrderBooks.get(userId);
	}
	
	@Override
	public final Iterator<PriceLevel> iterator() {
		return mPriceLevelTree.iterator();
	}
	
	public final Iterator<PriceLevel> reverseIterator() {
		return mPriceLevelTree.reverseIterator();
	}
	
	final PriceLevel getPriceLevel(long price) {
		
		return mPriceLevelTree.getPriceLevel(price);
	}
	
	/**
	 * Add an open order portion both to the order book and to the user order book.
	 * 
	 * If no visible portion can be created from the hidden portion, return null.
	 * 
	 * @param openOrder
	 * @return PriceLevel if affected the order book level 1
	 */
	final PriceLevel add(OO openOrder) {
		
		PriceLevel priceLevel;
		
		// Add to the user order book
		addUserOrder(openOrder);
		
		// Replenish order from hidden quantity
		OrderPortion portion;
		priceLevel = mPriceLevelTree.getOrCreatePriceLevel(openOrder.getPrice());
		// A level holding only a hidden portion is still created. In that case null is returned,
		// because nothing visible changed.
		if ((portion = openOrder.createHiddenPortion()) != null) {

			priceLevel.hiddenList().add((HiddenPortion) portion);
			
			if ((portion = ((HiddenPortion) portion).createVisiblePortion()) != null) {
				// The replenished quantity now belongs to the visible portion, so it is taken off
				// the hidden list.
				priceLevel.hiddenList().decrease(portion.getQuantity());
				priceLevel.visibleList().add((VisiblePortion) portion);
			} else {
				priceLevel = null;
			}
		} else {
			portion = openOrder.createVisiblePortion();
			priceLevel.visibleList().add((VisiblePortion) portion);
		}
		
		return priceLevel;
	}
	
	/**
	 * Remove an open order portion both from the order book and from the user order book.
	 * 
	 * @param openOrder
	 * @return PriceLevel if affected the order book level 1
	 */
	final PriceLevel remove(OpenOrder openOrder) {
		
		PriceLevel priceLevel;
		PriceLevel updatedLevel = null;
		
		// Remove from order book
		priceLevel = mPriceLevelTree.getPriceLevel(openOrder.getPrice());
		// Only lists where the order still has quantity hold a portion for it. Removing the hidden
		// part alone does not count as a visible level change.
		if (openOrder.getHiddenQty() != 0)
			priceLevel.hiddenList().remove(openOrder.getOrderId());
		if (openOrder.getVisibleQty() != 0) {
			priceLevel.visibleList().remove(openOrder.getOrderId());
			updatedLevel = priceLevel;
		}
		
		// Empty levels are dropped so iteration never returns a level with nothing to match.
		if (priceLevel.isEmpty())
			mPriceLevelTree.removePriceLevel(priceLevel.price());
		
		// Remove from the user order book
		removeUserOrder(openOrder);
		
		return updatedLevel;
	}
	
	private void remove(OrderPortion orderPortion, PriceLevel priceLevel, PriceLevel.OrderPortionList orderPortionList) {
		
		OpenOrder openOrder = orderPortion.getOpenOrder();
		orderPortionList.remove(orderPortion);
		// A portion can empty while the order still has hidden quantity. The order leaves the user
		// book only when it is fully filled.
		if (openOrder.isFilled())
			removeUserOrder(openOrder);
		
		if (priceLevel.isEmpty())
			mPriceLevelTree.removePriceLevel(priceLevel.price());
	}
	
	/**
	 * Updates the user book, then the portion, then the list total. A portion left with no
	 * quantity is removed.
	 */
	final void execute(OrderPortion orderPortion, long qty, PriceLevel priceLevel, PriceLevel.OrderPortionList orderPortionList) {
		
		mUserOrderBooks.get(orderPortion.getUserId()).execute(orderPortion, qty);
		orderPortion.execute(qty);
		orderPortionList.decrease(qty);
		if (orderPortion.isFilled())
			remove(orderPortion, priceLevel, orderPortionList);
	}
	
	final void decrease(OrderPortion orderPortion, long qty, PriceLevel priceLevel, PriceLevel.OrderPortionList orderPortionList) {
		
		mUserOrderBooks.get(orderPortion.getUserId()).decrease(orderPortion, qty);
		orderPortion.decrease(qty);
		orderPortionList.decrease(qty);
		if (orderPortion.isFilled())
			remove(orderPortion, priceLevel, orderPortionList);
	}
	
	private void removeUserOrder(OpenOrder openOrder) {
		
		UserOrderBook userOrderBook;
		// The count drops only if the order was actually in a user book, and an empty user book is
		// discarded. The order is recycled either way, so callers must not touch it afterwards.
		if ((userOrderBook = mUserOrderBooks.get(openOrder.getUserId())) != null && userOrderBook.remove(openOrder) != null) {

			--mOrderCount;
			if (userOrderBook.isEmpty())
				mUserOrderBooks.remove(openOrder.getUserId());
		}
		
		// Recycle order
		openOrder.recycle();
	}
	
	public final void addUserOrder(OO openOrder) {
		
		// Creates the user's book on first use, keyed by user id.
		UserOrderBook<OO> userOrderBook = mUserOrderBooks.getIfAbsentPutWithKey(openOrder.getUserId(), userId -> mOrderExecutor.createUserOrderBook(this, userId));
		userOrderBook.add(openOrder);
		++mOrderCount;
	}
	
	/**
	 * Places a portion on its price level only. The user book and order count are handled by
	 * addUserOrder.
	 */
	public final void addOrderPortion(VisiblePortion portion) {
		mPriceLevelTree.getOrCreatePriceLevel(portion.getPrice()).visibleList().add(portion);
	}
	
	public final void addOrderPortion(HiddenPortion portion) {
		mPriceLevelTree.getOrCreatePriceLevel(portion.getPrice()).hiddenList().add(portion);
	}
}
