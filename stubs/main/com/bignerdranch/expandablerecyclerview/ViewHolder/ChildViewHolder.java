// Stand-in for Big Nerd Ranch expandable-recycler-view 1.0 (com.bignerdranch.expandablerecyclerview), written for this project: only the members the app calls.
package com.bignerdranch.expandablerecyclerview.ViewHolder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Holds a child row. */
public class ChildViewHolder extends RecyclerView.ViewHolder {
    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
