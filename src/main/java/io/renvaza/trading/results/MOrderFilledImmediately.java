package io.renvaza.trading.results;

/**
 * The incoming order trades against a resting one.
 */
public class MOrderFilledImmediately extends MOrderFilled {
}
