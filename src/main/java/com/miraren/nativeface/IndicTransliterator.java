/*
 * Converts Gujarati or Devanagari Unicode text into strings of glyph codes, mostly below U+0100,
 * and passes unmapped chars through. When the word joiner is enabled, it also puts U+2060 after
 * glyph groups. One shared instance built by getInstance fills the lookup tables and reads the
 * word-joiner preference once; both converters then read that state. Each converter buffers the
 * unread input and rewrites the buffer in place, moving the reph and the i vowel sign to where
 * their glyphs print. It then emits one glyph group per pass of a switch on the buffer's first
 * char and drops the chars that group consumed. Every rewrite keeps the buffer exactly as long as
 * the input it covers, which keeps the read position in step.
 */
package com.miraren.nativeface;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;

public class IndicTransliterator {

    /**
     * Shared instance, created lazily by getInstance. It is public, so other code can read or
     * replace it directly. clearInstance sets it back to null, so the next getInstance builds
     * fresh tables and reads the preference again.
     */
    public static IndicTransliterator instance = null;
    /**
     * Only loadWordJoinerSetting assigns this. It stays false until that runs, and also whenever
     * the stored list is empty, names this SDK level, or cannot be read.
     */
    private boolean wordJoinerEnabled = false;

    // Word joiner (U+2060), appended after output glyphs when enabled
    private char wordJoiner;

    // Gujarati character tables
    private char[] gujaratiConsonants;
    /**
     * Dependent vowel signs that the reph marker may be moved past. U+0ABF is among them; U+0AC4
     * is not, although the output switch still maps it.
     */
    private char[] gujaratiVowelSigns;
    /**
     * A cluster whose first consonant is in this list counts as a conjunct only when it appears in
     * gujaratiConjuncts. This holds in both the reph step and the i-sign step; any other first
     * consonant qualifies without a lookup.
     */
    private char[] gujaratiHalfConsonants;
    /**
     * Three-char clusters of consonant, virama, consonant. They are compared with substrings of
     * the buffer through Arrays.asList lookups, and the extended list repeats all of them at its
     * start.
     */
    private String[] gujaratiConjuncts;
    /**
     * The entries of gujaratiConjuncts followed by clusters of ra, virama and a consonant. The
     * i-sign step's three-char case uses membership here to pick Ê over Î.
     */
    private String[] gujaratiExtendedConjuncts;
    /**
     * Clusters that open the i-sign step's five-char case. Two of them start with U+0AA4 or U+0AB6
     * plus virama, the same pairs after which the reph step leaves a ra in place.
     */
    private String[] gujaratiSpecialConjuncts;
    /**
     * Single code units that the reordering steps search for. The virama also decides most
     * multi-char cases in the output switch.
     */
    private char gujaratiVirama;
    private char gujaratiRa;
    private char gujaratiVowelSignI;

    // Devanagari character tables
    private char[] devanagariConsonants;
    /**
     * Same roles as the Gujarati tables above, filled with Devanagari code points by
     * initDevanagariTables.
     */
    private char[] devanagariVowelSigns;
    private char[] devanagariHalfConsonants;
    private String[] devanagariConjuncts;
    private String[] devanagariExtendedConjuncts;
    private String[] devanagariSpecialConjuncts;
    private char devanagariVirama;
    private char devanagariRa;
    private char devanagariVowelSignI;
    /**
     * Only the Devanagari switch reads this. Several consonants followed by it emit a leading æ
     * and consume two chars.
     */
    private char nukta;

    /**
     * Fills every table before anything reads it, so neither converter sees a null table, then
     * reads the word-joiner preference from the given context.
     */
    private IndicTransliterator(Context context) {
        initTables();
        // A failure here never aborts construction, because loadWordJoinerSetting catches every
        // Exception and falls back to disabled.
        loadWordJoinerSetting(context);
    }

    /**
     * The context is used only on the first call, or on the first call after clearInstance. Later
     * calls return the same object without reading the preference again.
     */
    public static IndicTransliterator getInstance(Context context) {
        if (instance == null) {
            instance = new IndicTransliterator(context);
        }
        return instance;
    }

    /**
     * After this, the next getInstance call rebuilds all tables and reloads the word-joiner flag
     * from the context it is given.
     */
    public static void clearInstance() {
        instance = null;
    }

    private void initTables() {
        // 8288 is 0x2060. Both converters append it after a glyph group when wordJoinerEnabled is
        // true.
        wordJoiner = (char) 8288;
        // The two init methods write disjoint fields, so their order does not matter.
        initGujaratiTables();
        initDevanagariTables();
    }

    private void initGujaratiTables() {
        // Consonants a reph may sit on and an i sign may follow. U+0AA9, U+0AB1 and U+0AB4 are
        // absent, so a ra plus virama before one of them stays in place, and an i sign after one
        // of them is not moved.
        gujaratiConsonants = new char[]{
                0xa95, 0xa96, 0xa97, 0xa98, 0xa99,
                0xa9a, 0xa9b, 0xa9c, 0xa9d, 0xa9e,
                0xa9f, 0xaa0, 0xaa1, 0xaa2, 0xaa3,
                0xaa4, 0xaa5, 0xaa6, 0xaa7, 0xaa8,
                0xaaa, 0xaab, 0xaac, 0xaad, 0xaae,
                0xaaf, 0xab0, 0xab2, 0xab3,
                0xab5, 0xab6, 0xab7, 0xab8, 0xab9
        };

        gujaratiVowelSigns = new char[]{
                0xabe, 0xabf, 0xac0, 0xac1, 0xac2, 0xac3,
                0xac5, 0xac7, 0xac8, 0xac9, 0xacb, 0xacc
        };

        gujaratiHalfConsonants = new char[]{
                0xa9b, 0xa9d, 0xa9f, 0xaa0, 0xaa1, 0xaa2, 0xaa6, 0xab9
        };

        gujaratiConjuncts = new String[]{
                "\u0a95\u0acd\u0ab7", "\u0a9c\u0acd\u0a9e", "\u0ab6\u0acd\u0ab0", "\u0aa4\u0acd\u0ab0",
                "\u0ab6\u0acd\u0ab5", "\u0ab6\u0acd\u0a9a", "\u0ab6\u0acd\u0aa8", "\u0aa4\u0acd\u0aa4",
                "\u0aa8\u0acd\u0aa8", "\u0aa6\u0acd\u0aa6", "\u0aa6\u0acd\u0aa7", "\u0aa6\u0acd\u0aae",
                "\u0aa6\u0acd\u0aaf", "\u0aa6\u0acd\u0ab5", "\u0a9f\u0acd\u0a9f", "\u0a9f\u0acd\u0aa0",
                "\u0aa0\u0acd\u0aa0", "\u0aa1\u0acd\u0aa1", "\u0aa1\u0acd\u0aa2", "\u0a95\u0acd\u0ab0",
                "\u0a96\u0acd\u0ab0", "\u0a97\u0acd\u0ab0", "\u0a98\u0acd\u0ab0", "\u0a99\u0acd\u0ab0",
                "\u0a9a\u0acd\u0ab0", "\u0a9b\u0acd\u0ab0", "\u0a9c\u0acd\u0ab0", "\u0a9d\u0acd\u0ab0",
                "\u0a9e\u0acd\u0ab0", "\u0a9f\u0acd\u0ab0", "\u0aa0\u0acd\u0ab0", "\u0aa1\u0acd\u0ab0",
                "\u0aa2\u0acd\u0ab0", "\u0aa3\u0acd\u0ab0", "\u0aa4\u0acd\u0ab0", "\u0aa5\u0acd\u0ab0",
                "\u0aa6\u0acd\u0ab0", "\u0aa7\u0acd\u0ab0", "\u0aa8\u0acd\u0ab0", "\u0aaa\u0acd\u0ab0",
                "\u0aab\u0acd\u0ab0", "\u0aac\u0acd\u0ab0", "\u0aad\u0acd\u0ab0", "\u0aae\u0acd\u0ab0",
                "\u0aaf\u0acd\u0ab0", "\u0ab0\u0acd\u0ab0", "\u0ab2\u0acd\u0ab0", "\u0ab5\u0acd\u0ab0",
                "\u0ab6\u0acd\u0ab0", "\u0ab7\u0acd\u0ab0", "\u0ab8\u0acd\u0ab0", "\u0ab9\u0acd\u0ab0",
                "\u0ab3\u0acd\u0ab0"
        };

        gujaratiExtendedConjuncts = new String[]{
                "\u0a95\u0acd\u0ab7", "\u0a9c\u0acd\u0a9e", "\u0ab6\u0acd\u0ab0", "\u0aa4\u0acd\u0ab0",
                "\u0ab6\u0acd\u0ab5", "\u0ab6\u0acd\u0a9a", "\u0ab6\u0acd\u0aa8", "\u0aa4\u0acd\u0aa4",
                "\u0aa8\u0acd\u0aa8", "\u0aa6\u0acd\u0aa6", "\u0aa6\u0acd\u0aa7", "\u0aa6\u0acd\u0aae",
                "\u0aa6\u0acd\u0aaf", "\u0aa6\u0acd\u0ab5", "\u0a9f\u0acd\u0a9f", "\u0a9f\u0acd\u0aa0",
                "\u0aa0\u0acd\u0aa0", "\u0aa1\u0acd\u0aa1", "\u0aa1\u0acd\u0aa2", "\u0a95\u0acd\u0ab0",
                "\u0a96\u0acd\u0ab0", "\u0a97\u0acd\u0ab0", "\u0a98\u0acd\u0ab0", "\u0a99\u0acd\u0ab0",
                "\u0a9a\u0acd\u0ab0", "\u0a9b\u0acd\u0ab0", "\u0a9c\u0acd\u0ab0", "\u0a9d\u0acd\u0ab0",
                "\u0a9e\u0acd\u0ab0", "\u0a9f\u0acd\u0ab0", "\u0aa0\u0acd\u0ab0", "\u0aa1\u0acd\u0ab0",
                "\u0aa2\u0acd\u0ab0", "\u0aa3\u0acd\u0ab0", "\u0aa4\u0acd\u0ab0", "\u0aa5\u0acd\u0ab0",
                "\u0aa6\u0acd\u0ab0", "\u0aa7\u0acd\u0ab0", "\u0aa8\u0acd\u0ab0", "\u0aaa\u0acd\u0ab0",
                "\u0aab\u0acd\u0ab0", "\u0aac\u0acd\u0ab0", "\u0aad\u0acd\u0ab0", "\u0aae\u0acd\u0ab0",
                "\u0aaf\u0acd\u0ab0", "\u0ab0\u0acd\u0ab0", "\u0ab2\u0acd\u0ab0", "\u0ab5\u0acd\u0ab0",
                "\u0ab6\u0acd\u0ab0", "\u0ab7\u0acd\u0ab0", "\u0ab8\u0acd\u0ab0", "\u0ab9\u0acd\u0ab0",
                "\u0ab3\u0acd\u0ab0", "\u0ab0\u0acd\u0a95", "\u0ab0\u0acd\u0a96", "\u0ab0\u0acd\u0a97",
                "\u0ab0\u0acd\u0a98", "\u0ab0\u0acd\u0a99", "\u0ab0\u0acd\u0a9a", "\u0ab0\u0acd\u0a9b",
                "\u0ab0\u0acd\u0a9c", "\u0ab0\u0acd\u0a9d", "\u0ab0\u0acd\u0a9e", "\u0ab0\u0acd\u0a9f",
                "\u0ab0\u0acd\u0aa0", "\u0ab0\u0acd\u0aa1", "\u0ab0\u0acd\u0aa2", "\u0ab0\u0acd\u0aa3",
                "\u0ab0\u0acd\u0aa4", "\u0ab0\u0acd\u0aa5", "\u0ab0\u0acd\u0aa6", "\u0ab0\u0acd\u0aa7",
                "\u0ab0\u0acd\u0aa8", "\u0ab0\u0acd\u0aaa", "\u0ab0\u0acd\u0aab", "\u0ab0\u0acd\u0aac",
                "\u0ab0\u0acd\u0aad", "\u0ab0\u0acd\u0aae", "\u0ab0\u0acd\u0aaf", "\u0ab0\u0acd\u0ab2",
                "\u0ab0\u0acd\u0ab5", "\u0ab0\u0acd\u0ab6", "\u0ab0\u0acd\u0ab7", "\u0ab0\u0acd\u0ab8",
                "\u0ab0\u0acd\u0ab9", "\u0ab0\u0acd\u0ab3"
        };

        gujaratiSpecialConjuncts = new String[]{
                "\u0a95\u0acd\u0ab7", "\u0a9c\u0acd\u0a9e", "\u0ab6\u0acd\u0ab0", "\u0aa4\u0acd\u0ab0"
        };

        // Assigned as plain numbers; each fits in a char because all are in the Gujarati block.
        gujaratiVirama = 0xacd;
        gujaratiRa = 0xab0;
        gujaratiVowelSignI = 0xabf;
    }

    /**
     * Built in the same order and shape as initGujaratiTables, so convertDevanagari can run the
     * same reordering steps against Devanagari code points.
     */
    private void initDevanagariTables() {
        devanagariConsonants = new char[]{
                0x915, 0x916, 0x917, 0x918, 0x919,
                0x91a, 0x91b, 0x91c, 0x91d, 0x91e,
                0x91f, 0x920, 0x921, 0x922, 0x923,
                0x924, 0x925, 0x926, 0x927, 0x928,
                0x92a, 0x92b, 0x92c, 0x92d, 0x92e,
                0x92f, 0x930, 0x932, 0x933,
                0x935, 0x936, 0x937, 0x938, 0x939
        };

        devanagariVowelSigns = new char[]{
                0x93e, 0x93f, 0x940, 0x941, 0x942, 0x943,
                0x945, 0x947, 0x948, 0x949, 0x94b, 0x94c
        };

        devanagariHalfConsonants = new char[]{
                0x91b, 0x91e, 0x91f, 0x920, 0x921, 0x922, 0x926, 0x939
        };

        devanagariConjuncts = new String[]{
                "\u0915\u094d\u0937", "\u091c\u094d\u091e", "\u0936\u094d\u0930", "\u0924\u094d\u0930",
                "\u0936\u094d\u0935", "\u0936\u094d\u091a", "\u0936\u094d\u0928", "\u0924\u094d\u0924",
                "\u0928\u094d\u0928", "\u0926\u094d\u0926", "\u0926\u094d\u0927", "\u0926\u094d\u092d",
                "\u0926\u094d\u092f", "\u0926\u094d\u0935", "\u091f\u094d\u091f", "\u091f\u094d\u0920",
                "\u0920\u094d\u0920", "\u0921\u094d\u0921", "\u0921\u094d\u0922", "\u0915\u094d\u0930",
                "\u0916\u094d\u0930", "\u0917\u094d\u0930", "\u0918\u094d\u0930", "\u0919\u094d\u0930",
                "\u091a\u094d\u0930", "\u091b\u094d\u0930", "\u091c\u094d\u0930", "\u091d\u094d\u0930",
                "\u091e\u094d\u0930", "\u091f\u094d\u0930", "\u0920\u094d\u0930", "\u0921\u094d\u0930",
                "\u0922\u094d\u0930", "\u0923\u094d\u0930", "\u0924\u094d\u0930", "\u0925\u094d\u0930",
                "\u0926\u094d\u0930", "\u0927\u094d\u0930", "\u0928\u094d\u0930", "\u092a\u094d\u0930",
                "\u092b\u094d\u0930", "\u092c\u094d\u0930", "\u092d\u094d\u0930", "\u092e\u094d\u0930",
                "\u092f\u094d\u0930", "\u0930\u094d\u0930", "\u0932\u094d\u0930", "\u0935\u094d\u0930",
                "\u0936\u094d\u0930", "\u0937\u094d\u0930", "\u0938\u094d\u0930", "\u0939\u094d\u0930",
                "\u0933\u094d\u0930"
        };

        devanagariExtendedConjuncts = new String[]{
                "\u0915\u094d\u0937", "\u091c\u094d\u091e", "\u0936\u094d\u0930", "\u0924\u094d\u0930",
                "\u0936\u094d\u0935", "\u0936\u094d\u091a", "\u0936\u094d\u0928", "\u0924\u094d\u0924",
                "\u0928\u094d\u0928", "\u0926\u094d\u0926", "\u0926\u094d\u0927", "\u0926\u094d\u092d",
                "\u0926\u094d\u092f", "\u0926\u094d\u0935", "\u091f\u094d\u091f", "\u091f\u094d\u0920",
                "\u0920\u094d\u0920", "\u0921\u094d\u0921", "\u0921\u094d\u0922", "\u0915\u094d\u0930",
                "\u0916\u094d\u0930", "\u0917\u094d\u0930", "\u0918\u094d\u0930", "\u0919\u094d\u0930",
                "\u091a\u094d\u0930", "\u091b\u094d\u0930", "\u091c\u094d\u0930", "\u091d\u094d\u0930",
                "\u091e\u094d\u0930", "\u091f\u094d\u0930", "\u0920\u094d\u0930", "\u0921\u094d\u0930",
                "\u0922\u094d\u0930", "\u0923\u094d\u0930", "\u0924\u094d\u0930", "\u0925\u094d\u0930",
                "\u0926\u094d\u0930", "\u0927\u094d\u0930", "\u0928\u094d\u0930", "\u092a\u094d\u0930",
                "\u092b\u094d\u0930", "\u092c\u094d\u0930", "\u092d\u094d\u0930", "\u092e\u094d\u0930",
                "\u092f\u094d\u0930", "\u0930\u094d\u0930", "\u0932\u094d\u0930", "\u0935\u094d\u0930",
                "\u0936\u094d\u0930", "\u0937\u094d\u0930", "\u0938\u094d\u0930", "\u0939\u094d\u0930",
                "\u0933\u094d\u0930", "\u0930\u094d\u0915", "\u0930\u094d\u0916", "\u0930\u094d\u0917",
                "\u0930\u094d\u0918", "\u0930\u094d\u0919", "\u0930\u094d\u091a", "\u0930\u094d\u091b",
                "\u0930\u094d\u091c", "\u0930\u094d\u091d", "\u0930\u094d\u091e", "\u0930\u094d\u091f",
                "\u0930\u094d\u0920", "\u0930\u094d\u0921", "\u0930\u094d\u0922", "\u0930\u094d\u0923",
                "\u0930\u094d\u0924", "\u0930\u094d\u0925", "\u0930\u094d\u0926", "\u0930\u094d\u0927",
                "\u0930\u094d\u0928", "\u0930\u094d\u092a", "\u0930\u094d\u092b", "\u0930\u094d\u092c",
                "\u0930\u094d\u092d", "\u0930\u094d\u092e", "\u0930\u094d\u092f", "\u0930\u094d\u0932",
                "\u0930\u094d\u0935", "\u0930\u094d\u0936", "\u0930\u094d\u0937", "\u0930\u094d\u0938",
                "\u0930\u094d\u0939", "\u0930\u094d\u0933"
        };

        devanagariSpecialConjuncts = new String[]{
                "\u0915\u094d\u0937", "\u091c\u094d\u091e", "\u0936\u094d\u0930", "\u0924\u094d\u0930"
        };

        devanagariVirama = 0x94d;
        devanagariRa = 0x930;
        devanagariVowelSignI = 0x93f;
        // U+093C. Only the Devanagari switch compares against it, in cases such as U+0915, U+0921
        // and U+092F.
        nukta = 0x93c;
    }

    /**
     * Maps Gujarati Unicode text to single-byte glyph codes
     */
    public String convertGujarati(String text) {
        // result grows by string concatenation. word is the buffer of input not yet emitted,
        // possibly reordered.
        String result = "";
        String word = "";
        // Input index of word's first char. Because rewrites never change word's length, start +
        // word.length() is always the index of the next unread input char.
        int start = 0;

        // Each pass emits one glyph group for the head of word and consumes between 1 and 4 of its
        // chars. Empty text skips the loop and returns an empty string.
        while (start < text.length()) {
            // Reset on every pass, so the ra search restarts from the front of a buffer that may
            // already hold rewritten text.
            int raIndex = -1;

            // Buffer the remaining input, reordering reph and the i vowel sign
            while (text.length() > start + word.length()) {
                // On the first pass this keeps appending until all of text is buffered. The three
                // rewrite steps below rerun after each appended char, so a cluster is reordered as
                // soon as its last char arrives.
                word += text.charAt(start + word.length());
                // 8204 and 8205 are U+200C and U+200D. Either one stops buffering for this pass
                // and stays in word, where the switch default copies it through. The next pass
                // resumes buffering after it, so until then the rewrite steps see nothing beyond
                // it.
                if (word.charAt(word.length() - 1) == 8204 || word.charAt(word.length() - 1) == 8205) {
                    break;
                }

                // raIndex first takes the first ra in word. Later it advances to the next ra after
                // it, if there is one, and never moves back, so each ra is examined in turn as
                // more chars arrive.
                if (raIndex == -1) {
                    raIndex = word.indexOf(gujaratiRa);
                } else if (word.length() >= raIndex + 1 && word.indexOf(gujaratiRa, raIndex + 1) != -1) {
                    raIndex = word.indexOf(gujaratiRa, raIndex + 1);
                }

                // Reph condition: ra, then virama, then a listed consonant. Example: with raIndex
                // 0, U+0AB0 U+0ACD U+0A95 becomes U+0A95 Ç Ç. Three chars go in and three come
                // out, and the marker pair now follows the consonant.
                if (raIndex != -1 && word.length() > raIndex + 2 &&
                        word.charAt(raIndex + 1) == gujaratiVirama &&
                        new String(gujaratiConsonants).indexOf(word.charAt(raIndex + 2)) != -1) {

                    // The ra is left alone when U+0AA4 plus virama or U+0AB6 plus virama precedes
                    // it. That keeps it inside clusters which cases U+0AA4 and U+0AB6 map whole.
                    // raIndex < 2 is tested first so that substring never starts below 0.
                    if (raIndex < 2 || (!word.substring(raIndex - 2, raIndex).equals(String.valueOf('\u0aa4') + gujaratiVirama) &&
                            !word.substring(raIndex - 2, raIndex).equals(String.valueOf('\u0ab6') + gujaratiVirama))) {
                        // raIndex keeps its value and now points at the moved consonant, so the
                        // next ra search starts after that consonant.
                        word = word.substring(0, raIndex) + word.charAt(raIndex + 2) + "\u00c7\u00c7" +
                                (word.length() > raIndex + 3 ? word.substring(raIndex + 3) : "");
                    }
                }

                // 199 is U+00C7, the reph marker. Only the first pair in word is examined, and it
                // moves at most one step for each appended char.
                int cedillaIndex = word.indexOf(199);
                // Moves the pair past a following virama and consonant, so the reph ends up after
                // the whole conjunct. This applies when the char before the pair, plus that virama
                // and consonant, is a listed conjunct, or when that char is not a half-form
                // consonant. Example: with cedillaIndex 1, U+0A95 Ç Ç U+0ACD U+0AB7 becomes U+0A95
                // U+0ACD U+0AB7 Ç Ç.
                if (cedillaIndex > 0 && word.length() > cedillaIndex + 3 &&
                        word.charAt(cedillaIndex + 2) == gujaratiVirama &&
                        new String(gujaratiConsonants).indexOf(word.charAt(cedillaIndex + 3)) != -1 &&
                        (Arrays.asList(gujaratiConjuncts).indexOf(
                                String.valueOf(word.charAt(cedillaIndex - 1)) +
                                        String.valueOf(word.charAt(cedillaIndex + 2)) +
                                        String.valueOf(word.charAt(cedillaIndex + 3))) != -1 ||
                                new String(gujaratiHalfConsonants).indexOf(word.charAt(cedillaIndex - 1)) == -1)) {
                    // Four chars in, four out: the prefix, then the virama, the consonant and the
                    // marker pair.
                    word = word.substring(0, cedillaIndex) + word.charAt(cedillaIndex + 2) +
                            word.charAt(cedillaIndex + 3) + "\u00c7\u00c7" +
                            (word.length() > cedillaIndex + 4 ? word.substring(cedillaIndex + 4) : "");
                } else if (cedillaIndex != -1 && word.length() > cedillaIndex + 2 &&
                        new String(gujaratiVowelSigns).indexOf(word.charAt(cedillaIndex + 2)) != -1) {
                    // A vowel sign right after the pair is moved in front of it, so the vowel
                    // glyph is emitted before the reph glyph. Three chars in, three out. Example:
                    // U+0A95 Ç Ç U+0ABE becomes U+0A95 U+0ABE Ç Ç.
                    word = word.substring(0, cedillaIndex) + word.charAt(cedillaIndex + 2) + "\u00c7\u00c7" +
                            (word.length() > cedillaIndex + 3 ? word.substring(cedillaIndex + 3) : "");
                }

                // viramaIndex holds the position of the first gujaratiVowelSignI. Each branch
                // below removes that sign and inserts one marker before the cluster it follows, so
                // the length is kept and the glyph that prints on the left is emitted first.
                int viramaIndex = word.indexOf(gujaratiVowelSignI);
                // Only an i sign directly after a listed consonant is moved. Any other i sign
                // stays put, and the switch maps it on its own.
                if (viramaIndex != -1 && viramaIndex > 0 &&
                        new String(gujaratiConsonants).indexOf(word.charAt(viramaIndex - 1)) != -1) {

                    // Five-char case, with consonant, virama, consonant, virama, consonant. It
                    // applies when the last three form a listed conjunct with a virama before them
                    // and a first consonant that is not half-form. It also applies when the first
                    // three form a special conjunct. viramaIndex > 4 keeps substring(viramaIndex -
                    // 5, …) in range.
                    if (viramaIndex > 4 &&
                            ((Arrays.asList(gujaratiConjuncts).contains(word.substring(viramaIndex - 3, viramaIndex)) &&
                                    word.charAt(viramaIndex - 4) == gujaratiVirama &&
                                    new String(gujaratiHalfConsonants).indexOf(word.charAt(viramaIndex - 5)) == -1) ||
                                    (word.charAt(viramaIndex - 2) == gujaratiVirama &&
                                            Arrays.asList(gujaratiSpecialConjuncts).contains(word.substring(viramaIndex - 5, viramaIndex - 2))))) {
                        // Example: U+0A95 U+0ACD U+0AB7 U+0ACD U+0AB0 U+0ABF, with viramaIndex 5,
                        // becomes Î followed by the five cluster chars. In Gujarati this case
                        // always inserts Î.
                        word = word.substring(0, viramaIndex - 5) + "\u00ce" + word.substring(viramaIndex - 5, viramaIndex) +
                                (word.length() > viramaIndex + 1 ? word.substring(viramaIndex + 1) : "");
                    } else if (viramaIndex > 2 && word.charAt(viramaIndex - 2) == gujaratiVirama &&
                            (Arrays.asList(gujaratiConjuncts).contains(word.substring(viramaIndex - 3, viramaIndex)) ||
                                    new String(gujaratiHalfConsonants).indexOf(word.charAt(viramaIndex - 3)) == -1)) {
                        // Three-char case: Ê when the cluster is in gujaratiExtendedConjuncts,
                        // otherwise Î. Every listed conjunct is also extended, so Î comes only
                        // from an unlisted cluster whose first consonant is not half-form.
                        // Example: U+0A95 U+0ACD U+0AA4 U+0ABF becomes Î U+0A95 U+0ACD U+0AA4.
                        word = word.substring(0, viramaIndex - 3) +
                                (Arrays.asList(gujaratiExtendedConjuncts).contains(word.substring(viramaIndex - 3, viramaIndex)) ? "\u00ca" : "\u00ce") +
                                word.substring(viramaIndex - 3, viramaIndex) +
                                (word.length() > viramaIndex + 1 ? word.substring(viramaIndex + 1) : "");
                    } else {
                        // Used for a lone consonant and for clusters that fail both tests above.
                        // Example: U+0A95 U+0ABF becomes Ê U+0A95, emitted as Ê then H. With a
                        // half-form first consonant, U+0A9B U+0ACD U+0A95 U+0ABF becomes U+0A9B
                        // U+0ACD Ê U+0A95, so the marker sits before the last consonant only.
                        word = word.substring(0, viramaIndex - 1) + "\u00ca" + word.substring(viramaIndex - 1, viramaIndex) +
                                (word.length() > viramaIndex + 1 ? word.substring(viramaIndex + 1) : "");
                    }
                }
            }

            // word is never empty here. start < text.length() holds, and the inner loop appends at
            // least one char whenever the buffer is empty.
            char firstChar = word.charAt(0);
            // Every case sets this to at least 1, which guarantees the outer loop advances.
            int consumed;

            // Each case checks word's length before reading ahead, emits one glyph group and sets
            // consumed. Most consonants try consonant, virama, ra first (3 chars), then consonant
            // and virama for the half form (2 chars), then the bare consonant (1 char), which is
            // usually the half form plus É.
            switch (firstChar) {
                // The reph marker pair is emitted as a single Ç that consumes both markers, or as
                // È consuming three chars when U+0A82 follows. Example: Ç Ç U+0A82 gives È.
                case 0xc7:
                    if (word.length() > 2 && word.charAt(2) == 0xa82) {
                        result += "\u00c8";
                        consumed = 3;
                    } else {
                        result += "\u00c7";
                        consumed = 2;
                    }
                    break;
                // On their own, U+0A81 and U+0A82 map to Æ and Å. After U+0A87 to U+0A8A, after
                // U+0AC0 or after the reph pair, U+0A82 is folded into those cases instead.
                case 0xa81:
                    result += "\u00c6";
                    consumed = 1;
                    break;
                case 0xa82:
                    result += "\u00c5";
                    consumed = 1;
                    break;
                // Signs with a single glyph. Nothing after them is inspected, so consumed is 1.
                case 0xa83:
                    result += ":";
                    consumed = 1;
                    break;
                case 0xa85:
                    result += "+";
                    consumed = 1;
                    break;
                // Several independent vowels are + followed by the exact output of a vowel-sign
                // case below. For example, U+0A86 gives + then É, the É that U+0ABE gives, and
                // U+0A93 gives + then Éà, as U+0ACB does.
                case 0xa86:
                    result += "+\u00c9";
                    consumed = 1;
                    break;
                // U+0A87 to U+0A8A each have a combined glyph when U+0A82 follows, consuming two
                // chars; otherwise they emit one glyph.
                case 0xa87:
                    if (word.length() > 1 && word.charAt(1) == 0xa82) {
                        result += "=";
                        consumed = 2;
                    } else {
                        result += "<";
                        consumed = 1;
                    }
                    break;
                case 0xa88:
                    if (word.length() > 1 && word.charAt(1) == 0xa82) {
                        result += "@";
                        consumed = 2;
                    } else {
                        result += ">";
                        consumed = 1;
                    }
                    break;
                case 0xa89:
                    if (word.length() > 1 && word.charAt(1) == 0xa82) {
                        result += "B";
                        consumed = 2;
                    } else {
                        result += "A";
                        consumed = 1;
                    }
                    break;
                case 0xa8a:
                    if (word.length() > 1 && word.charAt(1) == 0xa82) {
                        result += "D";
                        consumed = 2;
                    } else {
                        result += "C";
                        consumed = 1;
                    }
                    break;
                // U+0A8B and U+0AE0 both map to F.
                case 0xa8b:
                    result += "F";
                    consumed = 1;
                    break;
                case 0xa8d:
                    result += "+\u00e8";
                    consumed = 1;
                    break;
                case 0xa8f:
                    result += "+\u00e0";
                    consumed = 1;
                    break;
                case 0xa90:
                    result += "+\u00e4";
                    consumed = 1;
                    break;
                case 0xa91:
                    result += "+\u00c9\u00e8";
                    consumed = 1;
                    break;
                case 0xa93:
                    result += "+\u00c9\u00e0";
                    consumed = 1;
                    break;
                case 0xa94:
                    result += "+\u00c9\u00e4";
                    consumed = 1;
                    break;
                // U+0A95 has three conjunct branches. With ra it gives J; doubled it gives I; with
                // U+0AB7 it gives K, taking a following virama too (4 chars) or adding É
                // otherwise. Its half form is G and its bare form is H, with no É suffix.
                case 0xa95:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama &&
                            (word.charAt(2) == 0xab7 || word.charAt(2) == 0xa95 || word.charAt(2) == 0xab0)) {
                        consumed = 3;
                        if (word.charAt(2) == 0xab0) {
                            result += "J";
                        } else if (word.charAt(2) == 0xa95) {
                            result += "I";
                        } else if (word.length() > 3 && word.charAt(3) == gujaratiVirama) {
                            result += "K";
                            consumed = 4;
                        } else {
                            result += "K\u00c9";
                        }
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "G";
                        consumed = 2;
                    } else {
                        result += "H";
                        consumed = 1;
                    }
                    break;
                // Typical layout: U+0A96 U+0ACD U+0AB0 gives MÉ (3 chars), U+0A96 U+0ACD gives L
                // (2), and U+0A96 alone gives LÉ (1).
                case 0xa96:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "M\u00c9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "L";
                        consumed = 2;
                    } else {
                        result += "L\u00c9";
                        consumed = 1;
                    }
                    break;
                case 0xa97:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "O\u00c9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "N";
                        consumed = 2;
                    } else {
                        result += "N\u00c9";
                        consumed = 1;
                    }
                    break;
                case 0xa98:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "Q\u00c9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "P";
                        consumed = 2;
                    } else {
                        result += "P\u00c9";
                        consumed = 1;
                    }
                    break;
                // U+0A99 has no conjunct or half-form branch. A following virama is emitted on a
                // later pass by case U+0ACD.
                case 0xa99:
                    result += "R";
                    consumed = 1;
                    break;
                case 0xa9a:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "T\u00c9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "S";
                        consumed = 2;
                    } else {
                        result += "S\u00c9";
                        consumed = 1;
                    }
                    break;
                // With ra it gives UÄ. There is no half-form branch, so a virama after U+0A9B is
                // left for the next pass, where case U+0ACD emits it as Ã.
                case 0xa9b:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "U\u00c4";
                        consumed = 3;
                    } else {
                        result += "U";
                        consumed = 1;
                    }
                    break;
                // U+0A9C folds the vowel signs U+0ABE and U+0AC0 into the single glyphs X and Y.
                // With U+0A9E it forms [, which takes a trailing virama as a fourth char, or [
                // plus É without one.
                case 0xa9c:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama &&
                            (word.charAt(2) == 0xab0 || word.charAt(2) == 0xa9e)) {
                        consumed = 3;
                        if (word.charAt(2) == 0xab0) {
                            result += "Z";
                        } else if (word.length() > 3 && word.charAt(3) == gujaratiVirama) {
                            result += "[";
                            consumed = 4;
                        } else {
                            result += "[\u00c9";
                        }
                    } else if (word.length() > 1 && (word.charAt(1) == 0xabe || word.charAt(1) == 0xac0 || word.charAt(1) == gujaratiVirama)) {
                        if (word.charAt(1) == 0xabe) {
                            result += "X";
                        } else if (word.charAt(1) == 0xac0) {
                            result += "Y";
                        } else {
                            result += "V";
                        }
                        consumed = 2;
                    } else {
                        result += "W";
                        consumed = 1;
                    }
                    break;
                // Only the ra conjunct (^) is special. The bare letter is ], and a following
                // virama is handled separately.
                case 0xa9d:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "^";
                        consumed = 3;
                    } else {
                        result += "]";
                        consumed = 1;
                    }
                    break;
                // With ra it emits _ then ù, the same ù that case U+0AB0 gives for a bare ra.
                case 0xa9e:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "_\u00f9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "_";
                        consumed = 2;
                    } else {
                        result += "_\u00c9";
                        consumed = 1;
                    }
                    break;
                // With ra it appends Ä, as U+0A9B, U+0AA0, U+0AA1 and U+0AA2 also do. Doubled it
                // gives a, with U+0AA0 it gives b, and otherwise ÷ alone.
                case 0xa9f:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama &&
                            (word.charAt(2) == 0xab0 || word.charAt(2) == 0xa9f || word.charAt(2) == 0xaa0)) {
                        if (word.charAt(2) == 0xab0) {
                            result += "\u00f7\u00c4";
                        } else if (word.charAt(2) == 0xa9f) {
                            result += "a";
                        } else {
                            result += "b";
                        }
                        consumed = 3;
                    } else {
                        result += "\u00f7";
                        consumed = 1;
                    }
                    break;
                case 0xaa0:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && (word.charAt(2) == 0xab0 || word.charAt(2) == 0xaa0)) {
                        if (word.charAt(2) == 0xab0) {
                            result += "c\u00c4";
                        } else {
                            result += "d";
                        }
                        consumed = 3;
                    } else {
                        result += "c";
                        consumed = 1;
                    }
                    break;
                // Ra gives eÄ, doubling gives f and U+0AA2 gives g. All three consume three chars,
                // and any other char after a virama leaves the virama for case U+0ACD.
                case 0xaa1:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama &&
                            (word.charAt(2) == 0xab0 || word.charAt(2) == 0xaa1 || word.charAt(2) == 0xaa2)) {
                        if (word.charAt(2) == 0xab0) {
                            result += "e\u00c4";
                        } else if (word.charAt(2) == 0xaa1) {
                            result += "f";
                        } else {
                            result += "g";
                        }
                        consumed = 3;
                    } else {
                        result += "e";
                        consumed = 1;
                    }
                    break;
                case 0xaa2:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "h\u00c4";
                        consumed = 3;
                    } else {
                        result += "h";
                        consumed = 1;
                    }
                    break;
                // Ra gives iù; the half form is i and the bare letter is iÉ.
                case 0xaa3:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "i\u00f9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "i";
                        consumed = 2;
                    } else {
                        result += "i\u00c9";
                        consumed = 1;
                    }
                    break;
                // With ra, a fourth char that is a virama is also taken and m is emitted without
                // É. Doubled, U+0AA4 gives nÉ.
                case 0xaa4:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama &&
                            (word.charAt(2) == 0xab0 || word.charAt(2) == 0xaa4)) {
                        if (word.charAt(2) == 0xab0) {
                            if (word.length() > 3 && word.charAt(3) == gujaratiVirama) {
                                result += "m";
                            } else {
                                result += "m\u00c9";
                            }
                        } else {
                            result += "n\u00c9";
                        }
                        // Repeats the branch tests: ra with a trailing virama is 4, ra alone is 3,
                        // and doubled U+0AA4 is 3.
                        consumed = word.charAt(2) == 0xab0 ? (word.length() > 3 && word.charAt(3) == gujaratiVirama ? 4 : 3) : 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "l";
                        consumed = 2;
                    } else {
                        result += "l\u00c9";
                        consumed = 1;
                    }
                    break;
                // The ra conjunct uses a different base glyph (pÉ) from the half form o and the
                // bare oÉ.
                case 0xaa5:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "p\u00c9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "o";
                        consumed = 2;
                    } else {
                        result += "o\u00c9";
                        consumed = 1;
                    }
                    break;
                // U+0AA6 tries six second consonants after a virama. Any other one gives q and
                // consumes only U+0AA6, leaving the virama for case U+0ACD on the next pass.
                // Example: U+0AA6 U+0ACD U+0AA7 gives u and consumes three chars.
                case 0xaa6:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama) {
                        consumed = 3;
                        if (word.charAt(2) == 0xaa6) {
                            result += "t";
                        } else if (word.charAt(2) == 0xaa7) {
                            result += "u";
                        } else if (word.charAt(2) == 0xaae) {
                            result += "s";
                        } else if (word.charAt(2) == 0xaaf) {
                            result += "v";
                        } else if (word.charAt(2) == 0xab5) {
                            result += "w";
                        } else if (word.charAt(2) == 0xab0) {
                            result += "r";
                        } else {
                            result += "q";
                            consumed = 1;
                        }
                    } else {
                        result += "q";
                        consumed = 1;
                    }
                    break;
                case 0xaa7:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "z\u00c9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "y";
                        consumed = 2;
                    } else {
                        result += "y\u00c9";
                        consumed = 1;
                    }
                    break;
                // Ra gives |É and doubling gives }É, three chars each. The half form is { and the
                // bare letter is {É.
                case 0xaa8:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama &&
                            (word.charAt(2) == 0xab0 || word.charAt(2) == 0xaa8)) {
                        if (word.charAt(2) == 0xab0) {
                            result += "|\u00c9";
                        } else {
                            result += "}\u00c9";
                        }
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "{";
                        consumed = 2;
                    } else {
                        result += "{\u00c9";
                        consumed = 1;
                    }
                    break;
                // Ra gives ¡É, the half form is ~ and the bare letter is ~É.
                case 0xaaa:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "\u00a1\u00c9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "~";
                        consumed = 2;
                    } else {
                        result += "~\u00c9";
                        consumed = 1;
                    }
                    break;
                // Three distinct glyphs, none with an É suffix: ¤ with ra, ¢ as half form, £ bare.
                case 0xaab:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "\u00a4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "\u00a2";
                        consumed = 2;
                    } else {
                        result += "\u00a3";
                        consumed = 1;
                    }
                    break;
                // Ra gives úÉ; the half form ¥ is also the base of the bare form ¥É.
                case 0xaac:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "\u00fa\u00c9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "\u00a5";
                        consumed = 2;
                    } else {
                        result += "\u00a5\u00c9";
                        consumed = 1;
                    }
                    break;
                case 0xaad:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "\u00a8\u00c9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "\u00a7";
                        consumed = 2;
                    } else {
                        result += "\u00a7\u00c9";
                        consumed = 1;
                    }
                    break;
                // Ra gives ªÉ, the half form is © and the bare letter is ©É.
                case 0xaae:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "\u00aa\u00c9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "\u00a9";
                        consumed = 2;
                    } else {
                        result += "\u00a9\u00c9";
                        consumed = 1;
                    }
                    break;
                case 0xaaf:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "\u00ab\u00f9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "\u00ab";
                        consumed = 2;
                    } else {
                        result += "\u00ab\u00c9";
                        consumed = 1;
                    }
                    break;
                // A ra still here is one the reph step left in place. Followed by U+0AC2 it gives
                // °, otherwise ù.
                case 0xab0:
                    if (word.length() > 1 && word.charAt(1) == 0xac2) {
                        result += "\u00b0";
                        consumed = 2;
                    } else {
                        result += "\u00f9";
                        consumed = 1;
                    }
                    break;
                // Ra gives ±ù, the half form is ± and the bare letter is ±É.
                case 0xab2:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "\u00b1\u00f9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "\u00b1";
                        consumed = 2;
                    } else {
                        result += "\u00b1\u00c9";
                        consumed = 1;
                    }
                    break;
                // The bare letter is ³, a different glyph from the half form ².
                case 0xab3:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "\u00b2\u00f9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "\u00b2";
                        consumed = 2;
                    } else {
                        result += "\u00b3";
                        consumed = 1;
                    }
                    break;
                // Ra gives µÉ, the half form is ´ and the bare letter is ´É.
                case 0xab5:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "\u00b5\u00c9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "\u00b4";
                        consumed = 2;
                    } else {
                        result += "\u00b4\u00c9";
                        consumed = 1;
                    }
                    break;
                // With ra, a trailing virama is taken too (¸, four chars), otherwise ¸É. With
                // U+0A9A, U+0AA8 or U+0AB5 it gives ýÉ, üÉ or ¹É.
                case 0xab6:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama &&
                            (word.charAt(2) == 0xab0 || word.charAt(2) == 0xa9a ||
                                    word.charAt(2) == 0xaa8 || word.charAt(2) == 0xab5)) {
                        consumed = 3;
                        if (word.charAt(2) == 0xab0) {
                            if (word.length() > 3 && word.charAt(3) == gujaratiVirama) {
                                result += "\u00b8";
                                consumed = 4;
                            } else {
                                result += "\u00b8\u00c9";
                            }
                        } else if (word.charAt(2) == 0xa9a) {
                            result += "\u00fd\u00c9";
                        } else if (word.charAt(2) == 0xaa8) {
                            result += "\u00fc\u00c9";
                        } else {
                            result += "\u00b9\u00c9";
                        }
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "\u00b6";
                        consumed = 2;
                    } else {
                        result += "\u00b6\u00c9";
                        consumed = 1;
                    }
                    break;
                // Ra gives ºù, the half form is º and the bare letter is ºÉ.
                case 0xab7:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "\u00ba\u00f9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "\u00ba";
                        consumed = 2;
                    } else {
                        result += "\u00ba\u00c9";
                        consumed = 1;
                    }
                    break;
                // Ra gives ¼É, the half form is » and the bare letter is »É.
                case 0xab8:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama && word.charAt(2) == 0xab0) {
                        result += "\u00bc\u00c9";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == gujaratiVirama) {
                        result += "\u00bb";
                        consumed = 2;
                    } else {
                        result += "\u00bb\u00c9";
                        consumed = 1;
                    }
                    break;
                // With ra, U+0AAE or U+0AAF it gives one glyph for all three chars. With U+0AA3,
                // U+0AA8, U+0AB2 or U+0AB5 it gives ½ and consumes only U+0AB9 plus virama, so the
                // second consonant starts the next pass.
                case 0xab9:
                    if (word.length() > 2 && word.charAt(1) == gujaratiVirama &&
                            (word.charAt(2) == 0xab0 || word.charAt(2) == 0xaae || word.charAt(2) == 0xaaf)) {
                        if (word.charAt(2) == 0xab0) {
                            result += "\u00bf";
                        } else if (word.charAt(2) == 0xaae) {
                            result += "\u00c1";
                        } else {
                            result += "\u00c2";
                        }
                        consumed = 3;
                    } else if (word.length() > 2 && word.charAt(1) == gujaratiVirama &&
                            (word.charAt(2) == 0xaa3 || word.charAt(2) == 0xaa8 ||
                                    word.charAt(2) == 0xab2 || word.charAt(2) == 0xab5)) {
                        result += "\u00bd";
                        consumed = 2;
                    } else {
                        result += "\u00be";
                        consumed = 1;
                    }
                    break;
                case 0xabd:
                    result += "%";
                    consumed = 1;
                    break;
                // Vowel signs left in the buffer map directly, and the reph step may have placed
                // them before the marker pair.
                case 0xabe:
                    result += "\u00c9";
                    consumed = 1;
                    break;
                // U+0ABF reaches here only when the char before it is not a listed consonant, so
                // the i-sign step did not move it; it prints as a period.
                case 0xabf:
                    result += ".";
                    consumed = 1;
                    break;
                // Followed by U+0A82 it gives the combined glyph Ó and consumes two chars.
                case 0xac0:
                    if (word.length() > 1 && word.charAt(1) == 0xa82) {
                        result += "\u00d3";
                        consumed = 2;
                    } else {
                        result += "\u00d2";
                        consumed = 1;
                    }
                    break;
                case 0xac1:
                    result += "\u00d6";
                    consumed = 1;
                    break;
                case 0xac2:
                    result += "\u00da";
                    consumed = 1;
                    break;
                // U+0AC3 and U+0AC4 share the glyph Þ.
                case 0xac3:
                case 0xac4:
                    result += "\u00de";
                    consumed = 1;
                    break;
                case 0xac5:
                    result += "\u00e8";
                    consumed = 1;
                    break;
                case 0xac7:
                    result += "\u00e0";
                    consumed = 1;
                    break;
                case 0xac8:
                    result += "\u00e4";
                    consumed = 1;
                    break;
                case 0xac9:
                    result += "\u00c9\u00e8";
                    consumed = 1;
                    break;
                case 0xacb:
                    result += "\u00c9\u00e0";
                    consumed = 1;
                    break;
                case 0xacc:
                    result += "\u00c9\u00e4";
                    consumed = 1;
                    break;
                // A virama not absorbed by a consonant case, for example after U+0A9B or U+0A99,
                // is emitted as Ã.
                case 0xacd:
                    result += "\u00c3";
                    consumed = 1;
                    break;
                case 0xad0:
                    result += "$";
                    consumed = 1;
                    break;
                case 0xae0:
                    result += "F";
                    consumed = 1;
                    break;
                case 0xae4:
                    result += "*";
                    consumed = 1;
                    break;
                // Gujarati digits U+0AE6 to U+0AEF become ASCII 0 to 9.
                case 0xae6:
                    result += "0";
                    consumed = 1;
                    break;
                case 0xae7:
                    result += "1";
                    consumed = 1;
                    break;
                case 0xae8:
                    result += "2";
                    consumed = 1;
                    break;
                case 0xae9:
                    result += "3";
                    consumed = 1;
                    break;
                case 0xaea:
                    result += "4";
                    consumed = 1;
                    break;
                case 0xaeb:
                    result += "5";
                    consumed = 1;
                    break;
                case 0xaec:
                    result += "6";
                    consumed = 1;
                    break;
                case 0xaed:
                    result += "7";
                    consumed = 1;
                    break;
                case 0xaee:
                    result += "8";
                    consumed = 1;
                    break;
                case 0xaef:
                    result += "9";
                    consumed = 1;
                    break;
                case 0xaf0:
                    result += "\u00fb";
                    consumed = 1;
                    break;
                // Anything unmapped is copied as is, including spaces, ASCII text, the Ê and Î
                // markers, and U+200C or U+200D.
                default:
                    result += word.charAt(0);
                    consumed = 1;
                    break;
            }

            // When enabled, U+2060 follows every group mapped from a Gujarati char, because its
            // last output char differs from the head. The copied markers Ê, Î and Ç are tested
            // explicitly, since they equal the head. A copied space gets no joiner.
            if (isWordJoinerEnabled() &&
                    (result.charAt(result.length() - 1) != word.charAt(0) ||
                            result.charAt(result.length() - 1) == 0xca ||
                            result.charAt(result.length() - 1) == 0xc7 ||
                            result.charAt(result.length() - 1) == 0xce)) {
                result += String.valueOf(wordJoiner);
            }

            // Removes exactly the chars the case consumed. Rewritten chars map one to one onto
            // input chars, so start again indexes word's first char.
            word = word.substring(consumed);
            start += consumed;
        }

        return result;
    }

    /**
     * Maps Devanagari Unicode text to single-byte glyph codes
     */
    public String convertDevanagari(String text) {
        // Same loop as convertGujarati over the Devanagari tables. The reph marker is the pair &&
        // instead of Ç Ç, and the i-sign marker is Ê in every branch, which the final replace
        // turns into ef.
        String result = "";
        String word = "";
        int start = 0;

        while (start < text.length()) {
            int raIndex = -1;

            // Buffer the remaining input, reordering reph and the i vowel sign
            while (text.length() > start + word.length()) {
                word += text.charAt(start + word.length());
                // As in the Gujarati loop, U+200C or U+200D pauses buffering for this pass and is
                // copied by the switch default.
                if (word.charAt(word.length() - 1) == 8204 || word.charAt(word.length() - 1) == 8205) {
                    break;
                }

                if (raIndex == -1) {
                    raIndex = word.indexOf(devanagariRa);
                } else if (word.length() >= raIndex + 1 && word.indexOf(devanagariRa, raIndex + 1) != -1) {
                    raIndex = word.indexOf(devanagariRa, raIndex + 1);
                }

                // Example: U+0930 U+094D U+0915 becomes U+0915 & &, three chars for three.
                if (raIndex != -1 && word.length() > raIndex + 2 &&
                        word.charAt(raIndex + 1) == devanagariVirama &&
                        new String(devanagariConsonants).indexOf(word.charAt(raIndex + 2)) != -1) {

                    // A ra after U+0924 plus virama or U+0936 plus virama stays, so cases U+0924
                    // and U+0936 can map those clusters whole.
                    if (raIndex < 2 || (!word.substring(raIndex - 2, raIndex).equals(String.valueOf('\u0924') + devanagariVirama) &&
                            !word.substring(raIndex - 2, raIndex).equals(String.valueOf('\u0936') + devanagariVirama))) {
                        word = word.substring(0, raIndex) + word.charAt(raIndex + 2) + "&&" +
                                (word.length() > raIndex + 3 ? word.substring(raIndex + 3) : "");
                    }
                }

                // 38 is '&', the reph marker. Only the first & in word is examined, and both
                // branches mirror the Gujarati ones.
                int ampIndex = word.indexOf(38);
                // Example: U+0915 & & U+094D U+0937 becomes U+0915 U+094D U+0937 & &, because
                // U+0915 U+094D U+0937 is a listed conjunct.
                if (ampIndex > 0 && word.length() > ampIndex + 3 &&
                        word.charAt(ampIndex + 2) == devanagariVirama &&
                        new String(devanagariConsonants).indexOf(word.charAt(ampIndex + 3)) != -1 &&
                        (Arrays.asList(devanagariConjuncts).indexOf(
                                String.valueOf(word.charAt(ampIndex - 1)) +
                                        String.valueOf(word.charAt(ampIndex + 2)) +
                                        String.valueOf(word.charAt(ampIndex + 3))) != -1 ||
                                new String(devanagariHalfConsonants).indexOf(word.charAt(ampIndex - 1)) == -1)) {
                    word = word.substring(0, ampIndex) + word.charAt(ampIndex + 2) +
                            word.charAt(ampIndex + 3) + "&&" +
                            (word.length() > ampIndex + 4 ? word.substring(ampIndex + 4) : "");
                } else if (ampIndex != -1 && word.length() > ampIndex + 2 &&
                        new String(devanagariVowelSigns).indexOf(word.charAt(ampIndex + 2)) != -1) {
                    // Example: U+0915 & & U+093E becomes U+0915 U+093E & &, so the vowel sign
                    // glyph is emitted before the reph.
                    word = word.substring(0, ampIndex) + word.charAt(ampIndex + 2) + "&&" +
                            (word.length() > ampIndex + 3 ? word.substring(ampIndex + 3) : "");
                }

                // Same i-sign reordering as in Gujarati, but every branch inserts Ê. Example:
                // U+0915 U+093F becomes Ê U+0915, emitted as Ê then keÀ, and after the final
                // replace as ef then keÀ.
                int viramaIndex = word.indexOf(devanagariVowelSignI);
                if (viramaIndex != -1 && viramaIndex > 0 &&
                        new String(devanagariConsonants).indexOf(word.charAt(viramaIndex - 1)) != -1) {

                    if (viramaIndex > 4 &&
                            ((Arrays.asList(devanagariConjuncts).contains(word.substring(viramaIndex - 3, viramaIndex)) &&
                                    word.charAt(viramaIndex - 4) == devanagariVirama &&
                                    new String(devanagariHalfConsonants).indexOf(word.charAt(viramaIndex - 5)) == -1) ||
                                    (word.charAt(viramaIndex - 2) == devanagariVirama &&
                                            Arrays.asList(devanagariSpecialConjuncts).contains(word.substring(viramaIndex - 5, viramaIndex - 2))))) {
                        // The five-char case inserts Ê here, where the Gujarati version inserts Î.
                        word = word.substring(0, viramaIndex - 5) + "\u00ca" + word.substring(viramaIndex - 5, viramaIndex) +
                                (word.length() > viramaIndex + 1 ? word.substring(viramaIndex + 1) : "");
                    } else if (viramaIndex > 2 && word.charAt(viramaIndex - 2) == devanagariVirama &&
                            (Arrays.asList(devanagariConjuncts).contains(word.substring(viramaIndex - 3, viramaIndex)) ||
                                    new String(devanagariHalfConsonants).indexOf(word.charAt(viramaIndex - 3)) == -1)) {
                        // Both arms of this conditional yield Ê, so the extended-conjunct lookup
                        // does not change the output.
                        word = word.substring(0, viramaIndex - 3) +
                                (Arrays.asList(devanagariExtendedConjuncts).contains(word.substring(viramaIndex - 3, viramaIndex)) ? "\u00ca" : "\u00ca") +
                                word.substring(viramaIndex - 3, viramaIndex) +
                                (word.length() > viramaIndex + 1 ? word.substring(viramaIndex + 1) : "");
                    } else {
                        word = word.substring(0, viramaIndex - 1) + "\u00ca" + word.substring(viramaIndex - 1, viramaIndex) +
                                (word.length() > viramaIndex + 1 ? word.substring(viramaIndex + 1) : "");
                    }
                }
            }

            char firstChar = word.charAt(0);
            int consumed;

            switch (firstChar) {
                // The reph marker pair gives & and consumes two chars, or ¥ and three chars when
                // U+0902 follows. The output & equals word's head, so the joiner rule tests 38
                // explicitly.
                case '&':
                    if (word.length() > 2 && word.charAt(2) == 0x902) {
                        result += "\u00a5";
                        consumed = 3;
                    } else {
                        result += "&";
                        consumed = 2;
                    }
                    break;
                // U+0901, U+0902 and U+0903 map to single glyphs. U+0902 alone gives b.
                case 0x901:
                    result += "B";
                    consumed = 1;
                    break;
                case 0x902:
                    result += "b";
                    consumed = 1;
                    break;
                case 0x903:
                    result += "\u00eb";
                    consumed = 1;
                    break;
                // Independent vowels are built from shared pieces: U+0905 gives De, and U+0906
                // gives Dee, which is De plus the e that U+093E gives.
                case 0x905:
                    result += "De";
                    consumed = 1;
                    break;
                case 0x906:
                    result += "Dee";
                    consumed = 1;
                    break;
                // Fb is just F followed by U+0902's own b, but consuming both in one group keeps a
                // joiner from being inserted between them. U+0909 (Gb) and U+090A (Tb) work the
                // same way.
                case 0x907:
                    if (word.length() > 1 && word.charAt(1) == 0x902) {
                        result += "Fb";
                        consumed = 2;
                    } else {
                        result += "F";
                        consumed = 1;
                    }
                    break;
                // U+0908 gives F&, sharing F with U+0907; the & here is output text, not a reph
                // marker. With U+0902 following, it appends ¥.
                case 0x908:
                    if (word.length() > 1 && word.charAt(1) == 0x902) {
                        result += "F&\u00a5";
                        consumed = 2;
                    } else {
                        result += "F&";
                        consumed = 1;
                    }
                    break;
                case 0x909:
                    if (word.length() > 1 && word.charAt(1) == 0x902) {
                        result += "Gb";
                        consumed = 2;
                    } else {
                        result += "G";
                        consumed = 1;
                    }
                    break;
                case 0x90a:
                    if (word.length() > 1 && word.charAt(1) == 0x902) {
                        result += "Tb";
                        consumed = 2;
                    } else {
                        result += "T";
                        consumed = 1;
                    }
                    break;
                // U+090B and U+0960 both map to $eÝ.
                case 0x90b:
                    result += "$e\u00dd";
                    consumed = 1;
                    break;
                // Several vowels append a vowel-sign glyph to another vowel: U+090D is S plus @
                // (as U+0945), U+0910 is S plus s (as U+0947), and U+0911, U+0913 and U+0914 are
                // Dee plus @, s or w.
                case 0x90d:
                    result += "S@";
                    consumed = 1;
                    break;
                case 0x90f:
                    result += "S";
                    consumed = 1;
                    break;
                case 0x910:
                    result += "Ss";
                    consumed = 1;
                    break;
                case 0x911:
                    result += "Dee@";
                    consumed = 1;
                    break;
                case 0x913:
                    result += "Dees";
                    consumed = 1;
                    break;
                case 0x914:
                    result += "Deew";
                    consumed = 1;
                    break;
                // With virama and U+0930, U+0915 or U+0937 it forms a conjunct: ke´À, keÀkeÀ, or
                // #, the last taking a trailing virama (four chars) or giving #e. A lone virama
                // gives keÌ, a nukta adds a leading æ, and the bare letter is keÀ.
                case 0x915:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama &&
                            (word.charAt(2) == 0x937 || word.charAt(2) == 0x915 || word.charAt(2) == 0x930)) {
                        consumed = 3;
                        if (word.charAt(2) == 0x930) {
                            result += "ke\u00b4\u00c0";
                        } else if (word.charAt(2) == 0x915) {
                            result += "ke\u00c0ke\u00c0";
                        } else if (word.length() > 3 && word.charAt(3) == devanagariVirama) {
                            result += "#";
                            consumed = 4;
                        } else {
                            result += "#e";
                        }
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "ke\u00cc";
                        consumed = 2;
                    } else if (word.length() > 1 && word.charAt(1) == nukta) {
                        result += "\u00e6ke\u00c0";
                        consumed = 2;
                    } else {
                        result += "ke\u00c0";
                        consumed = 1;
                    }
                    break;
                // Typical layout: with ra Ke´ (3 chars), half form K (2), with nukta æKe (2), bare
                // Ke (1). The bare form is the half form plus e.
                case 0x916:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "Ke\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "K";
                        consumed = 2;
                    } else if (word.length() > 1 && word.charAt(1) == nukta) {
                        result += "\u00e6Ke";
                        consumed = 2;
                    } else {
                        result += "Ke";
                        consumed = 1;
                    }
                    break;
                case 0x917:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "ie\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "i";
                        consumed = 2;
                    } else if (word.length() > 1 && word.charAt(1) == nukta) {
                        result += "\u00e6ie";
                        consumed = 2;
                    } else {
                        result += "ie";
                        consumed = 1;
                    }
                    break;
                case 0x918:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "Ie\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "I";
                        consumed = 2;
                    } else {
                        result += "Ie";
                        consumed = 1;
                    }
                    break;
                // U+0919 emits [, the same code that bare U+0921 emits.
                case 0x919:
                    result += "[";
                    consumed = 1;
                    break;
                case 0x91a:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "\u00aee\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "\u00ae";
                        consumed = 2;
                    } else {
                        result += "\u00aee";
                        consumed = 1;
                    }
                    break;
                // With ra it gives í^. There is no half-form branch, so a virama after U+091B is
                // emitted later by case U+094D as d.
                case 0x91b:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "\u00ed^";
                        consumed = 3;
                    } else {
                        result += "\u00ed";
                        consumed = 1;
                    }
                    break;
                // With ra it gives pe´. With U+091E it gives %, taking a trailing virama as a
                // fourth char, or %e without one.
                case 0x91c:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama &&
                            (word.charAt(2) == 0x930 || word.charAt(2) == 0x91e)) {
                        consumed = 3;
                        if (word.charAt(2) == 0x930) {
                            result += "pe\u00b4";
                        } else if (word.length() > 3 && word.charAt(3) == devanagariVirama) {
                            result += "%";
                            consumed = 4;
                        } else {
                            result += "%e";
                        }
                    } else if (word.length() > 1 && (word.charAt(1) == 0x93e || word.charAt(1) == 0x940 || word.charAt(1) == devanagariVirama)) {
                        // The second char chooses the output: U+093E gives pee, U+0940 gives peer,
                        // and the virama gives p. Each consumes two chars.
                        String mark = word.charAt(1) == 0x93e ? "pee" : word.charAt(1) == 0x940 ? "peer" : "p";
                        result += mark;
                        consumed = 2;
                    } else {
                        result += "pe";
                        consumed = 1;
                    }
                    break;
                // Only the ra conjunct is special. A virama after U+091D is emitted separately by
                // case U+094D.
                case 0x91d:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "Pe\u00b4";
                        consumed = 3;
                    } else {
                        result += "Pe";
                        consumed = 1;
                    }
                    break;
                case 0x91e:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "_e\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "_";
                        consumed = 2;
                    } else {
                        result += "_e";
                        consumed = 1;
                    }
                    break;
                // Ra gives ì^, doubling gives Æ, and U+0920 gives ù. All consume three chars.
                case 0x91f:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama &&
                            (word.charAt(2) == 0x930 || word.charAt(2) == 0x91f || word.charAt(2) == 0x920)) {
                        if (word.charAt(2) == 0x930) {
                            result += "\u00ec^";
                        } else if (word.charAt(2) == 0x91f) {
                            result += "\u00c6";
                        } else {
                            result += "\u00f9";
                        }
                        consumed = 3;
                    } else {
                        result += "\u00ec";
                        consumed = 1;
                    }
                    break;
                // Ra gives þ^ and doubling gives Ç. In this converter Ç is an ordinary glyph; the
                // joiner rule does not test it.
                case 0x920:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama &&
                            (word.charAt(2) == 0x930 || word.charAt(2) == 0x920)) {
                        if (word.charAt(2) == 0x930) {
                            result += "\u00fe^";
                        } else {
                            result += "\u00c7";
                        }
                        consumed = 3;
                    } else {
                        result += "\u00fe";
                        consumed = 1;
                    }
                    break;
                // Ra gives [^, doubling gives ·, U+0922 gives ú, and a nukta gives æ[.
                case 0x921:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama &&
                            (word.charAt(2) == 0x930 || word.charAt(2) == 0x921 || word.charAt(2) == 0x922)) {
                        if (word.charAt(2) == 0x930) {
                            result += "[^";
                        } else if (word.charAt(2) == 0x921) {
                            result += "\u00b7";
                        } else {
                            result += "\u00fa";
                        }
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == nukta) {
                        result += "\u00e6[";
                        consumed = 2;
                    } else {
                        result += "[";
                        consumed = 1;
                    }
                    break;
                case 0x922:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "{^";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == nukta) {
                        result += "\u00e6{";
                        consumed = 2;
                    } else {
                        result += "{";
                        consumed = 1;
                    }
                    break;
                case 0x923:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "Ce\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "C";
                        consumed = 2;
                    } else {
                        result += "Ce";
                        consumed = 1;
                    }
                    break;
                // With ra, a trailing virama is also taken ($, four chars), otherwise $e. Doubled
                // it gives lle; the half form is l and the bare letter is le.
                case 0x924:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama &&
                            (word.charAt(2) == 0x930 || word.charAt(2) == 0x924)) {
                        consumed = 3;
                        if (word.charAt(2) == 0x930) {
                            if (word.length() > 3 && word.charAt(3) == devanagariVirama) {
                                result += "$";
                                consumed = 4;
                            } else {
                                result += "$e";
                            }
                        } else {
                            result += "lle";
                        }
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "l";
                        consumed = 2;
                    } else {
                        result += "le";
                        consumed = 1;
                    }
                    break;
                case 0x925:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "Le\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "L";
                        consumed = 2;
                    } else {
                        result += "Le";
                        consumed = 1;
                    }
                    break;
                // Six second consonants form conjuncts after a virama. Any other one gives o and
                // consumes only U+0926, leaving the virama for case U+094D. Example: U+0926 U+094D
                // U+0927 gives ×.
                case 0x926:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama) {
                        consumed = 3;
                        if (word.charAt(2) == 0x926) {
                            result += "\u00ce";
                        } else if (word.charAt(2) == 0x927) {
                            result += "\u00d7";
                        } else if (word.charAt(2) == 0x92e) {
                            result += "\u00a8e";
                        } else if (word.charAt(2) == 0x92f) {
                            result += "\u00d0e";
                        } else if (word.charAt(2) == 0x935) {
                            result += "\u00dc";
                        } else if (word.charAt(2) == 0x930) {
                            result += "o\u00b4";
                        } else {
                            result += "o";
                            consumed = 1;
                        }
                    } else {
                        result += "o";
                        consumed = 1;
                    }
                    break;
                case 0x927:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "Oe\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "O";
                        consumed = 2;
                    } else {
                        result += "Oe";
                        consumed = 1;
                    }
                    break;
                // Ra gives ve´ and doubling gives Ve, three chars each. The half form is v and the
                // bare letter is ve.
                case 0x928:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama &&
                            (word.charAt(2) == 0x930 || word.charAt(2) == 0x928)) {
                        if (word.charAt(2) == 0x930) {
                            result += "ve\u00b4";
                        } else {
                            result += "Ve";
                        }
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "v";
                        consumed = 2;
                    } else {
                        result += "ve";
                        consumed = 1;
                    }
                    break;
                case 0x92a:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "He\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "H";
                        consumed = 2;
                    } else {
                        result += "He";
                        consumed = 1;
                    }
                    break;
                // Each branch is U+092A's output plus a suffix: ra gives He´À, bare gives HeÀ, and
                // nukta gives æHeÀ. The half form is HeÌ, not H.
                case 0x92b:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "He\u00b4\u00c0";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "He\u00cc";
                        consumed = 2;
                    } else if (word.length() > 1 && word.charAt(1) == nukta) {
                        result += "\u00e6He\u00c0";
                        consumed = 2;
                    } else {
                        result += "He\u00c0";
                        consumed = 1;
                    }
                    break;
                case 0x92c:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "ye\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "y";
                        consumed = 2;
                    } else {
                        result += "ye";
                        consumed = 1;
                    }
                    break;
                case 0x92d:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "Ye\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "Y";
                        consumed = 2;
                    } else {
                        result += "Ye";
                        consumed = 1;
                    }
                    break;
                case 0x92e:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "ce\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "c";
                        consumed = 2;
                    } else {
                        result += "ce";
                        consumed = 1;
                    }
                    break;
                // Ra gives ³e´, the half form is ³, a nukta gives æ³e, and the bare letter is ³e.
                case 0x92f:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "\u00b3e\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "\u00b3";
                        consumed = 2;
                    } else if (word.length() > 1 && word.charAt(1) == nukta) {
                        result += "\u00e6\u00b3e";
                        consumed = 2;
                    } else {
                        result += "\u00b3e";
                        consumed = 1;
                    }
                    break;
                // Followed by U+0941 or U+0942 it takes a single combined glyph, © or ª, and
                // consumes two chars; otherwise j.
                case 0x930:
                    if (word.length() > 1 && word.charAt(1) == 0x941) {
                        result += "\u00a9";
                        consumed = 2;
                    } else if (word.length() > 1 && word.charAt(1) == 0x942) {
                        result += "\u00aa";
                        consumed = 2;
                    } else {
                        result += "j";
                        consumed = 1;
                    }
                    break;
                case 0x932:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "ue\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "u";
                        consumed = 2;
                    } else {
                        result += "ue";
                        consumed = 1;
                    }
                    break;
                // Every branch emits U. They differ only in chars consumed: 3 with virama and ra,
                // 2 with virama, 1 alone.
                case 0x933:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "U";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "U";
                        consumed = 2;
                    } else {
                        result += "U";
                        consumed = 1;
                    }
                    break;
                // With virama and ra it emits Je, the same as the bare letter, but consumes three
                // chars.
                case 0x935:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "Je";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "J";
                        consumed = 2;
                    } else {
                        result += "Je";
                        consumed = 1;
                    }
                    break;
                // With ra a trailing virama is taken too (Þ, four chars), otherwise Þe. The
                // U+091A, U+0928 and U+0935 branches emit the half form M followed by that
                // letter's bare glyph (®e, ve, Je), with no joiner between them.
                case 0x936:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama &&
                            (word.charAt(2) == 0x930 || word.charAt(2) == 0x91a ||
                                    word.charAt(2) == 0x928 || word.charAt(2) == 0x935)) {
                        consumed = 3;
                        if (word.charAt(2) == 0x930) {
                            if (word.length() > 3 && word.charAt(3) == devanagariVirama) {
                                result += "\u00de";
                                consumed = 4;
                            } else {
                                result += "\u00dee";
                            }
                        } else if (word.charAt(2) == 0x91a) {
                            result += "M\u00aee";
                        } else if (word.charAt(2) == 0x928) {
                            result += "Mve";
                        } else {
                            result += "MJe";
                        }
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "M";
                        consumed = 2;
                    } else {
                        result += "Me";
                        consumed = 1;
                    }
                    break;
                // Ra gives <e´, the half form is < and the bare letter is <e.
                case 0x937:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "<e\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "<";
                        consumed = 2;
                    } else {
                        result += "<e";
                        consumed = 1;
                    }
                    break;
                case 0x938:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama && word.charAt(2) == 0x930) {
                        result += "me\u00b4";
                        consumed = 3;
                    } else if (word.length() > 1 && word.charAt(1) == devanagariVirama) {
                        result += "m";
                        consumed = 2;
                    } else {
                        result += "me";
                        consumed = 1;
                    }
                    break;
                // With ra, U+092E or U+092F it gives one glyph for all three chars. With U+0923,
                // U+0928, U+0932 or U+0935 it gives Ô and consumes only U+0939 plus virama, so the
                // second consonant starts the next pass.
                case 0x939:
                    if (word.length() > 2 && word.charAt(1) == devanagariVirama &&
                            (word.charAt(2) == 0x930 || word.charAt(2) == 0x92e || word.charAt(2) == 0x92f)) {
                        if (word.charAt(2) == 0x930) {
                            result += "n\u00b4";
                        } else if (word.charAt(2) == 0x92e) {
                            result += "\u00efe";
                        } else {
                            result += "\u00bfe";
                        }
                        consumed = 3;
                    } else if (word.length() > 2 && word.charAt(1) == devanagariVirama &&
                            (word.charAt(2) == 0x923 || word.charAt(2) == 0x928 ||
                                    word.charAt(2) == 0x932 || word.charAt(2) == 0x935)) {
                        result += "\u00d4";
                        consumed = 2;
                    } else {
                        result += "n";
                        consumed = 1;
                    }
                    break;
                // U+093D maps to ç.
                case 0x93d:
                    result += "\u00e7";
                    consumed = 1;
                    break;
                case 0x93e:
                    result += "e";
                    consumed = 1;
                    break;
                // An unmoved U+093F is emitted as Ê, so the final replace also turns it into ef.
                case 0x93f:
                    result += "\u00ca";
                    consumed = 1;
                    break;
                // Followed by U+0902 it gives erR and consumes two chars, rather than er then b.
                case 0x940:
                    if (word.length() > 1 && word.charAt(1) == 0x902) {
                        result += "erR";
                        consumed = 2;
                    } else {
                        result += "er";
                        consumed = 1;
                    }
                    break;
                case 0x941:
                    result += "g";
                    consumed = 1;
                    break;
                case 0x942:
                    result += "t";
                    consumed = 1;
                    break;
                // U+0943 and U+0944 share the glyph =.
                case 0x943:
                case 0x944:
                    result += "=";
                    consumed = 1;
                    break;
                case 0x945:
                    result += "@";
                    consumed = 1;
                    break;
                case 0x947:
                    result += "s";
                    consumed = 1;
                    break;
                case 0x948:
                    result += "w";
                    consumed = 1;
                    break;
                case 0x949:
                    result += "e@";
                    consumed = 1;
                    break;
                case 0x94b:
                    result += "es";
                    consumed = 1;
                    break;
                case 0x94c:
                    result += "ew";
                    consumed = 1;
                    break;
                // A virama not taken by a consonant case is emitted as d.
                case 0x94d:
                    result += "d";
                    consumed = 1;
                    break;
                // U+0950 maps to ß, U+0964 to ~, and U+0970 to a period.
                case 0x950:
                    result += "\u00df";
                    consumed = 1;
                    break;
                case 0x960:
                    result += "$e\u00dd";
                    consumed = 1;
                    break;
                case 0x964:
                    result += "~";
                    consumed = 1;
                    break;
                // Devanagari digits U+0966 to U+096F become ASCII 0 to 9.
                case 0x966:
                    result += "0";
                    consumed = 1;
                    break;
                case 0x967:
                    result += "1";
                    consumed = 1;
                    break;
                case 0x968:
                    result += "2";
                    consumed = 1;
                    break;
                case 0x969:
                    result += "3";
                    consumed = 1;
                    break;
                case 0x96a:
                    result += "4";
                    consumed = 1;
                    break;
                case 0x96b:
                    result += "5";
                    consumed = 1;
                    break;
                case 0x96c:
                    result += "6";
                    consumed = 1;
                    break;
                case 0x96d:
                    result += "7";
                    consumed = 1;
                    break;
                case 0x96e:
                    result += "8";
                    consumed = 1;
                    break;
                case 0x96f:
                    result += "9";
                    consumed = 1;
                    break;
                case 0x970:
                    result += ".";
                    consumed = 1;
                    break;
                // Unmapped chars are copied unchanged, including the Ê markers from the i-sign
                // step and U+200C or U+200D.
                default:
                    result += word.charAt(0);
                    consumed = 1;
                    break;
            }

            // The copied markers tested here are Ê and &. Devanagari rewrites never insert Î, so
            // that marker is not listed.
            if (isWordJoinerEnabled() &&
                    (result.charAt(result.length() - 1) != word.charAt(0) ||
                            result.charAt(result.length() - 1) == 0xca ||
                            result.charAt(result.length() - 1) == 38)) {
                result += String.valueOf(wordJoiner);
            }

            // Keeps start equal to the input index of word's first char, as in convertGujarati.
            word = word.substring(consumed);
            start += consumed;
        }

        // Replace Ê with ef for Devanagari
        result = result.replace("\u00ca", "ef");

        // The replace runs after every joiner has been added, so Ê followed by U+2060 becomes ef
        // followed by U+2060.
        return result;
    }

    /**
     * Load word joiner setting from SharedPreferences
     */
    public void loadWordJoinerSetting(Context context) {
        // Reads a list of SDK levels separated by commas. The joiner is off when the list is empty
        // or contains Build.VERSION.SDK_INT next to a comma, and on otherwise. Example: with
        // "28,29" stored, SDK 29 matches ",29" and turns it off, while on SDK 30 neither ",30" nor
        // "30," occurs, so it is on.
        try {
            String offlineSDK = context.getSharedPreferences("SplashPref", Context.MODE_PRIVATE)
                    .getString("LangWordJoinerOffSDK", "");
            // A missing key falls back to the empty default and turns the joiner off. A lone level
            // with no comma, such as "29", never matches either test, so it leaves the joiner on.
            if (offlineSDK.isEmpty() ||
                    offlineSDK.contains("," + Build.VERSION.SDK_INT) ||
                    offlineSDK.contains(Build.VERSION.SDK_INT + ",")) {
                wordJoinerEnabled = false;
            } else {
                wordJoinerEnabled = true;
            }
        } catch (Exception e) {
            // Any failure while reading preferences, including a null context, leaves the joiner
            // off.
            wordJoinerEnabled = false;
        }
    }

    /**
     * Both converters call this once per glyph group, so a later loadWordJoinerSetting call
     * affects the next group emitted.
     */
    public boolean isWordJoinerEnabled() {
        return wordJoinerEnabled;
    }
}
