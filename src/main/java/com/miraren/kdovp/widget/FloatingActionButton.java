/*
 * Image button that builds its own circular background from drawable resources and tints it with a
 * colour read from XML attributes. The constructor sets defaults, reads size, colour, colour state
 * list and an elevation flag from the styled attributes, then calls updateBackground. That method
 * picks a mini or normal drawable, sets the outer layer's gradient radius, tints the inner
 * GradientDrawable and keeps it. drawableStateChanged later re-tints that kept drawable from the
 * state list whenever the view's state changes.
 */
package com.miraren.kdovp.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.miraren.vvpoll.R;
import com.miraren.vvpoll.ResourceIds;

public class FloatingActionButton extends ImageButton {
    /**
     * A value of 1 selects a mini drawable; any other value selects the normal one.
     */
    private int size;
    private int color;
    /**
     * When non-null, supplies a per-state tint; color is the fallback for states it does not list.
     */
    private ColorStateList colorStateList;
    /**
     * The mutated drawable tinted last; it stays null until updateBackground finds a
     * GradientDrawable to colour.
     */
    private GradientDrawable gradientDrawable;


    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, R.attr.floatingActionButtonStyle);
    }

    /**
     * Example: padding left 4 and right 4 with an edge width of 56 gives (56 + 8) / 2 = 32. If
     * either drawable is null, or getPadding returns false, the padding counts as 0, and the
     * result is never below 1.
     */
    protected static int calculateRadius(Drawable layer, Drawable layerEdge) {
        int size = 0;
        if (layer != null && layerEdge != null) {
            Rect rect = new Rect();
            int edgeSize = layerEdge.getIntrinsicWidth();
            if (layer.getPadding(rect))
                size = rect.left + rect.right;
            return Math.max(1, (edgeSize + size) / 2);
        } else
            return Math.max(1, size);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // defaults, applied before any attributes are read
        size = 0;
        color = 0xFF888888;
        colorStateList = null;

        // These early returns also skip updateBackground, so in the editor, or without attributes
        // or a theme, no background is assigned here.
        if (isInEditMode()) return; // This is important; it allows editor to update preview
        if (attrs == null) return;
        Resources.Theme _t = context.getTheme();
        if (_t == null) return;
        TypedArray attr = null;
        try {
            attr = _t.obtainStyledAttributes(
                    attrs, ResourceIds.Styleable.FloatingActionButton, defStyle, R.style.FloatingActionButton_Dark);
            if (attr == null) return;

            applyAttributes(attr);
        } finally {
            // Recycled in finally so that the TypedArray is released even when applyAttributes
            // throws.
            if (attr != null) attr.recycle();
        }

        updateBackground();
    }

    private void applyAttributes(TypedArray attr) {
        setSize(attr.getInteger(10, 0));
        setColor(attr.getColor(8, 0xFF888888));
        // Index 8 is read twice: once as a single colour and once as a state list, which is null
        // when the attribute is absent.
        setColorStateList(attr.getColorStateList(8));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Elevation is set only on Lollipop and later, and only when this flag is true; its
            // default is true.
            boolean shouldProxyFocusChangeListener = attr.getBoolean(9, true);
            if (shouldProxyFocusChangeListener)
                setElevation(getResources().getDimension(R.dimen.floating_action_button_elevation));
        }
    }

    private void applyBackgroundColor(Drawable dw) {
        // Colourise the bacground of button ...
        gradientDrawable = (GradientDrawable)dw.mutate();
        gradientDrawable.setColor(color);
    }

    public void updateBackground() {
        // Mini buttons use fab_mini below Lollipop and fab_circle_mini from Lollipop on; every
        // other size uses fab_normal.
        int id = this.size == 1 ?
                        (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ?
                                R.drawable.fab_mini : R.drawable.fab_circle_mini)
                        : R.drawable.fab_normal;

        Drawable d = FloatingActionButton.this.getResources().getDrawable(id);

        // Now change FAB colour
        if (d instanceof LayerDrawable) {
            LayerDrawable layer = (LayerDrawable) d;
            int count = layer.getNumberOfLayers();
            // Only a two-layer drawable is adjusted; a LayerDrawable with any other layer count is
            // used untinted.
            if (count == 2) {
                Drawable layer0 = layer.getDrawable(0);
                Drawable layer1 = layer.getDrawable(1);

                // Layer[0] outer background: radius derived from layer[1]
                if (layer0 instanceof GradientDrawable) {
                    GradientDrawable gdw = (GradientDrawable) layer0.mutate();
                    gdw.setGradientRadius(calculateRadius(layer0, layer1));
                }

                // Layer[1] Colourisable plain drawable : inner solid drawable
                if (layer1 instanceof GradientDrawable) {
                    applyBackgroundColor(layer1);
                }
            }
        } else if (d instanceof GradientDrawable) {
            applyBackgroundColor(d);
        }

        // Assign as button image adding layers or single theme coloured drawable
        if (Build.VERSION.SDK_INT < 16) {
            // setBackground exists only from API 16, so older devices use the older setter.
            setBackgroundDrawable(d);
        } else {
            setBackground(d);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (gradientDrawable != null && colorStateList != null) {
            // States that the list does not cover fall back to the plain color field.
            gradientDrawable.setColor(colorStateList.getColorForState(getDrawableState(), color));
            invalidate();
        }
    }

    public int getColor() {
        return color;
    }

    public ColorStateList getColorStateList() {
        return colorStateList;
    }

    public int getSize() {
        return size;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setColorStateList(ColorStateList colorStateList) {
        this.colorStateList = colorStateList;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
