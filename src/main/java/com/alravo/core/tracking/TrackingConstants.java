/*
 * Three string constants, each set once in the static initializer by ThrowableUtils.convert; an
 * exception there fails class initialization.
 */
package com.alravo.core.tracking;

import org.jetbrains.annotations.NotNull;
import com.alravo.core.utils.ThrowableUtils;

public final class TrackingConstants {
    @NotNull
    public static final String firstValue;
    @NotNull
    public static final String secondValue;
    @NotNull
    public static final String thirdValue;

    static {
        firstValue = ThrowableUtils.convert("");
        secondValue = ThrowableUtils.convert("");
        thirdValue = ThrowableUtils.convert("");
    }
}
