/*
 * Shows selected foods as a flat list in which top-level meals can be opened to show their
 * ingredients beneath them. setGroups hands in the selected items, and rebuildRows flattens them
 * into rows, each a suggestion paired with its parent id or null. expandedIds decides which meals
 * contribute ingredient rows. Tapping a top-level meal row runs toggleExpand, which either
 * rebuilds all rows or splices one meal's ingredients in after the tapped row; both paths end in
 * notifyDataSetChanged. onBindViewHolder works out each row's amount text, percentage and icon,
 * and walkthrough and progress values in default SharedPreferences steer tutorial steps.
 */
package app.database;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.MealLoggingIconDialog;
import app.food.DayCounter;
import app.charts.ComboMealContents;
import app.charts.FodmapCalculator;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Combo;
import com.prirovo.pressdemo.DataTypes.ComboContent;
import com.prirovo.pressdemo.DataTypes.Food;
import com.prirovo.pressdemo.DataTypes.Meal;
import com.prirovo.pressdemo.DataTypes.MealContent;
import com.prirovo.pressdemo.DataTypes.Units;
import com.prirovo.pressdemo.MealLogActivity;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

public class SelectedFoodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Keyed by item id in insertion order and replaced as a whole by setGroups. onBindViewHolder
     * reads groups.get(id) for every Meal row, so each Meal shown must have its id as a key here.
     */
    private LinkedHashMap<Long, MealLogFoodAdapter.SelectedItem> groups = new LinkedHashMap<>();

    // flattened rows: (<FoodSuggestion, parentId or null>)
    private final List<Pair<FoodSuggestion, Long>> rows = new ArrayList<>();

    // tracks which meals are expanded by id
    private final List<Long> expandedIds = new ArrayList<>();

    /**
     * Source of preferences, drawables, the meal adapter's selected amounts and the delete action
     * used by openMeal.
     */
    MealLogActivity activity;

    /**
     * Used to look foods up by id for whole-unit labels and to expand combos into their contents.
     */
    FoodSearchAdapter foodRepo;

    /**
     * Slot 0 holds the counter recorded for child id 209 and slot 1 the counter for id 168. Each
     * rebuild or insert that meets such a child overwrites its slot.
     */
    private final int[] markerPositions = new int[2];
    private final int rootMealId = 104;
    /**
     * Read from AppSettings only when a holder is created, so a changed setting reaches rows once
     * new holders are made. onBindViewHolder uses the stored value.
     */
    private boolean hidePoints = false;
    private final int rootPlaceholderId = 123;
    private final long rootParentId= 1617274147506L;

    private long currentParentId=rootParentId;

    public SelectedFoodAdapter(MealLogActivity activity) {
        this.activity = activity;
        foodRepo = new FoodSearchAdapter(false);
    }

    public class FoodViewHolder extends RecyclerView.ViewHolder {
        public TextView labelView;
        public TextView amountView;
        public TextView pointsView;
        public TextView subLabelView;
        public ConstraintLayout rowWrapper;
        public ImageView typeIcon;
        public ImageView expandIcon;
        public ImageView editIcon;


        public FoodViewHolder(View row) {
            super(row);

            labelView = row.findViewById(R.id.tvFoodLabel);
            amountView = row.findViewById(R.id.tvFoodAmount);
            subLabelView = row.findViewById(R.id.tvFoodSubLabel);
            rowWrapper = row.findViewById(R.id.rlViewWrapper);
            typeIcon = row.findViewById(R.id.iv_food_type);
            expandIcon = row.findViewById(R.id.iv_expand);
            pointsView = row.findViewById(R.id.tvFoodPoints);
            editIcon = row.findViewById(R.id.iv_edit);

        }
    }
    /**
     * Keeps the passed map itself and re-flattens it at once, so the list shows the new items on
     * the next layout.
     */
    public void setGroups(LinkedHashMap<Long, MealLogFoodAdapter.SelectedItem> newGroups) {
        this.groups = newGroups;
        rebuildRows();
    }

    /**
     * Whole values print without decimals and others with one, in the default locale's format. The
     * unit follows after a space even when it is empty. Example: 2f and "g" give "2 g", 1.5f gives
     * "1.5 g", and 1f with "" gives "1 " with a trailing space, so the result is not empty.
     */
    private String formatAmount(float amount, String unitAbbreviation) {

        String amountStr;
        if ((int) amount == amount)
            amountStr = String.format("%.0f", amount);
        else
            amountStr = String.format("%.1f", amount);

        amountStr += " " + unitAbbreviation;
        return amountStr;
    }

    private void toggleExpand(boolean isMeal, Long parentId, long id, FoodViewHolder holder, SharedPreferences defaultPrefs, View v) {
        // Only top-level meal rows react. Ingredient rows and non-meal rows leave both the list
        // and the tutorial untouched.
        if (!isMeal || parentId != null) return;
        // Collapsing needs a full rebuild because rebuildRows is the only place that drops a
        // meal's ingredient rows.
        if (expandedIds.contains(id)) {
            expandedIds.remove(id);
            rebuildRows();
        } else {
            expandedIds.add(id);
            // Expanding relies on the holder's layout position matching the index in rows, since
            // insertRows reads the clicked id from that index.
            insertRows(holder.getLayoutPosition());
        }
        // Runs after both expand and collapse. Step 5 at progress 1 shows the next tutorial step.
        // Step 4 at progress 9 first stores step 5 under the same key that getWalkthroughStep
        // reads, then shows it.
        if (getWalkthroughStep() == 5 && getUserProgress() == 1) {
            activity.showTutorialStep();
        } else if (getWalkthroughStep() == 4 && getUserProgress() == 9) {
            defaultPrefs.edit().putInt("6wp walkthrough steps", 5).apply();
            activity.showWalkthroughStep(5);
        }
    }

    /**
     * Removes the tapped item through the activity, using the ids stored as tags on the edit icon;
     * the parent id tag is null for top-level rows. During walkthrough step 7 at progress 1 it
     * passes the fixed ids 104 and 1617274147506 instead of the tags. These are the same values as
     * rootMealId and rootParentId.
     */
    private void openMeal(View v) {
        if (getWalkthroughStep() == 7 && getUserProgress() == 1) activity.deleteSelectedItem(104L, 1617274147506L);
        else
            activity.deleteSelectedItem((Long) v.getTag(R.id.meal_id), (Long) v.getTag(R.id.meal_parent_id));
    }



    /**
     * Each top-level item goes in at index 0, so parents end up in reverse insertion order.
     * Children are placed directly after their parent, in order. The counter runs across all
     * expanded meals.
     */
    private void rebuildRows() {
        rows.clear();
        int counter=0;
        for (MealLogFoodAdapter.SelectedItem sel : groups.values()) {
            // Worked example: groups A (expanded, children a1 and a2) then B give [A], then [A,
            // a1, a2], then B at index 0, so [B, A, a1, a2]. childPos starts at 1 because the
            // parent has just been placed at index 0.
            rows.add(0, new Pair<>(sel.item, null));
            int childPos = 1;
            if (expandedIds.contains(sel.item.getId())) {
                for (FoodSuggestion child : sel.ingredients) {
                    rows.add(childPos++, new Pair<>(child, sel.item.getId()));
                    // The counter is the 1-based count of ingredient rows added so far across all
                    // expanded meals, not a row index. In the example above a1 gets 1 and a2 gets
                    // 2, even though they sit at rows 2 and 3.
                    ++counter;
                    if(child.getId()==209){
                        recordMarker(counter,child.getId());
                        Log.d("Onion :", String.valueOf(counter));
                    }
                    if(child.getId()==168){
                        recordMarker(counter, child.getId());
                        Log.d("Garlic :", String.valueOf(counter));
                    }

                }
            }
        }
        // A full refresh is needed since the whole list was cleared and rebuilt.
        notifyDataSetChanged();
    }

    /**
     * The children of the meal at row i are added in order starting at i+1. Children of meals
     * that were already expanded are left as they are. The append branch only runs when the
     * insert position is past the end.
     */
    private void insertRows(int i) {
        // Unlike rebuildRows, the counter restarts at 0, so a marker recorded here is the child's
        // 1-based place within the clicked meal's ingredients only.
        int counter = 0;
        // i must be a valid index into rows. The clicked row's id selects which group's
        // ingredients are inserted.
        long clickedId = rows.get(i).first.getId();
        int pos = i + 1;
        for (MealLogFoodAdapter.SelectedItem sel : groups.values()) {
            if (sel.item.getId() == clickedId) {
                for (FoodSuggestion child : sel.ingredients) {
                    // Example: clicking row 0 of [B, A], where B has children b1 and b2, inserts
                    // them at 1 and 2, giving [B, b1, b2, A].
                    if(pos <= rows.size()) rows.add(pos++, new Pair<>(child, sel.item.getId()));
                     else rows.add(new Pair<>(child, sel.item.getId()));
                     ++counter;
                    if(child.getId()==209){
                        recordMarker(counter, child.getId());
                        Log.d("Onion :", String.valueOf(counter));
                    }
                    if(child.getId()==168){
                        recordMarker(counter, child.getId());
                        Log.d("Garlic :", String.valueOf(counter));
                    }
                }
            }
        }


        notifyDataSetChanged();
    }

    /**
     * Ids other than 209 and 168 are ignored. The value stored is whatever counter the caller
     * passes.
     */
    public void recordMarker(int markerPosition, long id){
        if(id==209)
            markerPositions[0]=markerPosition;
        else if(id==168)
            markerPositions[1]=markerPosition;
    }


    /**
     * Only ids of meals in the current groups are removed. The rebuild then lists every one of
     * those meals collapsed.
     */
    public void collapseAll() {
        for (MealLogFoodAdapter.SelectedItem sel : groups.values()) {
            expandedIds.remove(sel.item.getId());
        }
        rebuildRows();
    }

    /**
     * Reads the preference fresh on each call and returns 0 when nothing was ever stored.
     */
    public int getUserProgress() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt("User progress", 0);
    }

    /**
     * Reads the preference fresh on each call and returns -1 when nothing was ever stored, which
     * matches none of the steps checked in this class.
     */
    public int getWalkthroughStep() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt("6wp walkthrough steps", -1);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        hidePoints = AppSettings.isPointsHidden();
        // There is a single view type. attachToRoot is false because RecyclerView attaches the row
        // itself.
        View row = inflater.inflate(R.layout.selected_food_item_list, parent, false);
        return new FoodViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {

        // The cast holds because onCreateViewHolder only creates FoodViewHolder instances.
        FoodViewHolder foodHolder = (FoodViewHolder) holder;
        var row = rows.get(pos);
        FoodSuggestion item = row.first;
        Long parentId = row.second;

        final long id = item.getId();
        final boolean isMeal = item.getIsMeal();

        // bold for top-level rows, normal for ingredients
        foodHolder.labelView.setText(AppUtils.truncate(item.getSuggestionLabel(), 22));
        foodHolder.labelView.setTypeface(null, (parentId == null ? Typeface.BOLD : Typeface.NORMAL));
        // The sub-label is hidden for every row type.
        foodHolder.subLabelView.setVisibility(View.GONE);

        if (hidePoints) {
            foodHolder.pointsView.setVisibility(View.GONE);
        } else {
            foodHolder.pointsView.setVisibility(View.VISIBLE);
        }
        // Progress 1 or 7 hides the points. The Combo, Meal and MealContent branches below set the
        // visibility again, so this only lasts for rows of other types.
        if (activity.getUserProgress() == 1 || activity.getUserProgress() == 7) foodHolder.pointsView.setVisibility(View.GONE);
        // unit display...
        String unitToDisplay = "";
        // A combo shows its amount only with a non-empty natural-unit label and a positive amount.
        // Otherwise the text stays empty and the amount view is hidden below.
        if (item instanceof Combo) {
            Combo combo = (Combo) item;
            if (combo.nu_label != null && !combo.nu_label.isEmpty() && combo.amount > 0)
                unitToDisplay = formatAmount(combo.amount, (combo.nu_label));
        }

        if (item instanceof MealContent) {
            MealContent mealContent = (MealContent) item;
            float amount = mealContent.getAmount();
            String unitLabel = "";
            // Whole units take the food's natural-unit label when the food is found and has one;
            // otherwise the label is empty and the text becomes, say, "3 ". Other units come from
            // the Units.LABEL map.
            if (mealContent.units_id == Units.WHOLE_UNITS) {
                Food food = foodRepo.getFoodById(mealContent.fid);
                if (food != null) {
                    if (food.hasNaturalUnitLabel())
                        unitLabel = food.nu_label;
                }
            }
            else unitLabel = Units.LABEL.get(mealContent.units_id);
            unitToDisplay = formatAmount(amount, unitLabel);

        }
        else if (item instanceof ComboContent) {
            ComboContent comboContent = (ComboContent) item;
            float amount = comboContent.getAmount();
            String unitLabel = "";
            if (comboContent.units_id== Units.WHOLE_UNITS) {
                if (comboContent.combo_nu_label != null) {
                    unitLabel = comboContent.combo_nu_label;
                    // With a label and a positive ratio the amount is scaled, so 2 with ratio 0.5
                    // gives 1 followed by the label. With a ratio of 0 or less, or no label, the
                    // amount is kept and shown as "recipe", for example "2 recipe".
                    if (comboContent.combo_recipe_serving_ratio > 0)
                        amount = amount * comboContent.combo_recipe_serving_ratio;
                    else unitLabel = "recipe";
                } else unitLabel = "recipe";
            } else unitLabel = Units.LABEL.get(comboContent.units_id);
            unitToDisplay = formatAmount(amount, unitLabel);
        }
        if (item instanceof Meal) {
            // The amount comes from the activity's meal adapter and defaults to 1 when the meal is
            // not there. The empty unit still yields text like "1 ", so the amount view stays
            // visible.
            MealLogFoodAdapter.SelectedItem selectedItem = activity.mealAdapter.selectedItems.get(item.getId());
            float mealAmount = 1f;
            if (selectedItem != null) {
                mealAmount = selectedItem.amount;
            }
            unitToDisplay = formatAmount(mealAmount, "");
            foodHolder.subLabelView.setVisibility(View.GONE);
        }

        // "Testing Tool" is stored as the string "true" or "false". When it is "true", the first
        // bound row with id 642 shows the fixed text "15 g" and the flag is reset to "false", so
        // this applies only once.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String boolString = defaultPrefs.getString("Testing Tool", String.valueOf(false));
        boolean test = boolString.equals(String.valueOf(true));
        if (test && id == 642L) {
            foodHolder.amountView.setText("15 g");
            defaultPrefs.edit().putString("Testing Tool", String.valueOf(false)).apply();
        } else
            foodHolder.amountView.setText(unitToDisplay);

        // Only an empty string hides the view. Any other value makes it visible again, so a
        // recycled holder shows its amount.
        if (unitToDisplay.equals("")) foodHolder.amountView.setVisibility(View.GONE);
        else foodHolder.amountView.setVisibility(View.VISIBLE);

        if (item instanceof Combo)
        {
            // The combo is expanded into its meal contents. The percentage is the rounded adjusted
            // value followed by "%", so 37.6 gives "38%".
            ComboMealContents contents = new ComboMealContents((Combo) item, foodRepo);
            List<MealContent> mealContents = contents.getAllMeals();
            FodmapCalculator calc = new FodmapCalculator();
            FodmapCalculator.MealResult mealResult = calc.fromContents(mealContents);
            if (hidePoints) {
                foodHolder.pointsView.setVisibility(View.GONE);
            } else {
                foodHolder.pointsView.setVisibility(View.VISIBLE);
                String pointStr = String.format("%s", Math.round(mealResult.getFodmapAdjusted()));
                foodHolder.pointsView.setText(pointStr + "%");
            }
            foodHolder.typeIcon.setVisibility(View.VISIBLE);
            foodHolder.subLabelView.setVisibility(View.GONE);
        }


        if (item instanceof Meal) {
            DayCounter dayCounter = new DayCounter();
            // Each ingredient is cast to MealContent, so every ingredient of a Meal must be one.
            List<MealContent> mealContents = groups.get(id)
                    .ingredients
                    .stream()
                    .map(t -> (MealContent) t)
                    .collect(Collectors.toList());
            FodmapCalculator.MealResult mealResult = new FodmapCalculator().fromContents(mealContents);

            if (hidePoints) {
                foodHolder.pointsView.setVisibility(View.GONE);
            } else {
                foodHolder.pointsView.setVisibility(View.VISIBLE);
                String pointStr = String.format("%s", Math.round(mealResult.getFodmapAdjusted()));
                foodHolder.pointsView.setText(pointStr + "%");
            }
            List<?> mealLogs = dayCounter.getMealLogs(
                    id, AppSettings.getUserId());

            // A meal counts as custom when DayCounter returns any logs for its id and the current
            // user. The icon then depends on whether the meal is custom and whether it has more
            // than one ingredient.
            boolean isCustom = mealLogs.size() > 0;
            if (isCustom) {
                foodHolder.typeIcon.setImageDrawable(
                        mealContents.size() > 1 ? activity.getDrawable(R.drawable.ic_your_meals_custom) :
                                activity.getDrawable(R.drawable.ic_custom_ingredient));
            } else {
                foodHolder.typeIcon.setImageDrawable(
                        mealContents.size() > 1 ? activity.getDrawable(R.drawable.ic_your_meals) :
                                activity.getDrawable(R.drawable.ic_built_in_ingredient)
                );
            }
        } else if (item instanceof MealContent) {
            MealContent mealContent = (MealContent) item;
            // A value of 0 marks a built-in ingredient: it gets its own percentage from a one-item
            // list, and its icon opens the logging dialog. Custom ingredients show a fixed "0 %"
            // instead.
            if (mealContent.custom_food_created_on == 0) {
                List<MealContent> mealContentList = new ArrayList<>();
                mealContentList.add(mealContent);
                FodmapCalculator.MealResult mealResult = new FodmapCalculator().fromContents(mealContentList);
                if (hidePoints) {
                    foodHolder.pointsView.setVisibility(View.GONE);
                } else {
                    foodHolder.pointsView.setVisibility(View.VISIBLE);
                    String pointStr = String.format("%s", Math.round(mealResult.getFodmapAdjusted()));
                    foodHolder.pointsView.setText(pointStr + "%");
                }
                foodHolder.typeIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_built_in_ingredient));
                foodHolder.typeIcon.setOnClickListener(v -> onAddClick(v));
            } else {
                foodHolder.typeIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_custom_ingredient));
                if(!hidePoints){
                    foodHolder.pointsView.setVisibility(View.VISIBLE);
                    foodHolder.pointsView.setText("0 %");
                }
                else foodHolder.pointsView.setVisibility(View.GONE);
            }
        }

        // row click to toggle expand
        foodHolder.rowWrapper.setTag(id);
        // The lambda captures this bind's values, so a rebind replaces the listener with one for
        // the new row.
        foodHolder.rowWrapper.setOnClickListener(v -> {
            toggleExpand(isMeal, parentId, id, foodHolder, defaultPrefs,v);
        });
        // openMeal reads both tags back from the tapped view.
        foodHolder.editIcon.setTag(R.id.meal_id, id);
        foodHolder.editIcon.setTag(R.id.meal_parent_id, parentId);
        foodHolder.editIcon.setOnClickListener(v -> openMeal(v));

        // The arrow points up for expanded meals and down otherwise.
        final int iconRes = expandedIds.contains(id) ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down;
        foodHolder.expandIcon.setImageResource(iconRes);
        // expand icon visible only for top-level meals
        foodHolder.expandIcon.setVisibility(isMeal && parentId == null ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }


    private void onAddClick(View view) {
        // The tapped view is not read, and the dialog always opens with the same arguments.
        AppUtils.showDialog(activity, MealLoggingIconDialog.Companion.newInstance(0, false));
    }



}
