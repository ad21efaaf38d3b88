/*
 * Chooses one text from a string-array resource whose entries are "key|text", using the service
 * given at construction.
 */
package messages

import android.content.Context
import androidx.annotation.ArrayRes
import com.galnodor.models.ServiceItem

/** Picks the text of a "key|text" array that fits the service: its vehicle, else its type, else "default". */
class StringResolver(private val context: Context, private val service: ServiceItem?) {
    fun pick(@ArrayRes arrayRes: Int): String {
        // Each entry is split at its first '|'. An entry with no '|' gets the whole string as both
        // key and text, because both substring calls then return the input.
        val items = context.resources.getStringArray(arrayRes).map { it.substringBefore('|') to it.substringAfter('|') }
        // With a null service, both lookups compare against null and never match the non-null
        // keys, so the search falls to "default". For example, with entries "moto|A" and
        // "default|B", a vehicle of "moto" gives "A".
        val hit = items.find { it.first == service?.vehicle } ?: items.find { it.first == service?.type }
            ?: items.find { it.first == "default" }
        // Returns an empty string when neither the vehicle, the type nor "default" is present.
        return hit?.second ?: ""
    }
}
