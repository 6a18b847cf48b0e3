package io.renvaza.os;

import java.util.ArrayDeque;
import java.util.function.Supplier;

/**
 * A pool of reusable instances. {@link #obtain()} hands back a recycled instance or a new one, {@link #recycle(Object)}
 * keeps an instance while the pool holds fewer than its capacity. The pool is not thread safe.
 */
public class ObjectPool<T> {
    private final Supplier<T> mFactory;
    private final int mCapacity;
    private final ArrayDeque<T> mObjects = new ArrayDeque<>();

    public ObjectPool(Supplier<T> factory, int capacity) {
        mFactory = factory;
        mCapacity = capacity;
    }

    public T obtain() {
        T object = mObjects.pollLast();
        return object != null ? object : mFactory.get();
    }

    public void recycle(T object) {
        if (mObjects.size() < mCapacity) {
            mObjects.addLast(object);
        }
    }
}
