/*
 * Supplies an ExpandableListView with the current user's meal logs from the eight hours before a
 * reference time, in the reverse of the order getMealLogsInRange returns. reloadMeals, which the
 * constructor calls, joins each log to its meal and contents through MealDao and wraps them in a
 * MealWrapper. Each wrapper is one group. Its children are a time row at index 0 followed by the
 * meal contents, so every child index past 0 is shifted by one. Group rows show the label, the
 * HH:mm consumed time and a points percentage. When a meal's stored points are 0, that percentage
 * is recomputed with FodmapCalculator.
 */
package app.database;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirovo.pressdemo.DataTypes.Meal;
import com.prirovo.pressdemo.DataTypes.MealContent;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.DataTypes.MealWrapper;
import com.prirovo.pressdemo.R;
import com.prirovo.pressdemo.AppSettings;

import app.charts.FodmapCalculator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MealExpandableAdapter extends BaseExpandableListAdapter {
    private final Context context;
    /**
     * Epoch milliseconds that end the loaded window and serve as "now" for the "minutes ago" text.
     */
    private final long referenceTime;
    /**
     * Replaced as a whole by reloadMeals; never null after construction.
     */
    private List<MealWrapper> meals;

    /**
     * Can be called again to refresh the list; notifyDataSetChanged makes the view redraw with the
     * new list.
     */
    public void reloadMeals() {
        int userId = AppSettings.getUserId();

        MealDao mealDao = new MealDao();

        // Four hours is 14,400,000 ms, and the window spans twice that. A reference of 30,000,000
        // loads logs from 1,200,000 to 30,000,000.
        final long fourHours = 4 * 60 * 60 * 1000;
        LinkedHashMap<Long, MealLog> logs = mealDao.getMealLogsInRange(userId,
                referenceTime - (2 * fourHours),
                referenceTime);
        List<MealWrapper> wrappers = new ArrayList<MealWrapper>();
        for (Map.Entry<Long, MealLog> entry : logs.entrySet()) {
            // The log is matched to its meal by created_on, and the contents are then loaded by
            // the meal's own meal_created_on.
            Meal meal = mealDao.getMealByCreatedOn(entry.getValue().created_on, userId);
            ArrayList<FoodSuggestion> contents = new ArrayList<>(mealDao.getMealContents(meal.meal_created_on, userId));

            MealWrapper wrapper = new MealWrapper(meal, entry.getValue(), contents, true, false);
            wrapper.sortContentsDescendingByFodmaps();

            wrappers.add(wrapper);
        }
        Collections.reverse(wrappers);

        meals = wrappers;
        notifyDataSetChanged();
    }

    public MealExpandableAdapter(Context context, long referenceTime) {
        meals = new ArrayList<>();

        this.context = context;
        this.referenceTime = referenceTime;

        reloadMeals();
    }

    /**
     * Sums p_points over all loaded meals, reading each meal and its contents again from the
     * database. A stored 0 is replaced by FodmapCalculator's adjusted value cut to an int, so 37.8
     * counts as 37. The computed value is not saved.
     */
    public int getTotalPoints() {
        int totalPoints = 0;
        MealDao mealDao = new MealDao();

        for (int i = 0; i <= meals.size() - 1; i++) {
            MealWrapper wrapper = meals.get(i);
            if (wrapper == null) {
                continue;
            }
            Meal meal = mealDao.getMealByCreatedOn(wrapper.created_on, wrapper.uid);
            List<MealContent> contents = mealDao.getMealContents(wrapper.created_on, wrapper.uid);
            if (meal.p_points == 0) {
                meal.p_points = (int) new FodmapCalculator().fromContents(contents).getFodmapAdjusted();
            }
            totalPoints += meal.p_points;
        }

        return totalPoints;
    }

    @Override
    public int getGroupCount() {
        return meals.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A meal with 3 contents reports 4 children.
        return meals.get(groupPosition).contents.size()
                + 1;// First item is the time indicating the meal's consumed_on time
    }

    @Override
    public Object getGroup(int groupPosition) {
        return meals.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (childPosition == 0) {
            // First item, no child, only a time
            return null;
        }

        // Child 1 maps to content 0 because of the leading time row.
        return meals.get(groupPosition).getMealContents().get(childPosition - 1);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The log time doubles as the group id.
        return meals.get(groupPosition).logged_on;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        if (childPosition == 0) {
            // First item, no child, only a time
            return meals.get(groupPosition).logged_on;
        }
        // Content rows use the food id, so two entries of the same food share an id.
        return meals.get(groupPosition).getMealContents().get(childPosition - 1).fid;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        MealWrapper item = (MealWrapper) getGroup(groupPosition);
        MealDao mealDao = new MealDao();

        // Inflator
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            convertView = layoutInflater.inflate(R.layout.item_breath_explanation_meal_group, parent, false);
        }

        // Set content title
        TextView title = convertView.findViewById(R.id.tv_meal_title);
        title.setText(item.label);

        // Set content tag
        TextView tag = convertView.findViewById(R.id.tv_meal_tag);
        // The tag is hidden for every group.
        tag.setVisibility(View.GONE);

        // Set logged time
        String hourMin = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(item.consumed_on));
        // consumed_on is shown in 24-hour HH:mm in the device's default time zone.
        TextView tv_hourMin = convertView.findViewById(R.id.tv_meal_time);
        tv_hourMin.setVisibility(View.VISIBLE);
        tv_hourMin.setText(hourMin);

        // Set meal RDA
        Meal meal = mealDao.getMealByCreatedOn(item.created_on, item.uid);
        List<MealContent> contents = mealDao.getMealContents(item.created_on, item.uid);
        // When no meal row is found, the points view is left as it was.
        if (meal != null) {
            // Same fallback as getTotalPoints: a stored 0 is replaced by the calculated value, for
            // display only.
            if (meal.p_points == 0) {
                meal.p_points = (int) new FodmapCalculator().fromContents(contents).getFodmapAdjusted();
            }

            // AppSettings can hide the points; otherwise they show with a percent sign, for
            // example "37%".
            if (AppSettings.isRdaHidden()) {
                convertView.findViewById(R.id.tv_meal_rda).setVisibility(View.GONE);
            }
            else {
                convertView.findViewById(R.id.tv_meal_rda).setVisibility(View.VISIBLE);
                ((TextView)convertView.findViewById(R.id.tv_meal_rda)).setText(meal.p_points + "%");
            }
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            convertView = layoutInflater.inflate(R.layout.item_breath_explanation_meal_child, parent, false);
        }
        TextView contentTitle = convertView.findViewById(R.id.tv_content_title);
        ImageView clock = convertView.findViewById(R.id.iv_clock);

        if (childPosition == 0) {
            // First item, the time
            MealWrapper group = (MealWrapper) getGroup(groupPosition);
            // Integer division gives whole minutes, so 150,000 ms gives 2.
            long minutesAgo = (referenceTime - group.consumed_on) / 60000;
            // Below 60 minutes the minutes template is used; 60 to 119 gives the fixed one-hour
            // text; anything longer gives whole hours, so 185 minutes shows 3.
            if (minutesAgo < 60) {
                String template = context.getResources().getString(R.string.breath_feedback_minutes_ago);
                contentTitle.setText(String.format(template, minutesAgo));
            }
            else if (minutesAgo < 120) {
                contentTitle.setText(context.getResources().getString(R.string.breath_feedback_1_hour_ago));
            }
            else {
                String template = context.getResources().getString(R.string.breath_feedback_hours_ago);
                contentTitle.setText(String.format(template, minutesAgo / 60));
            }
            // The clock icon is shown only on the time row and hidden on content rows.
            clock.setVisibility(View.VISIBLE);
        }
        else {
            // Normal item
            MealContent item = (MealContent) getChild(groupPosition, childPosition);
            contentTitle.setText(item.label);
            clock.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child, the time row included, reports as selectable.
        return true;
    }
}
