/*
 * Binds contact fields to list rows: each row shows a field's Name and Value, and tapping a row
 * with a non-empty Value opens a tel: URI. The dialer icon appears only for rows that have a
 * number. The list passed to the constructor is kept as is and read by position.
 */
package com.miraren.vvpoll.profile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.kdovp.models.GetJSONResponseHelper;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder>{

    private List<GetJSONResponseHelper.Field> contacts;
    private Context    context;

    public ContactsAdapter(Context ctx, List<GetJSONResponseHelper.Field> contactNumberList) {
        contacts = contactNumberList;
        context = ctx;
    }

    @Override public int getItemCount() {
        return contacts.size();
    }

    /**
     * The click listener captures this field, so a recycled row dials the number it was last bound
     * to.
     */
    public void bindContact(ContactViewHolder contact, int position) {
        final GetJSONResponseHelper.Field field = contacts.get(position);

        contact.type.setText(field.Name);
        AppUtils.applyNativeFace(context,contact.type);

        contact.value.setText(field.Value);
        AppUtils.applyNativeFace(context,contact.value);

        contact.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                try {
                    if (field.Value.length() != 0) {
                        context.startActivity( new Intent(Intent.ACTION_VIEW,
                                Uri.parse("tel://" + field.Value)));
                    }

                    // Runs even when Value is empty and no activity was started.
                    AppUtils.overrideTransition(context,1);

                } catch (Exception e) {
                    // Any failure to start the activity or run the transition is logged, and the
                    // click does nothing more.
                    AppUtils.logError(context,"JSON Error getContactDetails contact click :", e);
                }


            }
        });

        //Show dialer icon only when a number is present
        contact.dialer.setVisibility(field.Value.length() != 0 ? View.VISIBLE : View.GONE);
    }

    @Override public ContactViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View item = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.contact_fragment_item, parent, false);
        return new ContactViewHolder(item);
    }

    @Override public void onBindViewHolder(ContactViewHolder contact, int position) {
        bindContact(contact, position);
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView         type;
        TextView         value;
        ImageView		dialer;

        public ContactViewHolder(View itemView) {
            super(itemView);

            type  = itemView.findViewById(R.id.ctType);
            value  = itemView.findViewById(R.id.ctValue);
            dialer  = itemView.findViewById(R.id.imgDialer);
        }
    }

}
