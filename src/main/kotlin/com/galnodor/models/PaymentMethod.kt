/*
 * Maps a MetodoPagamento id to a label string resource. Two ids share the card-machine label, and
 * a null id falls through to the same label as unmatched ones.
 */
package com.galnodor.models

import com.mova.pax.R

class PaymentMethod {
    companion object {
        /** The name of a MetodoPagamento id; unknown ids read as money. */
        fun nameResOf(id: String?): Int = when (id) {
            "VD5cfPDBvE" -> R.string.core_payment_card
            "f42a780b3c" -> R.string.core_payment_pix
            "Au76Z7CsIT", "QPwr0Un2Qr" -> R.string.core_payment_card_machine
            "qJ6dyVVMcC" -> R.string.core_payment_voucher
            else -> R.string.core_payment_money
        }
    }
}
