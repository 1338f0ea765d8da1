// Stand-in for Big Nerd Ranch expandable-recycler-view 1.0 (com.bignerdranch.expandablerecyclerview), written for this project: only the members the app calls.
package com.bignerdranch.expandablerecyclerview.ViewHolder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.ClickListeners.ParentItemClickListener;

/** Holds a group row; a tap on the row expands or collapses it through the adapter. */
public class ParentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ParentItemClickListener parentItemClickListener;
    private boolean expanded;

    public ParentViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setParentItemClickListener(ParentItemClickListener listener) {
        this.parentItemClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        if (parentItemClickListener != null && position != RecyclerView.NO_POSITION) {
            parentItemClickListener.onParentItemClickListener(position);
        }
    }
}
