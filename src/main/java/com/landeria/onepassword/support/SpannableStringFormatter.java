package com.landeria.onepassword.support;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

/**
 * Replaces placeholders such as "%1" in styled text. The spans of the source outside the
 * placeholder and the spans of the inserted value are kept.
 */
public class SpannableStringFormatter {

    /**
     * Every occurrence of placeholder is replaced by value. A source without the placeholder comes
     * back unchanged.
     */
    public static CharSequence replace(CharSequence source, String placeholder, CharSequence value) {
        if (source == null || TextUtils.isEmpty(placeholder)) {
            return source;
        }
        CharSequence replacement = value != null ? value : "";
        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        int start = TextUtils.indexOf(builder, placeholder);
        while (start >= 0) {
            builder.replace(start, start + placeholder.length(), replacement);
            start = TextUtils.indexOf(builder, placeholder, start + replacement.length());
        }
        return builder;
    }
}
