package com.miraren.vvpoll;

import android.content.Context;

import java.util.ArrayList;

/**
 * The first-run language list: one radio row per language name, in the order of the names given
 * (SelectLangActivity keeps its language codes in the same order).
 */
public class LanguageAdapter extends RadioAdapter<String> {

    public LanguageAdapter(Context context, ArrayList<String> languageNames) {
        super(context, languageNames);
    }

    @Override
    protected CharSequence getItemText(int position) {
        return items.get(position);
    }
}
