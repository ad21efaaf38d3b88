/*
 * Checks phone numbers with libphonenumber's PhoneNumberUtil, turning a parse failure into false.
 */
package com.galnodor.utils

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

class PhoneValidator {
    companion object {
        /** True when libphonenumber holds [number] (dial code and digits) valid for [region]. */
        fun isValid(number: String, region: String?): Boolean = try {
            val util = PhoneNumberUtil.getInstance()
            // The region is used to read numbers written without a leading "+". A number that
            // parses but has no valid pattern for its country still returns false.
            util.isValidNumber(util.parse(number, region))
        } catch (e: NumberParseException) {
            // Only NumberParseException is caught, so any other exception from the library reaches
            // the caller.
            false
        }
    }
}
