package com.miraren.kdovp.widget;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the inbox list. Rows that are deleted fade out and the rows below slide up
 * quickly; a row rebound in place (selection, wish refresh) is not cross-faded, so the row does
 * not flicker while its wish bar or selection colour changes.
 */
public class InboxItemAnimator extends DefaultItemAnimator {

    public InboxItemAnimator() {
        super();
        setSupportsChangeAnimations(false);
        setRemoveDuration(200L);
        setMoveDuration(250L);
        setAddDuration(200L);
    }
}
