/*
 * Keeps a resting order's signed quantities, positive for buys and negative for sells, and splits
 * the remainder into a visible part shown at its price level and a hidden part. Objects come from
 * the constructors or from the per-thread pool through obtain() plus one of the fill methods. The
 * portion objects made by createHiddenPortion and createVisiblePortion point back to this order
 * and forward execute and decrease to it, while replenish refills the visible part from the hidden
 * one. toProto and fill(Proto.OpenOrder, Object) carry every field except the tag.
 */
package io.renvaza.trade.matching;

import io.renvaza.os.ObjectPool;
import io.renvaza.os.Recyclable;
import io.renvaza.trading.Product;
import io.renvaza.trading.requests.LimitOrder;

import java.math.BigDecimal;

public class OpenOrder implements Recyclable {
	
	public OpenOrder(LimitOrder incomingOrder) {
		this(incomingOrder, incomingOrder.getPrice());
	}
	
	/**
	 * Unlike fill(LimitOrder, long), this sets both the current visible quantity and its limit
	 * from the request, and the remainder is the full request quantity.
	 */
	public OpenOrder(LimitOrder incomingOrder, long price) {
		
		mUserId = incomingOrder.getUserId();
		mOrderId = incomingOrder.getOrderId();
		mPrice = price;
		mInitialQty = incomingOrder.getQuantity();
		mRemainingQty = incomingOrder.getQuantity();
		mVisibleQty = incomingOrder.getVisibleQty();
		mVisibleLimit = incomingOrder.getVisibleQty();
		mOpenOnly = (incomingOrder.getSelfTradePrevention() == 6);
		mTag = incomingOrder.getTag();
		mTags = incomingOrder.getTags();
		mChannel = incomingOrder.getChannel();
	}
	
	public OpenOrder(OpenOrder other) {
		
		this.mUserId = other.mUserId;
		this.mOrderId = other.mOrderId;
		this.mPrice = other.mPrice;
		this.mInitialQty = other.mInitialQty;
		this.mRemainingQty = other.mRemainingQty;
		this.mVisibleQty = other.getVisibleQty();
		this.mVisibleLimit = other.mVisibleLimit;
		this.mOpenOnly = other.mOpenOnly;
		this.mTags = other.getTags();
		this.mChannel = other.getChannel();
		this.mTag = other.mTag;
	}

	protected OpenOrder() {
	}
	
	/**
	 * Visible quantity starts at 0; it is set later by createVisiblePortion() or replenish() when
	 * the order is placed in the book.
	 */
	public final OpenOrder fill(LimitOrder incomingOrder, long remainingQty) {
		
		mUserId = incomingOrder.getUserId();
		mOrderId = incomingOrder.getOrderId();
		mPrice = incomingOrder.getPrice();
		mInitialQty = incomingOrder.getQuantity();
		mRemainingQty = remainingQty;
		mVisibleQty= 0;
		mVisibleLimit = incomingOrder.getVisibleQty();
		mOpenOnly = (incomingOrder.getSelfTradePrevention() == 6);
		mTag = incomingOrder.getTag();
		mTags = incomingOrder.getTags();
		mChannel = incomingOrder.getChannel();
		
		return this;
	}
	
	/**
	 * The tag is passed in separately because toProto does not write it.
	 */
	public final OpenOrder fill(Proto.OpenOrder protoOrder, Object tag) {
		
		mUserId = protoOrder.getUserId();
		mOrderId = protoOrder.getOrderId();
		mPrice = protoOrder.getPrice();
		mInitialQty = protoOrder.getQuantity();
		mRemainingQty = protoOrder.getRemainingQty();
		mVisibleQty = protoOrder.getVisibleQty();
		mVisibleLimit = protoOrder.getVisibleLimit();
		mOpenOnly = protoOrder.getOpenOnly();
		mTag = tag;
		mChannel = protoOrder.getChannel();
		mTags = protoOrder.getTags();
		
		return this;
	}
	
	private long mUserId;
	/**
	 * Order id.
	 */
	private long mOrderId;
	/**
	 * Open price
	 */
	private long mPrice;
	/**
	 * Initial order quantity. Positive for long and negative for short.
	 */
	private long mInitialQty;
	/**
	 * Remaining order quantity. Sign conforms to mInitialQty.
	 */
	private long mRemainingQty;
	/**
	 * Current visible order quantity. Sign conforms to mInitialQty.
	 */
	private long mVisibleQty;
	/**
	 * Initial visible order quantity. Sign conforms to mInitialQty.
	 */
	private long mVisibleLimit;
	
	/**
	 * Set when the request's self-trade-prevention value is 6.
	 */
	private boolean mOpenOnly;
	/**
	 * Order-specific tag supplied by the user.
	 */
	private Object mTag;
	
	private int mChannel;
	
	private String mTags;
	
	public final long getUserId() {
		return mUserId;
	}
	
	public final long getOrderId() {
		return mOrderId;
	}
	
	public final long getPrice() {
		return mPrice;
	}
	
	public final long getQuantity() {
		return mInitialQty;
	}
	
	public final long getRemainingQty() {
		return mRemainingQty;
	}
	
	public final long getExecutedQty() {
		return mInitialQty - mRemainingQty;
	}
	
	public final long getVisibleQty() {
		return mVisibleQty;
	}
	
	/**
	 * E.g. remaining 100 with visible 30 leaves 70 hidden; for a sell, -100 and -30 give -70.
	 */
	public final long getHiddenQty() {
		return mRemainingQty - mVisibleQty;
	}
	
	/**
	 * Buy has side=1 and sell side=-1;
	 */
	public final int getSide() {
		
		return Long.signum(mInitialQty);
	}
	
	public final boolean isOpenOnly() {
		return mOpenOnly;
	}
	
	public final Object getTag() {
		return mTag;
	}
	
	public final int getChannel() {
		return mChannel;
	}

	public final void setChannel(int channel) {
		this.mChannel = channel;
	}

	public final String getTags() {
		return mTags;
	}

	public final void setTags(String tags) {
		this.mTags = tags;
	}
	
	public final boolean isFilled() {
		return mRemainingQty == 0; 
	}
	
	/**
	 * qty carries the order's sign. Visible quantity is reduced only when nonzero, so an order
	 * with no visible part only loses remaining quantity; e.g. remaining 100, visible 30, qty 10
	 * gives 90 and 20.
	 */
	public void execute(long qty) {
		
		// Ensure quantity is executable
		OrderExecutor.ensureExecutable(mRemainingQty, qty);
		if (mVisibleQty != 0)
			OrderExecutor.ensureExecutable(mVisibleQty, qty);
		
		// Execute visible quantity if any
		if (mVisibleQty != 0)
			mVisibleQty -= qty;
		// Execute remaining quantity
		mRemainingQty -= qty;
	}
	
	/**
	 * Decrease this order quantity by qty without getting a fill.
	 */
	public void decrease(long qty) {
		
		// Lowering initial by the same amount keeps getExecutedQty unchanged: initial 100,
		// remaining 60, decrease 20 gives 80 and 40, still 40 executed.
		execute(qty);
		// Subtract decreased quantity from initial quantity
		mInitialQty -= qty;
	}
	
	/**
	 * Tops the visible part back up to the limit from hidden quantity, with the result signed by
	 * side. For a sell with limit -30, visible 0 and remaining -100: min(30, 100) = 30, so -30 is
	 * returned. Returns 0 when nothing is hidden or visible is already at the limit.
	 */
	final long replenish() {
		
		// Calculate replenish quantity
		long replenishQty = getSide() * Math.min(
				Math.abs(mVisibleLimit - mVisibleQty), 
				Math.abs(getHiddenQty()));
		// Update current visible quantity
		mVisibleQty += replenishQty;
		return replenishQty;
	}
	
	final VisiblePortion createVisiblePortion(long quantity, boolean lastPortion) {
		
		return VisiblePortion.obtain().fill(this, quantity, lastPortion);
	}
	
	/**
	 * Used when the whole remainder is shown: visible becomes all of remaining and the portion is
	 * marked last.
	 */
	final VisiblePortion createVisiblePortion() {
		
		return createVisiblePortion(mVisibleQty = mRemainingQty, true);
	}
	
	final HiddenPortion createHiddenPortion() {
		
		// A hidden portion exists only while the remainder exceeds the visible limit in magnitude;
		// with a limit of 0, any nonzero remainder is hidden and replenish() then yields 0, so no
		// visible portion is made.
		if (Math.abs(mRemainingQty) > Math.abs(mVisibleLimit))
			return HiddenPortion.obtain().fill(this);
		else
			return null;
	}
	
	/**
	 * Cost is based on the quantity still open, not the initial quantity.
	 */
	public BigDecimal calcCost(Product product) {
		
		return product.calcCost(mPrice, mRemainingQty);
	}
	
	public final Proto.OpenOrder toProto() {
		
		return Proto.OpenOrder.newBuilder()
				.setUserId(mUserId)
				.setOrderId(mOrderId)
				.setPrice(mPrice)
				.setQuantity(mInitialQty)
				.setRemainingQty(mRemainingQty)
				.setVisibleQty(mVisibleQty)
				.setVisibleLimit(mVisibleLimit)
				.setOpenOnly(mOpenOnly)
				.setChannel(mChannel)
				.setTags(mTags)
				.build();
	}
	
	private static class Pool extends ObjectPool<OpenOrder> {

		public Pool() {
			super(() -> new OpenOrder(), 2048);
		}
	}
	
	/**
	 * Pools are per thread, so objects should be obtained and recycled on the same thread.
	 */
	private static final ThreadLocal<Pool> sPool = new ThreadLocal<Pool>();
	
	private static Pool getPool() {
		
		Pool pool = sPool.get();
		if (pool == null)
			sPool.set(pool = new Pool());
		
		return pool;
	}
	
	public static OpenOrder obtain() {
		return getPool().obtain();
	}
	
	@Override
	public void recycle() {
		// Fields are not cleared here; both fill methods assign every field, so a reused object
		// holds stale values until it is filled again.
		getPool().recycle(this);
	}
}
