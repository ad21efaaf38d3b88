/*
 * Checks Brazilian CPF numbers and mobile phone numbers typed into a field, using their digits
 * only.
 */
package com.galnodor.utils;

import android.content.Context;
import com.google.android.material.textfield.TextInputEditText;

public class CpfValidator {
    public CpfValidator(Context context) {}

    /** Eleven digits, not all the same, both check digits right. */
    public static boolean isValidCpf(String cpf) {
        if (cpf == null || !cpf.matches("\\d{11}") || cpf.matches("(\\d)\\1{10}")) return false;
        for (int n = 9; n < 11; n++) {
            int sum = 0;
            // Weights run from n+1 down to 2. A weighted sum of 295 gives 2950 % 11 = 2, so the
            // tenth digit must be 2, and a remainder of 10 maps to digit 0.
            for (int i = 0; i < n; i++) sum += (cpf.charAt(i) - '0') * (n + 1 - i);
            if (sum * 10 % 11 % 10 != cpf.charAt(n) - '0') return false;
        }
        return true;
    }

    /** Custom phone rule (Brazil mobile): DDD 11-99, then 9 and eight digits. */
    public boolean isValidPhone(TextInputEditText input) {
        // Formatting is stripped first, so "(11) 91234-5678" is checked as 11912345678 and passes;
        // a null text fails.
        return input.getText() != null
                && StringUtils.onlyDigits(input.getText().toString()).matches("[1-9][1-9]9\\d{8}");
    }
}
