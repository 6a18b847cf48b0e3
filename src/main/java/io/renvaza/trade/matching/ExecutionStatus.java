/*
 * Terminal states of an execution context; every value is positive, which is what the mStatus > 0
 * checks test for.
 */
package io.renvaza.trade.matching;

public class ExecutionStatus {
    public static final int DONE = 1;
    public static final int ORDER_REJECTED = 2;
    public static final int ORDER_OPEN = 3;
    public static final int ORDER_FILLED = 4;
    public static final int ORDER_CANCELLED = 5;
    public static final int ORDER_NOT_FOUND = 6;
    public static final int ORDER_TOO_SMALL = 7;
}
