// Stand-in for Big Nerd Ranch expandable-recycler-view 1.0 (com.bignerdranch.expandablerecyclerview), written for this project: only the members the app calls.
package com.bignerdranch.expandablerecyclerview.ClickListeners;

/** Told the adapter position of a group row the user tapped. */
public interface ParentItemClickListener {
    void onParentItemClickListener(int position);
}
