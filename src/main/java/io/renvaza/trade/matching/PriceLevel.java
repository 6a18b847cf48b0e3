/*
 * Holds the resting order portions at one price on one side, split into a visible list and a
 * hidden list that share one update id. Each list keeps portions in arrival order in parallel
 * arrays of portions and order ids. Removed slots are left null, and the arrays are compacted or
 * doubled only when an add reaches the end. Each list keeps a running signed quantity through add,
 * remove, increase and decrease, and the level's quantities are the sums of those totals.
 */
package io.renvaza.trade.matching;

import io.renvaza.trading.PriceLevelTree;
import io.renvaza.trading.Product;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class PriceLevel extends PriceLevelTree.PriceLevel {
    /**
     * Slots are filled up to mNextIndex, and mSize counts the occupied ones, so mNextIndex - mSize
     * is the number of holes left by removals.
     */
    public abstract class OrderPortionList<E extends OrderPortion> implements Iterable<E> {
        private int mCapacity = 4;
        private E[] mPortions = (E[]) new OrderPortion[mCapacity];
        private long[] mOrderIds = new long[mCapacity];
        private int mNextIndex = 0;
        private int mSize = 0;
        /**
         * Signed running total of the portions' quantities, kept in step by add, remove(int),
         * increase and decrease rather than recomputed.
         */
        protected long mQuantity = 0;

        final boolean isEmpty() {
            return mSize == 0;
        }

        final int size() {
            return mSize;
        }

        final long quantity() {
            return mQuantity;
        }

        final E last() {
            if (!isEmpty()) {
                // Scans back from the newest slot and skips holes, so it returns the most recently
                // added portion still present.
                for (int i = mNextIndex - 1; i >= 0; --i) {
                    if (mPortions[i] != null) {
                        return mPortions[i];
                    }
                }
            }
            return null;
        }

        private void ensureCapacity() {
            // Work is needed only when the next slot would fall past the end of the array.
            if (mNextIndex >= mCapacity) {
                // No holes: capacity doubles, so 4 full slots become 8 and the next add lands at
                // index 4.
                if (mSize == mCapacity) {
                    mCapacity <<= 1;
                    mPortions = Arrays.copyOf(mPortions, mCapacity);
                    mOrderIds = Arrays.copyOf(mOrderIds, mCapacity);
                } else {
                    // Compact the remaining portions to the front, keeping their order
                    int j = -1;
                    int i = 0;
                    // The first loop skips the leading run of occupied slots and leaves j on its
                    // last index; the second slides each later portion and its id down to j+1. For
                    // example, [A, null, C, D] becomes [A, C, D, null] with mNextIndex 3.
                    for (; i < mCapacity && mPortions[i] != null; ++i) {
                        j = i;
                    }
                    for (; i < mCapacity; ++i) {
                        if (mPortions[i] != null) {
                            mPortions[++j] = mPortions[i];
                            mOrderIds[j] = mOrderIds[i];
                            mPortions[i] = null;
                            mOrderIds[i] = 0;
                        }
                    }
                    // Compaction runs only when mSize < mCapacity, so at least one slot is free
                    // after it.
                    mNextIndex = j + 1;
                }
            }
        }

        final void add(E portion) {
            ensureCapacity();
            // The portion's quantity is added before the portion is stored, so the list total
            // includes it as soon as add returns.
            mQuantity += portion.getQuantity();
            mPortions[mNextIndex] = portion;
            // The id is stored beside the portion so that remove(long) can match without calling
            // into the portion.
            mOrderIds[mNextIndex] = portion.getOrderId();
            ++mNextIndex;
            ++mSize;
        }

        final boolean remove(E portion) {
            // Matches by identity and removes only the first match.
            for (int i = 0; i < mCapacity; ++i) {
                if (mPortions[i] == portion) {
                    remove(i);
                    return true;
                }
            }
            return false;
        }

        final boolean remove(long orderId) {
            boolean removed = false;
            // Removes every slot carrying this id, not just the first.
            for (int i = 0; i < mCapacity; ++i) {
                if (mOrderIds[i] == orderId) {
                    remove(i);
                    removed = true;
                }
            }
            return removed;
        }

        final void remove(int i) {
            // Subtracts the portion's current quantity and recycles it to its pool. The slot
            // becomes a hole and mNextIndex is left unchanged, so later adds still append after
            // it.
            mQuantity -= mPortions[i].getQuantity();
            mPortions[i].recycle();
            mPortions[i] = null;
            mOrderIds[i] = 0;
            --mSize;
        }

        final void increase(long qty) {
            // Signs must match, so a buy list grows only by positive amounts and a sell list only
            // by negative ones.
            OrderExecutor.ensureSameSide(mQuantity, qty);
            mQuantity += qty;
        }

        final void decrease(long qty) {
            // The amount must share the total's sign and not exceed it in size: a total of 12
            // allows decrease(5), which leaves 7.
            OrderExecutor.ensureExecutable(mQuantity, qty);
            mQuantity -= qty;
        }

        @Override
        public Iterator<E> iterator() {
            return new Iterator<E>() {
                int mIndex = -1;
                int mFound = 0;

                @Override
                public boolean hasNext() {
                    // hasNext compares the portions already returned with mSize, so iteration ends
                    // after the last occupied slot without scanning the trailing holes.
                    return mFound < mSize;
                }

                @Override
                public E next() {
                    for (int i = mIndex + 1; i < mCapacity; ++i) {
                        if (mPortions[i] != null) {
                            mIndex = i;
                            ++mFound;
                            return mPortions[i];
                        }
                    }
                    throw new NoSuchElementException();
                }

                @Override
                public void remove() {
                    OrderPortionList.this.remove(mIndex);
                    // A removal shrinks mSize, so mFound drops too and the count still to visit
                    // stays the same: with 3 portions, after one next and a remove, 2 remain
                    // either way.
                    --mFound;
                }
            };
        }

        public Iterator<E> reverseIterator() {
            return new Iterator<E>() {
                // Starts past the top slot and walks downward, so portions come newest first.
                int mIndex = mCapacity;
                int mFound = 0;

                @Override
                public boolean hasNext() {
                    return mFound < mSize;
                }

                @Override
                public E next() {
                    for (int i = mIndex - 1; i >= 0; --i) {
                        if (mPortions[i] != null) {
                            mIndex = i;
                            ++mFound;
                            return mPortions[i];
                        }
                    }
                    throw new NoSuchElementException();
                }

                @Override
                public void remove() {
                    OrderPortionList.this.remove(mIndex);
                    --mFound;
                }
            };
        }
    }

    public class VisibleList extends OrderPortionList<VisiblePortion> {
    }

    public class HiddenList extends OrderPortionList<HiddenPortion> {
    }

    private final VisibleList mVisibleList = new VisibleList();
    private final HiddenList mHiddenList = new HiddenList();

    private final int mSide;

    // Update id of the price level, shared by the visible and hidden lists
    private long mUpdateId;

    final long getUpdateId() {
        return mUpdateId;
    }

    final void setUpdateId(long updateId) {
        mUpdateId = updateId;
    }

    PriceLevel(long price, int side) {
        super(price);
        mSide = side;
    }

    public final boolean isEmpty() {
        // Counts only portions, so a list holding a portion with zero quantity still makes the
        // level non-empty.
        return mVisibleList.isEmpty() && mHiddenList.isEmpty();
    }

    public final int side() {
        return mSide;
    }

    public final long quantity() {
        return mVisibleList.quantity() + mHiddenList.quantity();
    }

    public final long visibleQuantity() {
        return mVisibleList.quantity();
    }

    public final long hiddenQuantity() {
        return mHiddenList.quantity();
    }

    public final VisibleList visibleList() {
        return mVisibleList;
    }

    public final HiddenList hiddenList() {
        return mHiddenList;
    }

    public String toString(Product product) {
        // Shows the price, total count and quantity, then the visible and hidden counts and
        // quantities, formatted by the product.
        return String.format("%s -- [%d:%s] v[%d:%s] h[%d:%s]",
                product.toPrice(price()), (mVisibleList.size() + mHiddenList.size()), product.toQuantity(quantity()),
                mVisibleList.size(), product.toQuantity(visibleQuantity()),
                mHiddenList.size(), product.toQuantity(hiddenQuantity()));
    }

    @Override
    public String toString() {
        // Raw values: price, then the visible and hidden quantities, each followed by its portion
        // count in parentheses.
        return String.format("%d, %d (%d), %d (%d)",
                price(), visibleQuantity(), mVisibleList.size(),
                hiddenQuantity(), mHiddenList.size());
    }
}
