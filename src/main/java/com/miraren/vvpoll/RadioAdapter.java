/*
 * Keeps one chosen index across recycled rows: onBindViewHolder draws each row's check from
 * selectedIndex, and select moves that index and rebinds only the old and new rows, so the check
 * moves without a full refresh. The listener is picked up once, in the constructor, from the
 * context.
 */
package com.miraren.vvpoll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A list in which one row at a time is chosen, like a radio group. Tapping a row checks it,
 * unchecks the one checked before, and reports its index to the hosting context when that
 * implements OnSelectItemListener. Subclasses give each row its text.
 */
public abstract class RadioAdapter<T> extends RecyclerView.Adapter<RadioAdapter.RadioViewHolder> {

    public interface OnSelectItemListener {
        void onSelectItem(int index);
    }

    protected final Context context;
    protected final ArrayList<T> items;
    /**
     * -1 means nothing is chosen yet, and getSelectedIndex returns -1 until the first tap.
     */
    private int selectedIndex = -1;
    private OnSelectItemListener listener;

    public RadioAdapter(Context context, ArrayList<T> items) {
        this.context = context;
        this.items = items;
        if (context instanceof OnSelectItemListener) {
            listener = (OnSelectItemListener) context;
        }
    }

    /** The text shown for the row at position. */
    protected abstract CharSequence getItemText(int position);

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public RadioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_radio_item, parent, false);
        return new RadioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RadioViewHolder holder, int position) {
        holder.radio.setText(getItemText(position));
        holder.radio.setChecked(position == selectedIndex);
        // The click reads the holder's adapter position at tap time instead of capturing position,
        // because a holder may later be bound to another row.
        View.OnClickListener select = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(holder.getAdapterPosition());
            }
        };
        holder.radio.setOnClickListener(select);
        // Both the button and the whole row select, so a tap anywhere on the row counts.
        holder.itemView.setOnClickListener(select);
    }

    private void select(int position) {
        // A holder with no current adapter position reports NO_POSITION; returning here keeps -1
        // from becoming the selection.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int previous = selectedIndex;
        selectedIndex = position;
        // With row 2 checked, a tap on row 5 rebinds rows 2 and 5. Tapping row 5 again rebinds
        // only row 5 and still calls the listener.
        if (previous != -1 && previous != position) {
            notifyItemChanged(previous);
        }
        notifyItemChanged(position);
        if (listener != null) {
            listener.onSelectItem(position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    public static class RadioViewHolder extends RecyclerView.ViewHolder {
        RadioButton radio;

        public RadioViewHolder(View itemView) {
            super(itemView);
            radio = itemView.findViewById(R.id.radio);
        }
    }
}
