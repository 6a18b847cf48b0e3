/*
 * A slice of an open order shown in a price level, taken from a per-thread pool with obtain, set
 * up with fill and returned with recycle. Its signed quantity drops on execute and on decrease,
 * and each call is also passed on to the open order. merge folds another slice of the same order
 * into it.
 */
package io.renvaza.trade.matching;

import io.renvaza.os.ObjectPool;

/**
 * A visible portion of an open order. Instances are pooled per thread.
 */
public class VisiblePortion extends OrderPortion {
    private long mQuantity;
    private boolean mLast;

    private VisiblePortion() {
    }

    /**
     * Pooled instances are reused, so every field is set here; returns this for chaining, as in
     * VisiblePortion.obtain().fill(order, 5, true).
     */
    public final VisiblePortion fill(OpenOrder openOrder, long quantity, boolean last) {
        mOpenOrder = openOrder;
        mQuantity = quantity;
        mLast = last;
        return this;
    }

    @Override
    public final long getQuantity() {
        return mQuantity;
    }

    @Override
    final boolean isLast() {
        return mLast;
    }

    @Override
    final void execute(long qty) {
        // The open order is updated first, then the local quantity drops by the same signed
        // amount: 8 executing 3 leaves 5.
        mOpenOrder.execute(qty);
        mQuantity -= qty;
    }

    @Override
    final void decrease(long qty) {
        mOpenOrder.decrease(qty);
        mQuantity -= qty;
    }

    final void merge(VisiblePortion other) {
        // Merging needs the same order and the same sign. Quantities add, so 5 and 3 give 8, and
        // the other portion's last flag replaces this one's.
        if (getOrderId() != other.getOrderId()) {
            throw new RuntimeException("Cannot merge portions of different orders");
        }
        OrderExecutor.ensureSameSide(mQuantity, other.mQuantity);
        mQuantity += other.mQuantity;
        mLast = other.mLast;
    }

    public final Proto.VisiblePortion toProto() {
        return Proto.VisiblePortion.newBuilder()
                .setUserId(getUserId())
                .setOrderId(getOrderId())
                .setQuantity(mQuantity)
                .setLast(mLast)
                .build();
    }

    private static class Pool extends ObjectPool<VisiblePortion> {
        public Pool() {
            super(() -> {
                return new VisiblePortion();
            }, 2048);
        }
    }

    /**
     * One pool per thread: a portion recycled on a thread other than the one that obtained it goes
     * into the recycling thread's pool.
     */
    private static final ThreadLocal<Pool> sPool = new ThreadLocal<>();

    private static Pool getPool() {
        Pool pool = sPool.get();
        if (pool == null) {
            // Each thread's pool is created on its first use.
            sPool.set(pool = new Pool());
        }
        return pool;
    }

    public static VisiblePortion obtain() {
        return getPool().obtain();
    }

    @Override
    public void recycle() {
        // Drops the open order reference before pooling, so a pooled instance refers to no order
        // until its next fill.
        mOpenOrder = null;
        getPool().recycle(this);
    }
}
