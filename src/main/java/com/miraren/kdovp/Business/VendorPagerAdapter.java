/*
 * Supplies a ViewPager with one VendorWebFragment per vendor, built from that vendor's entry in a
 * list that setVendors replaces in place.
 */
package com.miraren.kdovp.Business;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class VendorPagerAdapter extends FragmentStatePagerAdapter {

    private boolean refreshOnChange = true;
    private List<Vendor> vendors = new ArrayList<>();

    Context context;

    public VendorPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;

    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as POSITION_NONE makes notifyDataSetChanged discard and rebuild all
        // pages, so no page keeps a stale vendor.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        if (vendors != null && position < vendors.size())
            return VendorWebFragment.newInstance(vendors.get(position));

        return null;
    }

    @Override
    public int getCount() {
        return vendors == null ? 0: vendors.size();
    }

    /**
     * Returns the vendor typed as Object, so callers must cast it.
     */
    public Object getVendor(int position) {
        return vendors.get(position);
    }

    public void setVendors(List<Vendor> vendors) {
        this.vendors.clear();
        this.vendors.addAll(vendors);
        notifyDataSetChanged();
    }
}
