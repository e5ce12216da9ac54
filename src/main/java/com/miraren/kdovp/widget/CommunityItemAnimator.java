package com.miraren.kdovp.widget;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the community, language and profile lists: rows that appear fade in slowly
 * enough to be noticed, and rows whose content changes are updated in place without a
 * cross-fade.
 */
public class CommunityItemAnimator extends DefaultItemAnimator {

    public CommunityItemAnimator() {
        super();
        setSupportsChangeAnimations(false);
        setAddDuration(300L);
        setRemoveDuration(150L);
        setMoveDuration(200L);
    }
}
