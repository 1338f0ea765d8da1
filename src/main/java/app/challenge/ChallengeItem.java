package app.challenge;

import com.prirovo.pressdemo.R;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;

import java.util.List;

/**
 * This is an expandable row for one challenge food, keyed by food id. Its child items stay null
 * until setChildObjectList is called.
 */
public class ChallengeItem implements ParentObject {
    private int iconRes;
    private int foodId;
    private List<Object> items;

    public ChallengeItem(int foodId) {
        this.foodId = foodId;
        // The row starts with the down-arrow icon, and setIconRes changes it.
        this.iconRes = R.drawable.ic_arrow_down;
    }

    @Override
    public List<Object> getChildObjectList() {
        return items;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getFoodId() {
        return foodId;
    }

    @Override
    public void setChildObjectList(List<Object> items) {
        this.items = items;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }
}
