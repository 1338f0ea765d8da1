package app.challenge;

import com.prirovo.pressdemo.R;

import expandable.ExpandableItem;

import java.util.List;

/**
 * This is an expandable row for one challenge food, keyed by food id. Its child items stay null
 * until setItems is called.
 */
public class ChallengeItem implements ExpandableItem {
    private int iconRes;
    private int foodId;
    private List<Object> items;

    public ChallengeItem(int foodId) {
        this.foodId = foodId;
        // The row starts with the down-arrow icon, and setIconRes changes it.
        this.iconRes = R.drawable.ic_arrow_down;
    }

    @Override
    public List<Object> getItems() {
        return items;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getFoodId() {
        return foodId;
    }

    public void setItems(List<Object> items) {
        this.items = items;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }
}
