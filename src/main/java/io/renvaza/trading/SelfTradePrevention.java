package io.renvaza.trading;

/**
 * Self-trade prevention modes: 0 none, 1 decrease and cancel, 2 cancel the resting order, 3 cancel the incoming order,
 * 4 cancel both, 5 cancel the incoming order when it meets another user's order, 6 the order rests open only.
 */
public final class SelfTradePrevention {
    private SelfTradePrevention() {
    }

    public static boolean validate(long userId, int mode) {
        return mode >= 0 && mode <= 6;
    }
}
