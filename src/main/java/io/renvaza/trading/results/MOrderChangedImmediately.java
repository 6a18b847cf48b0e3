package io.renvaza.trading.results;

/**
 * A field of the incoming order changes.
 */
public class MOrderChangedImmediately extends MOrderChanged {
}
