/*
 * Supplies spinner rows for a list of strings, using the spinner_item layout for both the closed
 * spinner and its drop-down. Both view methods reuse a recycled view when one is given and pass it
 * to bindView. bindView sets the text, translated through VVPollApp unless the adapter was built
 * with translate false, and applies the native typeface.
 */
package com.miraren.vvpoll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class StringSpinnerAdapter extends ArrayAdapter<String>
{
    /**
     * Defaults to true, so the two-argument constructor always translates.
     */
    private boolean translate = true;
    Context context;
    ArrayList<String> items;

    public StringSpinnerAdapter(Context context,
                                         ArrayList<String> data)
    {
        super(context, 0, data);
        this.context = context;
        this.items = data;
    }

    public StringSpinnerAdapter(Context context, ArrayList<String> data, boolean translate)
    {
        this(context, data);
        setTranslate(translate);
    }

    private void setTranslate(boolean translate)
    {
        this.translate = translate;
    }

    private boolean isTranslate()
    {
        return this.translate;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent)
    {
        // A view is inflated only when none is recycled. Inflating against the parent with attach
        // false gives it the parent's layout params without adding it to the parent.
        if(convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.spinner_item, parent,
                    false);
        }

        return bindView(position, convertView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.spinner_item, parent,
                    false);
        }

        return bindView(position, convertView);
    }

    /**
     * Reads from items, the same list given to the ArrayAdapter superclass, so positions line up
     * with the superclass count.
     */
    public View bindView(int position, View convertView)
    {

        TextView tv = convertView.findViewById(R.id.text_spinner_item);
        tv.setText(isTranslate() ? VVPollApp.getInstance().translate(items.get(position)): items.get(position));
        AppUtils.applyNativeFace(context, tv);
        return convertView;
    }
}
