/*
 * Wraps another RecyclerView adapter and inserts header rows between its items, so this adapter's
 * positions count both kinds. setSections places the headers from wrapped-adapter start positions,
 * and any other position maps back to a wrapped one by subtracting the headers at or before it.
 * View type 0 marks wrapped rows, and any other type is a header layout id that is inflated here
 * and handed to the HeaderViewCallbacks from setItemFactory. That factory must be set before
 * headers are shown, and any change in the wrapped adapter triggers a full refresh.
 */
package com.miraren.vvpoll.profile;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.miraren.vvpoll.HeaderViewCallbacks;

import java.util.Arrays;
import java.util.Comparator;

public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private HeaderViewCallbacks itemFactory;
    /**
     * Becomes false once the wrapped adapter reports no items, which hides the headers too.
     */
    private boolean hasItems;

    // section headers keyed by their position in this adapter
    private SparseArray<Section> sectionHeaders;
    private RecyclerView.Adapter wrappedAdapter;

    /**
     * firstPosition is the wrapped position the header comes before, and sectionedPosition is
     * filled in by setSections. layoutId doubles as the view type, so it must not be 0.
     */
    public static class Section {
        int firstPosition;
        int sectionedPosition;
        int layoutId;
        public Section(int position, int layoutId) {
            this.firstPosition = position;
            this.layoutId = layoutId;
        }
    }

    public SectionedAdapter(final Context context, RecyclerView.Adapter base) {
        this.sectionHeaders = new SparseArray<>();
        this.hasItems = true;
        this.wrappedAdapter = base;
        this.context = context;
        // Every change is turned into a full refresh; its ranges are not translated to sectioned
        // positions.
        this.wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasItems = wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyDataSetChanged();

            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return ((hasItems) ? wrappedAdapter.getItemCount() + sectionHeaders.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return (isHeaderPosition(position)) ? sectionHeaders.get(position).layoutId : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // The wrapped adapter receives -1 as its view type.
            return wrappedAdapter.onCreateViewHolder(parent, viewType -1);
        } else {
            //load our view.
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(viewType, parent, false);
            return itemFactory.onCreateViewHolder(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            itemFactory.onBindViewHolder(holder, position);
        } else {
            wrappedAdapter.onBindViewHolder(holder, getWrappedPosition(position));
        }
    }

    public void setItemFactory(HeaderViewCallbacks factory) {
        try {
            this.itemFactory = factory;
        } catch (ClassCastException cause) {

        }
    }

    /**
     * Sorts the given array in place by firstPosition, then shifts each header by the number of
     * headers before it. Example: firstPositions 0 and 3 become header positions 0 and 4, with the
     * wrapped item at 3 sitting at 5. Sections with equal starts keep their order, since the
     * object sort is stable, and land on consecutive positions.
     */
    public void setSections(Section[] sections) {
        sectionHeaders.clear();

        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section o, Section o1) {
                return (o.firstPosition == o1.firstPosition) ? 0 : ((o.firstPosition < o1.firstPosition) ? -1 : 1);
            }
        });

        int offset = 0; // offset positions for the headers we're adding
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            // Keys rise strictly with each section, which suits SparseArray.append.
            sectionHeaders.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Headers get ids counting down from Integer.MAX_VALUE by header index, while other rows
        // use the wrapped adapter's ids.
        return isHeaderPosition(position) ? Integer.MAX_VALUE - sectionHeaders.indexOfKey(position) : wrappedAdapter.getItemId(getWrappedPosition(position));
    }

    /**
     * Subtracts one for each header at or before position, walking the headers in ascending key
     * order until one lies beyond it. With headers at 0 and 4, position 5 maps to 3 and position 2
     * maps to 1, while a header position returns -1.
     */
    public int getWrappedPosition(int position) {
        if (isHeaderPosition(position)) { return -1; }
        int offset = 0;
        for (int i = 0; i < sectionHeaders.size(); ++i) {
            if (sectionHeaders.valueAt(i).sectionedPosition <= position) { --offset; }
            else { break; }
        }
        return position + offset;
    }

    public boolean isHeaderPosition(int position) {
        return sectionHeaders.get(position) != null;
    }
}
