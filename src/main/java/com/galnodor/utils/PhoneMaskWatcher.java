/*
 * Reformats a field's text on each edit by pulling out its digits and pouring them into a '#'
 * mask. It replaces the whole text only when the result differs.
 */
package com.galnodor.utils;

import android.text.Editable;
import android.text.TextWatcher;
import java.util.List;

/** Formats the digits typed with a '#' mask: the first mask with room for them, else the last. */
public class PhoneMaskWatcher implements TextWatcher {
    private final List<String> masks;
    /**
     * Set while this watcher rewrites the text, so the edit triggered by that replacement returns
     * early.
     */
    private boolean editing;

    public PhoneMaskWatcher(List<String> masks) {
        this.masks = masks;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        if (editing || masks == null || masks.isEmpty()) return;
        String digits = StringUtils.onlyDigits(s.toString());
        String mask = masks.get(masks.size() - 1);
        for (String m : masks) {
            // With masks "(##) ####-####" and "(##) #####-####", ten digits take the first mask
            // and eleven take the second. Digits beyond the last mask's slots are dropped.
            if (m != null && m.replaceAll("[^#]", "").length() >= digits.length()) {
                mask = m;
                break;
            }
        }
        StringBuilder out = new StringBuilder();
        int d = 0;
        // Stops at the last digit, so "11" gives "(11" without the closing parenthesis, and no
        // digits give an empty text.
        for (int i = 0; mask != null && i < mask.length() && d < digits.length(); i++) {
            out.append(mask.charAt(i) == '#' ? digits.charAt(d++) : mask.charAt(i));
        }
        if (out.toString().equals(s.toString())) return;
        editing = true;
        s.replace(0, s.length(), out);
        editing = false;
    }
}
