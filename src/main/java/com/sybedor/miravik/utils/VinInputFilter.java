package com.sybedor.miravik.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * VINs are written in capitals: typed letters are upper-cased. Other characters pass unchanged,
 * since the VIN bar also shows prompts and manual entries through the same field.
 */
public class VinInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String typed = source.subSequence(start, end).toString();
        String upper = typed.toUpperCase(java.util.Locale.US);
        return upper.equals(typed) ? null : upper;
    }
}
