/*
 * Static helpers for CharSequence values that may be null; the class can't be instantiated.
 */
package com.kakao.adfit.util;

/**
 * Null-safe string checks.
 */
public final class TextUtils {

    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        // Contents are compared through toString(), so a String equals a StringBuilder with the
        // same characters. A single null side gives false.
        return a != null && b != null && a.toString().equals(b.toString());
    }
}
