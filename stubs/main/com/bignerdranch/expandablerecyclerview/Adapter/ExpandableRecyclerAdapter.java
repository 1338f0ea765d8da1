// Stand-in for Big Nerd Ranch expandable-recycler-view 1.0 (com.bignerdranch.expandablerecyclerview), written for this project: only the members the app calls.
package com.bignerdranch.expandablerecyclerview.Adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.ClickListeners.ParentItemClickListener;
import com.bignerdranch.expandablerecyclerview.Model.ParentObject;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A RecyclerView adapter over group rows (ParentObject) whose children show under them while the group is
 * expanded. mItemList is the flat list of the rows shown: groups and the children of expanded groups.
 */
public abstract class ExpandableRecyclerAdapter<PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ParentItemClickListener {
    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;
    private static final String STATE_EXPANDED = "ExpandableRecyclerAdapter.expanded";

    protected Context mContext;
    protected List<Object> mItemList;
    private final List<? extends ParentObject> mParentItemList;
    private final Set<ParentObject> mExpanded = new HashSet<>();
    private boolean mParentAndIconClickable;

    public ExpandableRecyclerAdapter(Context context, List<? extends ParentObject> parentItemList) {
        mContext = context;
        mParentItemList = parentItemList;
        mItemList = new ArrayList<>(parentItemList);
    }

    public abstract PVH onCreateParentViewHolder(ViewGroup parentViewGroup);

    public abstract CVH onCreateChildViewHolder(ViewGroup childViewGroup);

    public abstract void onBindParentViewHolder(PVH parentViewHolder, int position, Object parentObject);

    public abstract void onBindChildViewHolder(CVH childViewHolder, int position, Object childObject);

    /** A tap on a group row anywhere expands or collapses it. */
    public void setParentAndIconExpandOnClick(boolean clickable) {
        mParentAndIconClickable = clickable;
    }

    /** Rows change at once: this stand-in draws no expand animation. */
    public void setParentClickableViewAnimationDefaultDuration() {
    }

    @Override
    public int getItemViewType(int position) {
        return mItemList.get(position) instanceof ParentObject ? TYPE_PARENT : TYPE_CHILD;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return viewType == TYPE_PARENT ? onCreateParentViewHolder(viewGroup) : onCreateChildViewHolder(viewGroup);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = mItemList.get(position);
        if (item instanceof ParentObject) {
            PVH parentViewHolder = (PVH) holder;
            parentViewHolder.setExpanded(mExpanded.contains(item));
            parentViewHolder.setParentItemClickListener(mParentAndIconClickable ? this : null);
            onBindParentViewHolder(parentViewHolder, position, item);
        } else {
            onBindChildViewHolder((CVH) holder, position, item);
        }
    }

    /** Expands the group at this position of mItemList, or collapses it when it is expanded. */
    @Override
    public void onParentItemClickListener(int position) {
        if (position < 0 || position >= mItemList.size() || !(mItemList.get(position) instanceof ParentObject)) {
            return;
        }
        ParentObject parent = (ParentObject) mItemList.get(position);
        List<Object> children = parent.getChildObjectList();
        int count = children == null ? 0 : children.size();
        if (mExpanded.remove(parent)) {
            for (int i = 0; i < count; i++) {
                mItemList.remove(position + 1);
            }
            notifyItemChanged(position);
            notifyItemRangeRemoved(position + 1, count);
        } else {
            mExpanded.add(parent);
            if (count > 0) {
                mItemList.addAll(position + 1, children);
            }
            notifyItemChanged(position);
            notifyItemRangeInserted(position + 1, count);
        }
    }

    /** Saves which groups are expanded, by their index in the group list. */
    public void onSaveInstanceState(Bundle savedInstanceStateBundle) {
        // Nothing in this stub reads this list back. The library restores expansion through
        // onRestoreInstanceState, which this stub does not have, so a new adapter always starts
        // with every group collapsed.
        ArrayList<Integer> expanded = new ArrayList<>();
        for (int i = 0; i < mParentItemList.size(); i++) {
            if (mExpanded.contains(mParentItemList.get(i))) {
                expanded.add(i);
            }
        }
        savedInstanceStateBundle.putIntegerArrayList(STATE_EXPANDED, expanded);
    }
}
