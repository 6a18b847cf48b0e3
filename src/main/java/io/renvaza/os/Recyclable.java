package io.renvaza.os;

/**
 * An object that can be handed back to its pool once it is no longer used.
 */
public interface Recyclable {
    void recycle();
}
