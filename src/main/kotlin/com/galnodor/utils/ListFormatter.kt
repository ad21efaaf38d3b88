/*
 * Joins strings into a Portuguese-style list: "a, b e c" for three items, "a e b" for two.
 */
package com.galnodor.utils

object ListFormatter {
    /** "a, b e c"; one item alone; "" when empty. */
    fun join(items: List<String>): String =
        if (items.size < 2) items.firstOrNull() ?: ""
        else items.dropLast(1).joinToString(", ") + " e " + items.last()
}
