package io.renvaza.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MathUtils {
    private MathUtils() {
    }

    /**
     * Returns a x b at the given scale, rounded with the given mode.
     */
    public static BigDecimal mul(BigDecimal a, BigDecimal b, int scale, RoundingMode roundingMode) {
        return a.multiply(b).setScale(scale, roundingMode);
    }
}
