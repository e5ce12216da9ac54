/*
 * Supplies RecyclerView holder creation from a given view and type, and binding at a position.
 */
package com.miraren.vvpoll;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface HeaderViewCallbacks {
    void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

    RecyclerView.ViewHolder onCreateViewHolder(View view, int type);
}
