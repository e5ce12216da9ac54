package com.miraren.vvpoll;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a screen shows: the texts of its visible views, its dialog; and finding a view by its text. */
public final class Screens {
    private Screens() {
    }

    /** Lays out lists so their rows exist as views (Robolectric does not draw). */
    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The texts of the visible text views (buttons and list rows included), in view order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) out.add(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The dialog showing now (the app's DialogHelper, a progress or ad dialog), or null. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The texts of the dialog showing now, or "" when none shows. */
    static String dialogText() {
        Dialog d = dialog();
        return d == null || d.getWindow() == null ? "" : String.join(" | ", texts(d.getWindow().getDecorView()));
    }

    /** The visible view whose text equals the given one (a button, a list row's text), or null. */
    static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().trim().equals(text)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = withText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row (or, outside a list, the view) showing the text. */
    public static View row(View root, String text) {
        View v = withText(root, text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\" among " + texts(root));
        View target = v;
        for (View p = v; p != null && p.getParent() instanceof View; p = (View) p.getParent()) {
            if (p.getParent() instanceof RecyclerView) {
                target = p;
                break;
            }
        }
        return target;
    }

    /** Scrolls the list so that the row at the position stands at its top, clear of what floats over its foot; returns the row. */
    public static View rowAtTop(RecyclerView list, int position) {
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The list's row showing the text, scrolled to the top of the list, as a person brings a row into reach. */
    public static View rowAtTop(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View top = rowAtTop(list, i);
            if (top != null && withText(top, text) != null) return top;
        }
        throw new AssertionError("no row shows \"" + text + "\"");
    }

    /** A finger's tap on the list row (or button) showing the text. */
    static void tap(View root, String text) {
        AppTestBase.tap(row(root, text));
    }
}
