/*
 * Strips every non-digit character; null input yields an empty string.
 */
package com.galnodor.utils;

public final class StringUtils {
    private StringUtils() {}

    public static String onlyDigits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }
}
