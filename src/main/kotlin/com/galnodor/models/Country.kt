/*
 * Holds each country's dialing, mask, currency and region settings, read from a JSON asset into a
 * list.
 */
package com.galnodor.models

import android.content.Context
import org.json.JSONArray

class Country(
    val name: String,
    val dialCode: String,
    val phoneMask: String,
    val documentMask: String,
    val currencySymbol: String,
    val regionCode: String,
    private val customPhoneValidation: Boolean
) {
    fun usesCustomPhoneValidation() = customPhoneValidation
}

/** The countries shipped in assets/countries.json, in file order. */
class CountrySettings(context: Context) {
    /**
     * Parsed once per CountrySettings, on the calling thread. An entry missing any of the seven
     * keys makes org.json throw JSONException, and no list is built.
     */
    val countries: List<Country> = JSONArray(context.assets.open("countries.json").bufferedReader().use { it.readText() })
        .let { a ->
            (0 until a.length()).map { i ->
                a.getJSONObject(i).run {
                    Country(getString("name"), getString("dialCode"), getString("phoneMask"), getString("documentMask"),
                        getString("currencySymbol"), getString("regionCode"), getBoolean("customPhoneValidation"))
                }
            }
        }
}
