package io.renvaza.trading;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.function.LongFunction;

/**
 * The price levels of one side of a book, best first: the highest bid or the lowest ask.
 */
public class PriceLevelTree<PL extends PriceLevelTree.PriceLevel> {
    public static class PriceLevel {
        private final long mPrice;

        public PriceLevel(long price) {
            mPrice = price;
        }

        public final long price() {
            return mPrice;
        }
    }

    private final int mSide;
    private final LongFunction<PL> mFactory;
    private final TreeMap<Long, PL> mLevels;

    /**
     * @param side 1 for bids, -1 for asks
     * @param factory creates the level of a price
     */
    public PriceLevelTree(int side, LongFunction<PL> factory) {
        mSide = side;
        mFactory = factory;
        mLevels = new TreeMap<>(side > 0 ? Comparator.<Long>reverseOrder() : Comparator.<Long>naturalOrder());
    }

    public final int side() {
        return mSide;
    }

    public final boolean isEmpty() {
        return mLevels.isEmpty();
    }

    public final int depth() {
        return mLevels.size();
    }

    /**
     * Returns the best price, or 0 when there is no level.
     */
    public final long topPrice() {
        return mLevels.isEmpty() ? 0 : mLevels.firstKey();
    }

    public final Iterator<PL> iterator() {
        return mLevels.values().iterator();
    }

    public final Iterator<PL> reverseIterator() {
        return mLevels.descendingMap().values().iterator();
    }

    public final PL getPriceLevel(long price) {
        return mLevels.get(price);
    }

    public final PL getOrCreatePriceLevel(long price) {
        return mLevels.computeIfAbsent(price, mFactory::apply);
    }

    public final PL removePriceLevel(long price) {
        return mLevels.remove(price);
    }
}
