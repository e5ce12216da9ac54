/*
 * Feeds an expandable list whose groups are surname strings and whose children come from a map
 * keyed by those strings; each child row is a small search form. In a row, the first and middle
 * name buttons open a centered dialog with a letter grid. The grid shows A to Z when the app
 * language is "ENG", otherwise the keys of the app's glyph map, and the picked item is stored as
 * the button's text and tag. Submit requires a first letter, then packs gender, surname and
 * letters into a Bundle and starts ListMembersActivity. Labels go through the app's translate
 * call.
 */
package com.miraren.vvpoll;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miraren.kdovp.models.DDCommValues;
import com.miraren.vvpoll.profile.LabelAdapter;
import com.miraren.vvpoll.profile.ListMembersActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SurnameSelectAdapter extends BaseExpandableListAdapter {

    /**
     * Returned by getGroupId for every group position.
     */
    public int groupId = 0;
    public Context context;
    private RadioGroup genderGroup;
    private List<String> groups;
    /**
     * Keys must equal the group strings. getChild and getChildrenCount look children up by group
     * name, and a group with no entry makes them throw NullPointerException.
     */
    private HashMap<String, List<String>> childrenByGroup;
    /**
     * Read on submit: when SurnameTranslations contains the group title, the LastName sent is the
     * Surnames entry at the same group position.
     */
    DDCommValues commValues;
    /**
     * Holds the dialog currently open so the grid click handler can dismiss it. It is replaced
     * each time a dialog is shown.
     */
    private Dialog surnameDialog;
    Button firstNameButton, middleNameButton, submitButton;
    /**
     * Items shown in the most recent dialog; null until the first dialog opens.
     */
    List<String> letters = null;

    public SurnameSelectAdapter(Context context, DDCommValues commValues, List<String> groups, HashMap<String, List<String>> children) {
        this.groups = groups;
        this.childrenByGroup = children;
        this.context = context;
        this.commValues = commValues;
    }

    /**
     * Does nothing when AppUtils.isFinishing reports the context as finishing. Otherwise it starts
     * ListMembersActivity with the given extras.
     */
    private void openMembersList(Bundle b) {
        if (AppUtils.isFinishing(this.context))
            return;
        Intent i = new Intent(this.context,
                ListMembersActivity.class);
        i.putExtras(b);
        context.startActivity(i);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Positions must be valid: an out-of-range index throws from the lists.
        return this.childrenByGroup.get(this.groups.get(groupPosition)).get(
                childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the position within the group, so ids repeat across groups.
        return childPosition;
    }

    /**
     * Grid items used when the app language is "ENG".
     */
    private String[] alphabet = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};


    /**
     * anchor is the clicked button, and its id decides which button receives the picked item.
     */
    private void showSurnameDialog(final View anchor) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_window, null, false);
        float[] outerR = new float[]{10, 10, 10, 10, 10, 10, 10, 10};
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(Color.WHITE);
        layout.setBackgroundResource(R.drawable.rounded);
        surnameDialog = new Dialog(this.context);
        surnameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        surnameDialog.setContentView(layout);
        surnameDialog.setCancelable(true);
        surnameDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams wmlp = surnameDialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER;
        int h, w, mh;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        surnameDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The height cap is 80% of the screen height and the width is 90% of the screen width. For
        // example, on a 1080 x 1920 px display the width is 972 px and the height cap is 1536 px.
        mh = Math.round(displayMetrics.heightPixels * 0.80f);
        w = Math.round(displayMetrics.widthPixels * 0.90f);
        GridView gridView = surnameDialog.findViewById(R.id.gvSurname);
        // For other languages the items are the glyph map's keys, in the order that map's keySet
        // returns them.
        letters = VVPollApp.getInstance().getLanguage().equals("ENG") ? Arrays.asList(alphabet) : new ArrayList<>(VVPollApp.getInstance().getGlyphMap().keySet());
        gridView.setAdapter(new LabelAdapter(this.context, R.layout.link_adapter_grid_item, letters));
        // h is the grid's layout height. The window takes the smaller of h and mh, so a taller
        // grid is limited to 80% of the screen height.
        h = gridView.getLayoutParams().height;
        wmlp.height = mh > h ? h : mh;
        wmlp.width = w;
        this.surnameDialog.show();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The dialog closes first. The chosen item is written both as button text for
                // display and as the tag, which submit reads.
                surnameDialog.dismiss();
                String cap = String.valueOf(parent.getItemAtPosition(position));
                switch (anchor.getId()) {
                    case R.id.btnSelectFN:
                        ((Button) anchor).setText(cap);
                        anchor.setTag(cap);
                        break;
                    case R.id.btnSelectMN:
                        ((Button) anchor).setText(cap);
                        anchor.setTag(cap);
                        break;
                }
                AppUtils.applyNativeFace(context, anchor);
            }
        });
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.select_surname_child, null);
        }
        // These fields are overwritten on every child bind; the dialog and submit handlers use the
        // views of their own child row.
        genderGroup = convertView.findViewById(R.id.radioGender);
        RadioButton radioMale = convertView.findViewById(R.id.radioMale);
        RadioButton radioFemale = convertView.findViewById(R.id.radioFemale);
        TextView fnLabel = convertView.findViewById(R.id.FN);
        TextView mnLabel = convertView.findViewById(R.id.MN);
        TextView genderLabel = convertView.findViewById(R.id.txtGender);
        firstNameButton = convertView.findViewById(R.id.btnSelectFN);
        middleNameButton = convertView.findViewById(R.id.btnSelectMN);
        submitButton = convertView.findViewById(R.id.btnSubmit);
        final RadioGroup rowGender = genderGroup;
        final Button rowFirst = firstNameButton, rowMiddle = middleNameButton;
        // Tags are reset to empty on every bind, so a letter picked earlier is lost when the row
        // is rebound. An empty tag is what submit treats as no selection.
        firstNameButton.setTag("");
        middleNameButton.setTag("");
        fnLabel.setText(VVPollApp.getInstance().translate("First Name starts with"));
        mnLabel.setText(VVPollApp.getInstance().translate("Middle Name starts with") + " (" + VVPollApp.getInstance().translate("Optional") + ")");
        genderLabel.setText(VVPollApp.getInstance().translate("Select Gender"));
        radioMale.setText(VVPollApp.getInstance().translate("Male"));
        radioFemale.setText(VVPollApp.getInstance().translate("Female"));
        firstNameButton.setText(VVPollApp.getInstance().translate("A...Z >"));
        middleNameButton.setText(VVPollApp.getInstance().translate("A...Z >"));
        submitButton.setText(VVPollApp.getInstance().translate("Submit"));
        firstNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SurnameSelectAdapter.this.showSurnameDialog(v);
            }
        });
        middleNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SurnameSelectAdapter.this.showSurnameDialog(v);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty first-name tag shows a prompt dialog and returns without starting
                // anything.
                String rowFirstName = (String) rowFirst.getTag();
                if (rowFirstName.length() == 0) {
                    AppUtils.showActionDialog(context, "", "Select first name", context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 11, false);
                    return;
                }
                // Any checked id other than radioMale, including -1 when nothing is checked, is
                // sent as Female.
                int selectedId = rowGender.getCheckedRadioButtonId();
                Bundle bp = new Bundle();
                bp.putString("Gender", selectedId == R.id.radioMale ? "Male" : "Female");
                String surname = (String) SurnameSelectAdapter.this.getGroup(groupPosition);
                // Example: if SurnameTranslations contains the title at position 2, LastName is
                // Surnames.get(2), so Surnames must line up with group positions. Otherwise the
                // title itself is sent, while LastNameTitle is always the displayed title.
                bp.putString("LastName", ((commValues.SurnameTranslations != null) &&
                        (commValues.SurnameTranslations.size() != 0) &&
                        commValues.SurnameTranslations.contains(surname)) ?
                        commValues.Surnames.get(groupPosition) : surname);
                bp.putString("LastNameTitle", (String) SurnameSelectAdapter.this.getGroup(groupPosition));
                bp.putString("FirstName", rowFirstName);
                // MiddleName is the empty string when no middle letter was picked.
                bp.putString("MiddleName", (String) rowMiddle.getTag());
                // IsSearch is added only when the adapter's context is a VPActivity.
                if (context instanceof VPActivity)
                    bp.putBoolean("IsSearch", true);
                openMembersList(bp);
            }
        });
        AppUtils.applyNativeFace(context, convertView);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.childrenByGroup.get(this.groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return this.groupId;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }
        int color;
        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setText(headerTitle);
        ImageView imgIndicator = convertView.findViewById(R.id.imgIndicator);
        // Both branches set the arrow and the background, because a recycled view may come from a
        // group in the other state.
        if (isExpanded) {
            imgIndicator.setImageResource(R.drawable.ic_arrow_down);
            color = context.getResources().getColor(R.color.silver);
        } else {
            imgIndicator.setImageResource(R.drawable.ic_arrow_right);
            color = Color.WHITE;
        }
        convertView.setBackgroundColor(color);
        AppUtils.applyNativeFace(context, convertView);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because the ids are not unique: getGroupId gives one value for all groups, and
        // child ids repeat across groups.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
