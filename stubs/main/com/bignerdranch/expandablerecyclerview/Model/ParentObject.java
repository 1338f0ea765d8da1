// Stand-in for Big Nerd Ranch expandable-recycler-view 1.0 (com.bignerdranch.expandablerecyclerview), written for this project: only the members the app calls.
package com.bignerdranch.expandablerecyclerview.Model;

import java.util.List;

/** A group row of an ExpandableRecyclerAdapter; its children are the rows shown under it when expanded. */
public interface ParentObject {
    List<Object> getChildObjectList();

    void setChildObjectList(List<Object> childObjectList);
}
