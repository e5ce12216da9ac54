/*
 * Turns text into a SpannableStringBuilder for the language and Typeface given to setFont. For HIN
 * or MAR it converts Devanagari words, and for GUJ every word, through IndicTransliterator, then
 * puts a CustomTypefaceSpan over each word whose text changed. getCharClass sorts a char by its
 * Unicode block, and fixLegacyText uses it to move Gujarati chars into Devanagari before
 * conversion. applyFontToView walks a view tree and runs formatText on each TextView's text or
 * each EditText's error or hint. setFont must be called before formatText, since language starts
 * null and formatText calls equalsIgnoreCase on it.
 */
package com.miraren.nativeface;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public class FontHelper {

    /**
     * Created by the first getInstance call; later calls return it and ignore their Context.
     */
    public static FontHelper instance = null;

    private Context context;
    private String language;
    private Typeface typeface;

    public FontHelper(Context context) {
        this.context = context;
    }

    public static FontHelper getInstance(Context mContext) {
        if (instance == null) {
            instance = new FontHelper(mContext);
        }
        return instance;
    }

    public static String fixLegacyText(String text) {

        char[] chars = text.toCharArray();
        char[] fixedChars = new char[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // 384 is 0x180, the distance between the two blocks: U+0A85 becomes U+0905.
            if (FontHelper.getCharClass(chars[i]) == 2) {
                // shifts Gujarati characters into the Devanagari block
                fixedChars[i] = (char) (chars[i] - 384);
            } else {
                fixedChars[i] = chars[i];
            }
        }
        return String.valueOf(fixedChars);
    }

    public static int getCharClass(int c) {
        // c >> 7 is the index of the 128-code-point block holding c, so each case matches one
        // block: U+0915 >> 7 = 0x12 = 0x0900 >> 7, giving 1; a char in any unlisted block gives
        // 24.
        switch ((int) (c >> 7)) {
            case (0x0000 >> 7):  // Latin and punctuation blocks
            case (0x0080 >> 7):
            case (0x2000 >> 7):
            case (0x2080 >> 7):
                return 0;
            case (0x0900 >> 7): // Devanagari
                return 1;
            case (0x0980 >> 7): // Bengali
                return 4;
            case (0x0A00 >> 7): // Gurmukhi
                return 3;
            case (0x0A80 >> 7): // Gujarati
                return 2;
            case (0x0B80 >> 7): // Tamil
                return 8;
            case (0x0C00 >> 7): // Telugu
                return 7;
            case (0x0C80 >> 7): // Kannada
                return 6;
            case (0x0D00 >> 7): // Malayalam
                return 9;
        }
        return 24;
    }

    private void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    private String getLanguage() {
        return language;
    }

    private void setLanguage(String language) {
        this.language = language;
    }

    public Typeface getTypeface() {
        return this.typeface;
    }

    public SpannableStringBuilder formatText(String text, String delimiter) {
        SpannableStringBuilder spBuilder;
        String[] strFormatedWords;
        String strProcText = "";
        String[] strWordsArr;

        strProcText = new String(text);
        spBuilder = new SpannableStringBuilder(strProcText);

        // Empty text comes back unchanged and without spans.
        if (text.length() == 0)
            return spBuilder;

        strProcText = text;
        strProcText = strProcText.trim();
        // Each newline gains a space and every run of spaces then becomes one: "a\n  b" ends as
        // "a\n b", which a " " delimiter splits into "a\n" and "b".
        strProcText = strProcText.replace("\n", "\n ").replaceAll(" +", " ");
        strWordsArr = strProcText.split(delimiter);
        strFormatedWords = new String[strWordsArr.length];

        // These two languages take two passes: first, words that do not start with a Devanagari
        // char get their Gujarati chars shifted, and the text is rejoined with single spaces and
        // split again. Each word must be non-empty, since its first char is read.
        if (getLanguage().equalsIgnoreCase("HIN") || getLanguage().equalsIgnoreCase("MAR")) {
            StringBuilder strProcTextBuilder = new StringBuilder();
            for (String s : strWordsArr) {
                String ch = String.valueOf(s.toCharArray()[0]);
                boolean isDeva = (getCharClass(ch.toCharArray()[0]) == 1);

                if (!isDeva) {
                    s = fixLegacyText(s);
                }
                strProcTextBuilder.append(s).append(" ");
            }
            strProcText = strProcTextBuilder.toString().trim();
            strWordsArr = strProcText.split(delimiter);

            StringBuilder builtText = new StringBuilder();
            // Only words starting with a Devanagari char are converted; the others keep their text
            // and get no span.
            for (int i = 0; i < strWordsArr.length; ++i) {
                char ch = strWordsArr[i].toCharArray()[0];
                boolean isDeva = (getCharClass(ch) == 1);

                if (isDeva) {
                    strFormatedWords[i] = IndicTransliterator.getInstance(this.context).convertDevanagari(strWordsArr[i]);
                } else {
                    strFormatedWords[i] = strWordsArr[i];
                }

                builtText.append(strFormatedWords[i]).append(" ");
            }

            strProcText = builtText.toString();
            if (strProcText.length() > 0)
                strProcText = strProcText.trim();

            spBuilder = new SpannableStringBuilder(strProcText);
            // start tracks each word's offset in the rebuilt text, where words are separated by
            // exactly one space: a converted "xyz" followed by "cd" spans 0 to 3, and "cd" starts
            // at 4.
            int start = 0;
            for (int i = 0; i < strFormatedWords.length; ++i) {
                String strChecked = strFormatedWords[i];
                if (!strChecked.equals(strWordsArr[i])) {
                    CustomTypefaceSpan spFont = new CustomTypefaceSpan("", getTypeface());
                    // Text inserted at the span's end takes the custom face; text inserted at its
                    // start does not.
                    spBuilder.setSpan(spFont, start, start + strChecked.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                start += strFormatedWords[i].length() + 1;
            }

        } else if (getLanguage().equalsIgnoreCase("GUJ")) {
            // Every word is converted with no char-class check; the span covers each word whose
            // output differs from its input.
            StringBuilder builtText = new StringBuilder();
            for (int i = 0; i < strWordsArr.length; ++i) {
                strFormatedWords[i] = IndicTransliterator.getInstance(this.context).convertGujarati(strWordsArr[i]);

                builtText.append(strFormatedWords[i]).append(" ");
            }

            strProcText = builtText.toString();
            if (strProcText.length() > 0)
                strProcText = strProcText.trim();

            spBuilder = new SpannableStringBuilder(strProcText);
            int start = 0;
            for (int i = 0; i < strWordsArr.length; ++i) {
                String strChecked = strFormatedWords[i];
                if (!strChecked.equals(strWordsArr[i])) {
                    CustomTypefaceSpan spFont = new CustomTypefaceSpan("", getTypeface());
                    spBuilder.setSpan(spFont, start, start + strChecked.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                start += strFormatedWords[i].length() + 1;
            }
        } else {
            // Other languages get the trimmed, space-collapsed text with no spans.
            spBuilder = SpannableStringBuilder.valueOf(strProcText);
        }

        return spBuilder;
    }

    /**
     * Each recursive call has its own try, so a child that throws is skipped while its siblings
     * are still processed.
     */
    public void applyFontToView(View view) {
        if (view == null)
            return;

        try {
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    applyFontToView(child);
                }
            } else if (view instanceof EditText) {
                // EditText is tested before TextView because it is a subclass; an error takes
                // precedence, and the hint is used only while the field is empty.
                if (((EditText) view).getError() != null) {
                    ((EditText) view).setError(formatText(((EditText) view).getError().toString(), " "));
                } else if (((EditText) view).getText().length() == 0 && ((EditText) view).getHint().length() > 0) {
                    ((EditText) view).setHint(formatText(((EditText) view).getHint().toString(), " "));
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setText(formatText(((TextView) view).getText().toString(), " "));
            }
        } catch (Exception e) {
            //ignore exception
        }
    }

    /**
     * formatText reads both values: language picks the branch and typeface goes into each span.
     */
    public void setFont(String language, Typeface typeface) {
        setLanguage(language);
        setTypeface(typeface);
    }

}
