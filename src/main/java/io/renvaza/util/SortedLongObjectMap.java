package io.renvaza.util;

import java.util.Collection;
import java.util.TreeMap;

/**
 * A map from long keys to values, kept in ascending key order.
 */
public class SortedLongObjectMap<V> {
    private final TreeMap<Long, V> mMap = new TreeMap<>();

    /**
     * Returns the previous value of the key, or null.
     */
    public V put(long key, V value) {
        return mMap.put(key, value);
    }

    public V get(long key) {
        return mMap.get(key);
    }

    /**
     * Returns the removed value, or null.
     */
    public V remove(long key) {
        return mMap.remove(key);
    }

    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    public int size() {
        return mMap.size();
    }

    /**
     * Returns the values in ascending key order.
     */
    public Collection<V> values() {
        return mMap.values();
    }
}
