/*
 * Formats a price with pt-BR separators, a dot for thousands and a comma for decimals, after the
 * given symbol.
 */
package com.galnodor.utils;

import android.content.Context;
import java.util.Locale;

public final class PriceFormatter {
    private PriceFormatter() {}

    /** "R$ 1.234,50": the currency symbol, a space and the value with two decimals (pt-BR). */
    public static String format(double value, String currency, Context context) {
        return String.format(new Locale("pt", "BR"), "%s %,.2f", currency, value);
    }
}
