/*
 * ViewPager that asks a TouchImageView child whether it can still scroll horizontally, so the
 * image pans inside a page before the pager turns the page.
 */
package com.miraren.kdovp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ExtendedViewPager extends ViewPager {
    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            // let a zoomed image consume the horizontal scroll first
            return ((TouchImageView) v).canScrollHorz(-dx);
        } else {
            // Non-image views keep ViewPager's default child-scroll check.
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
