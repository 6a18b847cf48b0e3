package io.renvaza.trading.results;

/**
 * The rest of the incoming order is cancelled for the reason given.
 */
public class MOrderCancelledImmediately extends MOrderCancelled {
}
