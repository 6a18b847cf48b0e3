/*
 * Stands for the hidden remainder of an open order inside a price level's hidden list, holding
 * only a reference to that order and reading or changing quantities through it.
 * createVisiblePortion moves part of the hidden quantity into a new visible portion. Instances
 * come from a per-thread pool through obtain() followed by fill(), and recycle() hands them back.
 */
package io.renvaza.trade.matching;

import io.renvaza.os.ObjectPool;

public class HiddenPortion extends OrderPortion {
	
	private HiddenPortion() {
	}

	public final HiddenPortion fill(OpenOrder openOrder) {
		this.mOpenOrder = openOrder;
		return this;
	}
	
	@Override
	public final long getQuantity() {
		// Derived, not stored: remaining minus visible, so it shrinks whenever a visible portion
		// is replenished or executed.
		return mOpenOrder.getHiddenQty();
	}
	
	@Override
	final boolean isLast() {
		return true;
	}
	
	@Override
	final void execute(long qty) {
		mOpenOrder.execute(qty);
	}
	
	@Override
	final void decrease(long qty) {
		mOpenOrder.decrease(qty);
	}
	
	public final VisiblePortion createVisiblePortion() {
		
		// replenish() moves up to the visible limit out of hidden quantity; e.g. remaining 100,
		// visible 0, limit 30 gives 30 and leaves 70 hidden, so lastPortion is false.
		long qty = mOpenOrder.replenish();
		if (qty != 0)
			return mOpenOrder.createVisiblePortion(qty, mOpenOrder.getHiddenQty() == 0);
		
		return null;
	}
	
	public final Proto.HiddenPortion toProto() {
		
		return Proto.HiddenPortion.newBuilder()
				.setUserId(getUserId())
				.setOrderId(getOrderId())
				.build();
	}
	
	private static class Pool extends ObjectPool<HiddenPortion> {

		public Pool() {
			super(() -> new HiddenPortion(), 2048);
		}
	}
	
	/**
	 * Each thread gets its own pool on first use, so a portion should be recycled on the thread
	 * that obtained it.
	 */
	private static final ThreadLocal<Pool> sPool = new ThreadLocal<Pool>();
	
	private static Pool getPool() {
		
		Pool pool = sPool.get();
		if (pool == null)
			sPool.set(pool = new Pool());
		
		return pool;
	}
	
	public static HiddenPortion obtain() {
		return getPool().obtain();
	}
	
	@Override
	public void recycle() {
		// Drops the order reference so a pooled portion does not keep the order alive.
		mOpenOrder = null;
		getPool().recycle(this);
	}
}
