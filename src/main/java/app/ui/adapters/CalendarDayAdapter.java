/*
 * Shows one row per day with its name, number and two meal markers, styled by how many meals the
 * day holds and where it falls against today. setMealLogs keeps the map's values as per-row meal
 * lists and, separately, the sorted keys as per-row timestamps, then picks as today the timestamp
 * nearest now among days that have begun. Bind reads both lists at one position, so rows match
 * only when the map iterates its keys in ascending order. Days after today are dimmed and not
 * clickable; other rows report their timestamp to the OnMealClickListener, and onViewRecycled
 * restores the default look.
 */
package app.ui.adapters;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.R;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class CalendarDayAdapter extends RecyclerView.Adapter<CalendarDayAdapter.DayViewHolder> {
    /**
     * Meal lists per row, in the map's iteration order; its size is the row count.
     */
    private List<List<MealLog>> mealsByDay = new ArrayList<>();
    /**
     * Day timestamps per row, sorted ascending and read at the same index as mealsByDay.
     */
    private List<Long> dayTimestamps = new ArrayList<>();
    /**
     * One of the values in dayTimestamps, chosen by findClosestDate; bind compares each row's date
     * to it both by equality and by order.
     */
    private long todayMillis;
    private int selectedPosition = -1;
    private CalendarDayAdapter.OnMealClickListener clickListener;

    /**
     * Both lists and todayMillis are replaced together here from the same map; an empty map makes
     * findClosestDate throw.
     */
    public void setMealLogs(Map<Long, List<MealLog>> mealLogs) {
        Intrinsics.checkNotNullParameter(mealLogs, "mealLogs");
        mealsByDay = CollectionsKt.toList(mealLogs.values());
        // The size hint only presizes the list; every key is copied in by the loop below.
        Collection<Long> dayTimestampsUnsorted = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(mealLogs.keySet(), 10));
        for (long item : mealLogs.keySet()) {
            dayTimestampsUnsorted.add(item);
        }
        // Ascending sort, so keys iterated as 300, 100, 200 are stored as 100, 200, 300.
        dayTimestamps = CollectionsKt.toList(CollectionsKt.sorted(
                dayTimestampsUnsorted));

        long currentTime = System.currentTimeMillis();
        // Taken against the clock at the time of this call, so today does not advance until new
        // logs are set.
        todayMillis = findClosestDate(dayTimestamps, currentTime);
    }

    /**
     * The listener is read at click time, and with none set the click does nothing.
     */
    private static final void dispatchMealClick(CalendarDayAdapter adapter, long day, View view) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        CalendarDayAdapter.OnMealClickListener listener = adapter.clickListener;
        if (listener != null) {
            listener.onMealClick(day);
        }

    }

    @Override
    public int getItemCount() {
        // dayTimestamps has the same size, since both lists come from one map.
        return mealsByDay.size();
    }

    // Among the days starting before target, the one nearest to it
    private long findClosestDate(List<Long> dates, long target) {
        // The distance uses the raw timestamp, not its start of day. With timestamps at hour 10 of
        // three days in a row and target at hour 9 of the middle day, the last day is skipped when
        // its startOfDay value is not before target, and the middle day wins with a gap of 1 hour
        // against 23.
        long min = Long.MAX_VALUE;
        int minInd = -1;

        for (int i = 0; i < dates.size(); i++) {
            if (AppUtils.startOfDay(dates.get(i)) < target) {
                long diff = Math.abs(dates.get(i) - target);
                if (diff < min) {
                    min = diff;
                    minInd = i;
                }
            }
        }

        // If no day qualifies, including an empty list, minInd stays at -1 and get throws
        // IndexOutOfBoundsException.
        return dates.get(minInd);
    }

    @Override
    public void onBindViewHolder(CalendarDayAdapter.DayViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        final List<MealLog> dayLogs = mealsByDay.get(position);
        long date = dayTimestamps.get(position);
        // The day string is split on spaces and its first two parts used as name and number, so it
        // needs at least one space or get(1) throws.
        List<String> dayNumberString = StringsKt.split(AppUtils.getDayNumberString(date), new String[]{" "}, false, 0);
        String dayName = dayNumberString.get(0);
        String dayNumber = dayNumberString.get(1);
        holder.getDayNumberView().setText(dayNumber);
        holder.getDayNameView().setText(dayName);

        // Two or more meals mark the day complete, which is the same count the default case of the
        // switch below handles.
        if (dayLogs.size() > 1) {
            holder.getProgressCompleteIcon().setVisibility(View.VISIBLE);
            holder.getProgressCompleteBg().setVisibility(View.VISIBLE);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            // An unset preference reads as colorPrimaryNight, so the night colours are the
            // default.
            int theme_pref = sharedPreferences.getInt("Color theme. Dark/Light mode.", R.color.colorPrimaryNight);
            if (theme_pref == R.color.colorPrimaryNight) { // night mode is active
                holder.getDayBackground().setBackgroundTintList(CustomApplication.getAppContext().getResources().getColorStateList(R.color.white, null));
                holder.getDayNumberView().setTextColor(CustomApplication.getAppContext().getResources().getColor(R.color.iconGrey));
                holder.getDayNameView().setTextColor(CustomApplication.getAppContext().getResources().getColor(R.color.iconGrey));
            } else { // lightTheme
                holder.getDayBackground().setBackgroundTintList(CustomApplication.getAppContext().getResources().getColorStateList(R.color.iconGrey, null));
                holder.getDayNumberView().setTextColor(CustomApplication.getAppContext().getResources().getColor(R.color.white));
                holder.getDayNameView().setTextColor(CustomApplication.getAppContext().getResources().getColor(R.color.white));
            }
        }

        switch (dayLogs.size()) {
            case 0:
                holder.getFirstMealView().setAlpha(0.2f);
                holder.getSecondMealView().setAlpha(0.2f);
                holder.getMealCompleteIcon().setVisibility(View.GONE);
                break;
            case 1:
                holder.getFirstMealView().setAlpha(1.0f);
                holder.getSecondMealView().setAlpha(0.2f);
                holder.getMealCompleteIcon().setVisibility(View.GONE);
                break;
            default:
                holder.getFirstMealView().setAlpha(0.8f);
                holder.getSecondMealView().setAlpha(0.8f);
                holder.getMealCompleteIcon().setVisibility(View.VISIBLE);
                // progressCompleteMeal is made visible only here; onViewRecycled hides it again.
                holder.getProgressCompleteMeal().setVisibility(View.VISIBLE);
                break;
        }

        // if current date
        if (date == todayMillis) {
            // Exact equality works because todayMillis is itself one of the stored timestamps.
            holder.getTodayLabel().setVisibility(View.VISIBLE);
        }

        // set future days as transparent
        if (date > todayMillis) {
            // Future days override the meal markers set above, dimming both and hiding the
            // complete icon whatever their meal count.
            holder.getDayBackground().setAlpha(0.3f);
            holder.getDayNameView().setAlpha(0.3f);
            holder.getDayNumberView().setAlpha(0.3f);
            holder.getFirstMealView().setAlpha(0.2f);
            holder.getSecondMealView().setAlpha(0.2f);
            holder.getMealCompleteIcon().setVisibility(View.GONE);
            // Clearing matters because a reused holder may still carry the click handler of an
            // earlier day.
            holder.getDayBackground().setOnClickListener(null);
        } else {
            // The lambda captures this row's timestamp, so the click reports the day bound here.
            holder.getDayBackground().setOnClickListener((view) -> {
                dispatchMealClick(this, date, view);
            });
        }
    }


    @Override
    public CalendarDayAdapter.DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView adds the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calendar_day_progress, parent, false);
        Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
        return new DayViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(CalendarDayAdapter.DayViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Undoes the future-day dimming from bind.
        holder.getDayBackground().setAlpha(1.0f);
        holder.getDayNameView().setAlpha(1.0f);
        holder.getDayNumberView().setAlpha(1.0f);
        // INVISIBLE hides these views but keeps their space in the layout, whereas GONE, used for
        // the meal views below, drops it.
        holder.getProgressCompleteIcon().setVisibility(View.INVISIBLE);
        holder.getProgressCompleteBg().setVisibility(View.INVISIBLE);
        holder.getTodayLabel().setVisibility(View.INVISIBLE);

        // The same preference key and default as in bind choose which set of default colours to
        // restore, undoing the completed-day colours.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        int theme_pref = sharedPreferences.getInt("Color theme. Dark/Light mode.", R.color.colorPrimaryNight);
        if (theme_pref == R.color.colorPrimaryNight) { // night mode is active
            holder.getDayBackground().setBackgroundTintList(CustomApplication.getAppContext().getResources().getColorStateList(R.color.iconGrey, null));
            holder.getDayNumberView().setTextColor(CustomApplication.getAppContext().getResources().getColor(R.color.textSecondary));
            holder.getDayNameView().setTextColor(CustomApplication.getAppContext().getResources().getColor(R.color.textSecondary));
        } else { // lightTheme
            holder.getDayBackground().setBackgroundTintList(CustomApplication.getAppContext().getResources().getColorStateList(R.color.colorPrimaryLight, null));
            holder.getDayNumberView().setTextColor(CustomApplication.getAppContext().getResources().getColor(R.color.iconGrey));
            holder.getDayNameView().setTextColor(CustomApplication.getAppContext().getResources().getColor(R.color.iconGrey));
        }

        holder.getFirstMealView().setAlpha(0.2f);
        holder.getSecondMealView().setAlpha(0.2f);
        holder.getMealCompleteIcon().setVisibility(View.GONE);
        holder.getProgressCompleteMeal().setVisibility(View.GONE);
    }

    /**
     * Replaces any earlier listener; it also applies to rows already bound, because
     * dispatchMealClick reads the field on each click.
     */
    public void setMealClickListener(CalendarDayAdapter.OnMealClickListener mealClickListener) {
        Intrinsics.checkNotNullParameter(mealClickListener, "mealClickListener");
        this.clickListener = mealClickListener;
    }

    public interface OnMealClickListener {
        /**
         * Receives the timestamp of the tapped day, as stored among the map's keys.
         */
        void onMealClick(long day);
    }

    public static final class DayViewHolder extends RecyclerView.ViewHolder {
        private final TextView dayNumberView;
        private final TextView dayNameView;
        private final TextView todayLabel;
        private final ConstraintLayout dayBackground;
        private final ImageView progressCompleteIcon;
        private final ImageView progressCompleteBg;
        private final ImageView mealCompleteIcon;
        private final View progressCompleteMeal;
        private final View firstMealView;
        private final View secondMealView;

        /**
         * Looks up each child once; a layout lacking one of these ids fails with an exception when
         * the holder is created.
         */
        public DayViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View tv = this.itemView.findViewById(R.id.tv_today);
            Intrinsics.checkNotNullExpressionValue(tv, "itemView.findViewById(R.id.tv_today)");
            todayLabel = (TextView) tv;

            View view = this.itemView.findViewById(R.id.tv_day_name);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.tv_day_name)");
            this.dayNameView = (TextView) view;

            view = this.itemView.findViewById(R.id.tv_day_number);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.tv_day_number)");
            this.dayNumberView = (TextView) view;

            view = this.itemView.findViewById(R.id.iv_progress_complete_bg);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.….iv_progress_complete_bg)");
            this.progressCompleteBg = (ImageView) view;

            view = this.itemView.findViewById(R.id.iv_progress_complete);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.iv_progress_complete)");
            this.progressCompleteIcon = (ImageView) view;

            view = this.itemView.findViewById(R.id.calendar_day_background);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.….calendar_day_background)");
            this.dayBackground = (ConstraintLayout) view;

            view = this.itemView.findViewById(R.id.view_first_meal);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.view_first_meal)");
            this.firstMealView = view;

            view = this.itemView.findViewById(R.id.view_second_meal);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.view_second_meal)");
            this.secondMealView = view;

            view = this.itemView.findViewById(R.id.iv_meal_complete);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.iv_meal_complete)");
            this.mealCompleteIcon = (ImageView) view;
            view = this.itemView.findViewById(R.id.view_progress_complete_meal);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.…w_progress_complete_meal)");
            this.progressCompleteMeal = view;

        }

        public final ConstraintLayout getDayBackground() {
            return this.dayBackground;
        }

        public final ImageView getProgressCompleteIcon() {
            return this.progressCompleteIcon;
        }

        public final ImageView getProgressCompleteBg() {
            return this.progressCompleteBg;
        }

        public final View getProgressCompleteMeal() {
            return this.progressCompleteMeal;
        }

        public final ImageView getMealCompleteIcon() {
            return this.mealCompleteIcon;
        }

        public final View getFirstMealView() {
            return this.firstMealView;
        }

        public final View getSecondMealView() {
            return this.secondMealView;
        }

        public final TextView getDayNameView() {
            return this.dayNameView;
        }

        public final TextView getDayNumberView() {
            return this.dayNumberView;
        }

        public final TextView getTodayLabel() {
            return this.todayLabel;
        }
    }
}
