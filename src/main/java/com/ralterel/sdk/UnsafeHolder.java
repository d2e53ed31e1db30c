/*
 * Fetches the Unsafe instance once by reading the private static theUnsafe field reflectively; any
 * failure surfaces as ExceptionInInitializerError on first use of the class.
 */
package com.ralterel.sdk;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public final class UnsafeHolder {
    public static final Unsafe UNSAFE;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private UnsafeHolder() {
    }
}
