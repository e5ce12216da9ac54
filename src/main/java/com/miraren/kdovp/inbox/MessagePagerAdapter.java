/*
 * Feeds a view pager with one page per inbox item, each a MessageFragment built from a message. A
 * native ad view can take the place of the message at one chosen position. Items and the ad flag
 * are copied in by the caller before pages are built.
 */
package com.miraren.kdovp.inbox;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.miraren.kdovp.models.Messages;

import java.util.ArrayList;
import java.util.List;

public class MessagePagerAdapter extends FragmentStatePagerAdapter {
    Context context;
    private List<Object> items;
    /**
     * -1 matches no position, so no ad page shows until a position is set.
     */
    private int selectedPosition = -1;
    private boolean loadAdvt = true;
    private View view;

    public MessagePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        items = new ArrayList<>();
        this.context = context;
    }

    // POSITION_NONE: pages are recreated on every data change
    @Override
    public int getItemPosition(Object object) {
        // Makes FragmentStatePagerAdapter rebuild every page after notifyDataSetChanged, so
        // setItems refreshes pages that are already visible.
        return -2;
    }

    @Override
    public Fragment getItem(int position) {
        if (items == null || position >= items.size())
            return null;

        // The ad takes this slot only when a view has been supplied; without one the message
        // itself is shown.
        if (position == selectedPosition && view != null) {
            NativeAdFragment fragment = NativeAdFragment.newInstance();
            fragment.setAdView(view);
            return fragment;
        }

        // Non-ad items are expected to be Messages; the id doubles as the tag MessageFragment uses
        // for lookup.
        String url = (((Messages) items.get(position)).getMessageId());
        return MessageFragment.newInstance(((Messages) items.get(position)), url,
                ((Messages) items.get(position)).messageType, loadAdvt);
    }

    public void setItems(List<Object> items) {
        // The list is copied, so later changes to the caller's list do not reach the pager.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setLoadAdvt(boolean value) {
        // Affects only fragments built after this call.
        loadAdvt = value;
    }

    @Override
    public int getCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Object getItemAt(int position) {
        return items.get(position);
    }
}
