/*
 * Null-tolerant emptiness checks on strings, with isNotEmpty defined as the exact negation of
 * isEmpty.
 */
package com.netease.nimlib.util;

public class StringUtil {

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
