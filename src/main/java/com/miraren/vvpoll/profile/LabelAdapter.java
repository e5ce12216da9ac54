/*
 * Feeds a list of label strings to an AdapterView, inflating the given layout for each new row and
 * writing the label into its grid_item_label text view with the app's native typeface.
 */
package com.miraren.vvpoll.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;

import java.util.List;

public class LabelAdapter extends BaseAdapter {

    private final List<String> labels;
    int layoutResId;
    private Context context;

    public LabelAdapter(Context context, int layoutResId, List<String> labels) {
        this.layoutResId = layoutResId;
        this.context = context;
        this.labels = labels;

    }

    private View createView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent; the AdapterView attaches the returned view itself.
        return inflater.inflate(layoutResId, null);
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(final int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {


        // A recycled row is reused as it is, so only a null convertView costs an inflate, while
        // the text and typeface are set again on every call.
        View v = convertView;
        if (v == null) {
            v = createView(parent);
        }

        // instance views
        TextView label = v.findViewById(R.id.grid_item_label);

        // set values
        label.setText(labels.get(position));
        AppUtils.applyNativeFace(context, label);

        return v;
    }

}
