package com.aliyun.odps.studio.component.util;

/**
 * Checks of the arguments a studio object is built from.
 */
public class Prerequisites {

    /**
     * Throws IllegalArgumentException when the value is null, and gives it back otherwise.
     */
    public static <T> T ensureNotNull(T value) {
        // Gives the value back, so a constructor can check and assign in one expression.
        if (value == null) {
            throw new IllegalArgumentException("value must not be null");
        }
        return value;
    }
}
