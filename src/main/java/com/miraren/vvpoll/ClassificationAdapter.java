/*
 * Shows Classification entries in a RecyclerView and narrows them by typed search text. The list
 * passed in as currentList is the one displayed, and filter clears and refills it. A copy taken at
 * construction restores that list when the search is empty; otherwise sourceCommunities is the
 * pool searched. Clicks go to the hosting Context when it implements ClassificationItemListener,
 * with the current displayed list and the tapped position.
 */
package com.miraren.vvpoll;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraren.kdovp.models.Classification;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClassificationAdapter extends RecyclerView.Adapter<ClassificationAdapter.CommunityViewHolder> {

    private Context context;
    /**
     * Snapshot of currentList taken in the constructor; filter never changes it, so an empty
     * search always returns to the starting list.
     */
    private List<Classification> originalCommunities;
    /**
     * Same object as the caller's currentList, so filtering changes the caller's list as well.
     */
    private List<Classification> displayedCommunities;
    private List<Classification> sourceCommunities;
    private ClassificationItemListener listener;
    public interface ClassificationItemListener
    {
        void onCommunityClick(List<Classification> communities,int position);
    }

    public ClassificationAdapter(Context context, List<Classification> currentList, List<Classification> sourceCommunities) {
        this.sourceCommunities = sourceCommunities;
        this.displayedCommunities = currentList;
        this.context = context;
        this.originalCommunities = new ArrayList<>();
        this.originalCommunities.addAll(this.displayedCommunities);
        setListener(context);
    }

    /**
     * A context that does not implement the interface leaves listener null instead of failing
     * construction.
     */
    private void setListener(Context context)
    {
        try
        {
            //if context implements listener, register it else ignore : This is to allow optional impl
            this.listener = (ClassificationItemListener) context;
        }
        catch(ClassCastException ex)
        {

        }
    }

    @Override
    public int getItemCount() {
        return displayedCommunities.size();
    }

    @Override
    public CommunityViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return newViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(CommunityViewHolder holder, int position) {
        bindView(holder, position);
    }

    public static class CommunityViewHolder extends RecyclerView.ViewHolder
    {
        TextView nameText;
        ImageView arrowImage;

        public CommunityViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.txtCommName);
            arrowImage = itemView.findViewById(R.id.imgArrow);
        }
    }

    /**
     * Shows Name when the app language is "ENG" or NativeName is empty, otherwise the native text
     * built by AppUtils from whitespace-separated words. The translated "Suggest New Community"
     * row is greyed, and the arrow shows only when More has entries.
     */
    public void bindView(CommunityViewHolder holder, int position) {
        Classification comm = displayedCommunities.get(position);
        if(VVPollApp.getInstance().getLanguage().equals("ENG") || comm.NativeName.length() == 0)
        {
            holder.nameText.setText(comm.Name);
        }
        else
        {
            holder.nameText.setText(AppUtils.buildTextForLanguage(context, comm.NativeName, "\\s+"));
        }

        if(comm.Name.equals(VVPollApp.getInstance().translate("Suggest New Community")) )
        {
            holder.nameText.setTextColor(Color.GRAY);
        }
        else
        {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.text_color));
        }

        if(comm.More.size() > 0)
        {
            holder.arrowImage.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.arrowImage.setVisibility(View.GONE);
        }
        // The handler captures position at bind time and passes the whole displayed list, so the
        // receiver looks up the tapped item itself.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                {
                    listener.onCommunityClick(displayedCommunities, position);
                }
            }
        });
    }

    public CommunityViewHolder newViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_my_community_list_item, null);
        return new CommunityViewHolder(v);
    }

    /**
     * Every space-separated word of the lowercased text must start a word in the name, because
     * both sides are prefixed with a space. For "pa sh", " patel shah" matches, while "tel" fails
     * because " tel" is absent. Names that repeat in sourceCommunities, compared lowercased, are
     * shown only once.
     */
    public void filter(String text)
    {
        String finalText = text.toLowerCase(Locale.getDefault());
        displayedCommunities.clear();
        String[] filterText = finalText.trim().toLowerCase().split(" ");
        int length = filterText.length;
        List<String> added = new ArrayList<>();
        // Empty text restores the snapshot rather than all of sourceCommunities. Text of only
        // spaces is not empty here: it trims to a single empty word, and " " matches every name,
        // so every source entry is kept.
        if(finalText.length()==0)
        {
            displayedCommunities.addAll(originalCommunities);
        }
        else
        {
            for(Classification community : sourceCommunities)
            {
                String str = (" " + community.Name).toLowerCase();
                if(added.contains(str))
                {
                    continue;
                }
                added.add(str);
                boolean found = true;
                for(int i=0;i<length;i++)
                {
                    if(str.contains(" " + filterText[i]))
                    {

                    }
                    else
                    {
                        found = false;
                        break;
                    }
                }
                if(found)
                {
                    displayedCommunities.add(community);
                }
            }
        }
        // The whole list is refreshed because any number of rows may have been added or removed.
        notifyDataSetChanged();
    }
}
