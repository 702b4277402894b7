/*
 * Orders two boxed numbers of possibly different types by converting each one to BigDecimal and
 * comparing the results, so a Long and a Double are compared by value, not by type.
 */
package com.selvara.forms.utils;

import java.math.BigDecimal;

public final class NumberUtils {
    private NumberUtils() {
    }

    /**
     * Compares two numbers of any of the types the fields clean to (Integer, Long, Short, Double,
     * BigDecimal), mixed types included, by their exact decimal values.
     *
     * @return exactly -1, 0 or 1
     */
    public static int compare(Number left, Number right) {
        return Integer.signum(toBigDecimal(left).compareTo(toBigDecimal(right)));
    }

    private static BigDecimal toBigDecimal(Number number) {
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        if (number instanceof Double || number instanceof Float) {
            // new BigDecimal(double) keeps the exact binary value, so compare(0.1d, new
            // BigDecimal("0.1")) returns 1: the double is slightly above one tenth.
            return new BigDecimal(number.doubleValue());
        }
        // Integer, Long and Short all fit in a long, so this conversion is exact for them.
        return BigDecimal.valueOf(number.longValue());
    }
}
