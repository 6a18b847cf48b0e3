package io.renvaza.trading;

/**
 * Time in force of a limit order: 0 and 1 rest the unfilled rest, 2 cancels it, 3 rejects the order unless it fills.
 */
public final class TimeInForce {
    private TimeInForce() {
    }

    public static boolean validate(int timeInForce) {
        return timeInForce >= 0 && timeInForce <= 3;
    }
}
