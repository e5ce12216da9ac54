package com.miraren.kdovp.widget;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Builds a text with coloured parts: TextBuilder.of(text).colored(part, color).build(). Each
 * occurrence of a part in the text gets the colour; a part that does not occur is ignored.
 */
public class TextBuilder {

    private final SpannableString text;

    private TextBuilder(String text) {
        this.text = new SpannableString(text == null ? "" : text);
    }

    public static TextBuilder of(String text) {
        return new TextBuilder(text);
    }

    public TextBuilder colored(String part, int color) {
        if (part == null || part.length() == 0) {
            return this;
        }
        String plain = text.toString();
        int start = plain.indexOf(part);
        while (start >= 0) {
            text.setSpan(new ForegroundColorSpan(color), start, start + part.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = plain.indexOf(part, start + part.length());
        }
        return this;
    }

    public CharSequence build() {
        return text;
    }
}
