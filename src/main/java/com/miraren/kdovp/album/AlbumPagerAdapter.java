/*
 * Backs the album ViewPager with one AlbumImageFragment per image URL, creating a new fragment for
 * each requested position.
 */
package com.miraren.kdovp.album;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class AlbumPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<String> images;

    public AlbumPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    // report every item as changed so pages are rebuilt on data change
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions past the end of the list, and any position before images are set, yield null.
        if (this.images != null && position < this.images.size()) {
            return AlbumImageFragment.newInstance(this.images.get(position));
        } else return null;
    }

    /**
     * Keeps a reference to the caller's list rather than a copy.
     */
    public void setImages(ArrayList<String> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero pages until setImages is called with a list.
        return (this.images == null) ? 0 : this.images.size();
    }
}
