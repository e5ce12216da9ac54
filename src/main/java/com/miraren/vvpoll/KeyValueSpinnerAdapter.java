/*
 * Supplies spinner rows for SpinnerKeyValue items, using the spinner_item layout for both the
 * closed spinner and its drop-down. Both view methods reuse a recycled view when one is given and
 * pass it to bindView. bindView labels the row with the item's toString text, translated through
 * VVPollApp unless translate was turned off, and applies the native typeface.
 */
package com.miraren.vvpoll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miraren.kdovp.models.SpinnerKeyValue;

import java.util.ArrayList;

public class KeyValueSpinnerAdapter extends ArrayAdapter<SpinnerKeyValue>
{
    /**
     * Defaults to true, so the two-argument constructor always translates.
     */
    private boolean translate = true;
    Context context;
    ArrayList<SpinnerKeyValue> items;
    
    public KeyValueSpinnerAdapter(Context context,
                                  ArrayList<SpinnerKeyValue> data)
    {
        super(context, 0, data);
        this.context = context;
        this.items = data;
    }

    public KeyValueSpinnerAdapter(Context context, ArrayList<SpinnerKeyValue> data, boolean translate)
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
     * The label is whatever toString returns, so that text is both what is shown and the key
     * passed to translate.
     */
    public View bindView(int position, View convertView)
    {
    	SpinnerKeyValue item = items.get(position);
        TextView tv = convertView.findViewById(R.id.text_spinner_item);
        tv.setText(isTranslate() ? VVPollApp.getInstance().translate(item.toString()) : item.toString());
        AppUtils.applyNativeFace(context, tv);
        return convertView;
    }
}
