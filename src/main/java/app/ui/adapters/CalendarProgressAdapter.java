/*
 * Shows one row per day in a RecyclerView, drawing how many meal logs and breath test logs each
 * day has and whether the day counts as complete. setLogs turns two date-keyed maps into three
 * parallel lists (meal logs, breath logs, dates) indexed by adapter position, and computes
 * nearestDate from the current time. onBindViewHolder reads the three lists at the same position
 * and uses nearestDate to decide which days are marked, faded or clickable. onViewRecycled puts
 * each holder back to its default look, because binding sets some properties only in some
 * branches. Taps on enabled days go to the listener given to setDayClickListener.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.DataTypes.Test;
import com.prirovo.pressdemo.R;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class CalendarProgressAdapter extends RecyclerView.Adapter<CalendarProgressAdapter.DayViewHolder> {

    /**
     * Meal logs per day, in the iteration order of the map passed to setLogs. Its size is the item
     * count, so breathLogs and dates must hold at least as many entries for binding to stay in
     * range.
     */
    private List<List<MealLog>> mealLogs = new ArrayList<>();
    private List<List<Test>> breathLogs = new ArrayList<>();
    /**
     * Meal-log keys in the same order as mealLogs, so dates.get(i) is the day whose logs are
     * mealLogs.get(i).
     */
    private List<Long> dates = new ArrayList<>();
    private int selectedIndex = -1;
    private OnDayClickListener clickListener;
    /**
     * Date chosen by findNearestDate in setLogs, or 0 when no date qualifies. Binding compares
     * each day with it to place the today marker, fade later days and decide clickability. When it
     * is 0, every positive date compares greater, so all such days are faded and get no click
     * listener.
     */
    private long nearestDate;

    @Override
    public int getItemCount() {
        return mealLogs.size();
    }

    /**
     * Returns the stored date value itself, not its start of day, so binding can compare it with
     * dates entries by equality.
     */
    private long findNearestDate(List<Long> dates, long currentTimeMillis) {
        int index = -1;
        long minDiff = Long.MAX_VALUE;
        // Only dates whose AppUtils.startOfDay value is before currentTimeMillis are candidates.
        // Among them the one closest to now in either direction wins, and on a tie the earlier
        // index is kept because the comparison is strict. For example, with candidates 100 and 200
        // and a current time of 250, the differences are 150 and 50, so 200 is returned.
        for (int i = 0, size = dates.size(); i < size; i++) {
            if (AppUtils.startOfDay(dates.get(i)) < currentTimeMillis) {
                long timeDiff = Math.abs(dates.get(i) - currentTimeMillis);
                if (timeDiff < minDiff) {
                    minDiff = timeDiff;
                    index = i;
                }
            }
        }
        // With no candidate, including an empty list, 0 is returned instead of a date.
        if (index == -1) {
            return 0;
        } else {
            return dates.get(index);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {

        // All three lists are read at the same position, so breathLogs and dates must be at least
        // as long as mealLogs.
        List<MealLog> mealLog = mealLogs.get(position);
        int breathCount = breathLogs.get(position).size();
        long dateTimeMillis = dates.get(position);

        String dayString = AppUtils.getDayNumberString(dateTimeMillis);
        // The day string is split on single spaces. The first token is shown as the day name and
        // the second as the day number, so a string with fewer than two tokens makes get(1) throw.
        List<String> dateInfo = StringsKt.split(dayString, new String[]{" "}, false, 0);
        String day = dateInfo.get(0);
        String date = dateInfo.get(1);

        // Column titles appear only on the first row. Every other row sets them invisible, which
        // also covers holders reused from position 0.
        holder.getMealsTitleView().setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        holder.getBreathsTitleView().setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);

        holder.getDayNumberView().setText(date);
        holder.getDayNameView().setText(day);

        // A day counts as complete with at least two meal logs and at least three breath logs; for
        // example 2 and 3 qualifies, but 2 and 2 does not. There is no else branch, so an
        // incomplete day relies on onViewRecycled having restored the default colours and hidden
        // icons.
        if (mealLog.size() > 1 && breathCount > 2) {
            holder.getProgressCompleteIcon().setVisibility(View.VISIBLE);
            holder.getProgressCompleteBg().setVisibility(View.VISIBLE);
            holder.getDayNumberView().setTextColor(CustomApplication.getAppContext().getResources().getColor(R.color.colorPrimaryNight));
            holder.getDayNameView().setTextColor(CustomApplication.getAppContext().getResources().getColor(R.color.colorPrimaryNight));
            holder.getDayBackground().setBackgroundTintList(CustomApplication.getAppContext().getResources().getColorStateList(R.color.colorPrimaryLight, null));
        }

        // Days after the nearest date get no click listener. Any listener a recycled holder was
        // given earlier is cleared here for those days.
        if (dateTimeMillis <= nearestDate) {
            holder.getDayBackground().setOnClickListener(view -> {
                clickListener.onDayClick(dateTimeMillis);
            });
        } else {
            holder.getDayBackground().setOnClickListener(null);
        }

        // Only the exact nearestDate gets the today marker. Later dates are dimmed to 0.3 alpha,
        // while earlier dates keep the full alpha that onViewRecycled restores.
        if (dateTimeMillis == nearestDate) {
            holder.getTodayView().setVisibility(View.VISIBLE);
        } else if (dateTimeMillis > nearestDate) {
            holder.getDayBackground().setAlpha(0.3f);
            holder.getDayNameView().setAlpha(0.3f);
            holder.getDayNumberView().setAlpha(0.3f);
        }

        // With one meal, the complete icon and view are left untouched, which after onViewRecycled
        // means gone. Two or more meals dim both bars to 0.8 and show the complete icon and view.
        switch (mealLog.size()) {
            case 0:
                holder.getFirstMealView().setAlpha(0.2f);
                holder.getSecondMealView().setAlpha(0.2f);
                holder.getMealCompleteIcon().setVisibility(View.GONE);
                holder.getProgressCompleteMealView().setVisibility(View.GONE);
                break;
            case 1:
                holder.getFirstMealView().setAlpha(1f);
                holder.getSecondMealView().setAlpha(0.2f);
                break;
            default:
                holder.getFirstMealView().setAlpha(0.8f);
                holder.getSecondMealView().setAlpha(0.8f);
                holder.getMealCompleteIcon().setVisibility(View.VISIBLE);
                holder.getProgressCompleteMealView().setVisibility(View.VISIBLE);
        }

        // Breath logs follow the same pattern with three bars. One or two logs light that many
        // bars fully, and three or more dim all bars to 0.8 and show the complete icon and view.
        switch (breathCount) {
            case 0:
                holder.getFirstBreathView().setAlpha(0.2f);
                holder.getSecondBreathView().setAlpha(0.2f);
                holder.getThirdBreathView().setAlpha(0.2f);
                holder.getBreathCompleteIcon().setVisibility(View.GONE);
                holder.getProgressCompleteView().setVisibility(View.GONE);
                break;
            case 1:
                holder.getFirstBreathView().setAlpha(1f);
                holder.getSecondBreathView().setAlpha(0.2f);
                holder.getThirdBreathView().setAlpha(0.2f);
                break;
            case 2:
                holder.getFirstBreathView().setAlpha(1f);
                holder.getSecondBreathView().setAlpha(1f);
                holder.getThirdBreathView().setAlpha(0.2f);
                break;
            default:
                holder.getFirstBreathView().setAlpha(0.8f);
                holder.getSecondBreathView().setAlpha(0.8f);
                holder.getThirdBreathView().setAlpha(0.8f);
                holder.getBreathCompleteIcon().setVisibility(View.VISIBLE);
                holder.getProgressCompleteView().setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Every row inflates the same layout, so there is a single view type; the holder looks up
        // its child views once in its constructor rather than on each bind.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_calendar_day_reset_progress, parent, false);
        Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
        return new DayViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(DayViewHolder holder) {
        // Resets every property that binding may change: alpha, title visibility, complete icons,
        // today marker, text colours, background tint and bar states. The next binding then starts
        // from the default look. The click listener is not touched here, because onBindViewHolder
        // always sets or clears it.
        holder.getDayBackground().setAlpha(1f);
        holder.getDayNameView().setAlpha(1f);
        holder.getDayNumberView().setAlpha(1f);
        holder.getMealsTitleView().setVisibility(View.INVISIBLE);
        holder.getBreathsTitleView().setVisibility(View.INVISIBLE);
        holder.getProgressCompleteIcon().setVisibility(View.INVISIBLE);
        holder.getProgressCompleteBg().setVisibility(View.INVISIBLE);
        holder.getMealCompleteIcon().setVisibility(View.INVISIBLE);
        holder.getBreathCompleteIcon().setVisibility(View.INVISIBLE);
        holder.getTodayView().setVisibility(View.INVISIBLE);
        holder.getDayNumberView().setTextColor(CustomApplication.getAppContext().getResources().getColor(R.color.colorPrimaryLight));
        holder.getDayNameView().setTextColor(CustomApplication.getAppContext().getResources().getColor(R.color.colorPrimaryLight));
        holder.getDayBackground().setBackgroundTintList(CustomApplication.getAppContext().getResources().getColorStateList(R.color.iconGrey, null));
        holder.getFirstBreathView().setAlpha(0.2f);
        holder.getSecondBreathView().setAlpha(0.2f);
        holder.getThirdBreathView().setAlpha(0.2f);
        holder.getBreathCompleteIcon().setVisibility(View.GONE);
        holder.getProgressCompleteView().setVisibility(View.GONE);
        holder.getFirstMealView().setAlpha(0.2f);
        holder.getSecondMealView().setAlpha(0.2f);
        holder.getMealCompleteIcon().setVisibility(View.GONE);
        holder.getProgressCompleteMealView().setVisibility(View.GONE);
    }

    /**
     * Both maps are expected to have the same keys in the same iteration order, because values are
     * taken by position and paired by index with the meal-log keys. nearestDate is computed once
     * here from the current time, so it stays fixed until setLogs runs again.
     */
    public final void setLogs(Map<Long, List<MealLog>> mealLogs, Map<Long, List<Test>> breathLogs) {
        Intrinsics.checkNotNullParameter(mealLogs, "mealLogs");
        Intrinsics.checkNotNullParameter(breathLogs, "breathLogs");

        this.mealLogs = CollectionsKt.toList(mealLogs.values());
        this.breathLogs = CollectionsKt.toList(breathLogs.values());
        Set<Long> mealLogKeys = mealLogs.keySet();
        Collection<Long> longList =
                new ArrayList<>(CollectionsKt.collectionSizeOrDefault(mealLogKeys, 10));
        // Keys are copied into a list of longs and then deduplicated; the result keeps the map's
        // order.
        for (Number number : mealLogKeys) {
            longList.add(number.longValue());
        }
        this.dates = CollectionsKt.toList(CollectionsKt.distinct(longList));
        nearestDate = findNearestDate(dates,System.currentTimeMillis());
    }

    /**
     * Must be called before any day at or before nearestDate is tapped, because the click handler
     * in onBindViewHolder calls clickListener directly.
     */
    public final void setDayClickListener(@NonNull CalendarProgressAdapter.OnDayClickListener progressClickListener) {
        Intrinsics.checkNotNullParameter(progressClickListener, "progressClickListener");
        clickListener = progressClickListener;
    }


    /**
     * Holds the child views of one day row. They are looked up once in the constructor and then
     * read through the getters during binding and recycling.
     */
    public static final class DayViewHolder extends RecyclerView.ViewHolder {

        private final TextView todayView;
        private final TextView dayNameView;
        private final TextView dayNumberView;
        private final ImageView progressCompleteBg;
        private final ImageView progressCompleteIcon;
        private final ConstraintLayout dayBackground;
        private final View firstMealView;
        private final View secondMealView;
        private final ImageView mealCompleteIcon;
        private final View progressCompleteView;
        private final ImageView breathCompleteIcon;
        private final View firstBreathView;
        private final View secondBreathView;
        private final View thirdBreathView;
        private final View progressCompleteMealView;
        private final TextView mealsTitleView;
        private final TextView breathsTitleView;

        public final View getProgressCompleteView() {
            return progressCompleteView;
        }

        public final ImageView getBreathCompleteIcon() {
            return breathCompleteIcon;
        }

        public final View getFirstBreathView() {
            return firstBreathView;
        }

        public final View getThirdBreathView() {
            return thirdBreathView;
        }

        public final View getSecondBreathView() {
            return secondBreathView;
        }

        public final TextView getBreathsTitleView() {
            return breathsTitleView;
        }

        public final ConstraintLayout getDayBackground() {
            return dayBackground;
        }

        public final ImageView getProgressCompleteIcon() {
            return progressCompleteIcon;
        }

        public final ImageView getProgressCompleteBg() {
            return progressCompleteBg;
        }

        public final View getProgressCompleteMealView() {
            return progressCompleteMealView;
        }

        public final ImageView getMealCompleteIcon() {
            return mealCompleteIcon;
        }

        public final View getFirstMealView() {
            return firstMealView;
        }

        public final View getSecondMealView() {
            return secondMealView;
        }

        public final TextView getMealsTitleView() {
            return mealsTitleView;
        }

        public final TextView getDayNameView() {
            return dayNameView;
        }

        public final TextView getDayNumberView() {
            return dayNumberView;
        }

        public final TextView getTodayView() {
            return todayView;
        }

        /**
         * Each lookup is checked for null, so a layout missing one of these ids fails here with an
         * exception naming the lookup. The casts also require each id to point at the view type it
         * is stored as.
         */
        public DayViewHolder(@NonNull View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View today = itemView.findViewById(R.id.tv_today);
            Intrinsics.checkNotNullExpressionValue(today, "itemView.findViewById(R.id.tv_today)");
            this.todayView = (TextView) today;
            View dayName = itemView.findViewById(R.id.tv_day_name);
            Intrinsics.checkNotNullExpressionValue(dayName, "itemView.findViewById(R.id.tv_day_name)");
            this.dayNameView = (TextView) dayName;
            View dayNumber = itemView.findViewById(R.id.tv_day_number);
            Intrinsics.checkNotNullExpressionValue(dayNumber, "itemView.findViewById(R.id.tv_day_number)");
            this.dayNumberView = (TextView) dayNumber;
            View completeBg = itemView.findViewById(R.id.iv_progress_complete_bg);
            Intrinsics.checkNotNullExpressionValue(completeBg, "itemView.findViewById(R.\u2026.iv_progress_complete_bg)");
            this.progressCompleteBg = (ImageView) completeBg;
            View completeIcon = itemView.findViewById(R.id.iv_progress_complete);
            Intrinsics.checkNotNullExpressionValue(completeIcon, "itemView.findViewById(R.id.iv_progress_complete)");
            this.progressCompleteIcon = (ImageView) completeIcon;
            View background = itemView.findViewById(R.id.calendar_day_background);
            Intrinsics.checkNotNullExpressionValue(background, "itemView.findViewById(R.\u2026.calendar_day_background)");
            this.dayBackground = (ConstraintLayout) background;
            View firstMeal = itemView.findViewById(R.id.view_first_meal);
            Intrinsics.checkNotNullExpressionValue(firstMeal, "itemView.findViewById(R.id.view_first_meal)");
            this.firstMealView = firstMeal;
            View secondMeal = itemView.findViewById(R.id.view_second_meal);
            Intrinsics.checkNotNullExpressionValue(secondMeal, "itemView.findViewById(R.id.view_second_meal)");
            this.secondMealView = secondMeal;
            View completeMeal = itemView.findViewById(R.id.view_progress_complete_meal);
            Intrinsics.checkNotNullExpressionValue(completeMeal, "itemView.findViewById(R.\u2026w_progress_complete_meal)");
            this.progressCompleteMealView = completeMeal;
            View mealComplete = itemView.findViewById(R.id.iv_meal_complete);
            Intrinsics.checkNotNullExpressionValue(mealComplete, "itemView.findViewById(R.id.iv_meal_complete)");
            this.mealCompleteIcon = (ImageView) mealComplete;
            View firstBreath = itemView.findViewById(R.id.view_first_breath);
            Intrinsics.checkNotNullExpressionValue(firstBreath, "itemView.findViewById(R.id.view_first_breath)");
            this.firstBreathView = firstBreath;
            View secondBreath = itemView.findViewById(R.id.view_second_breath);
            Intrinsics.checkNotNullExpressionValue(secondBreath, "itemView.findViewById(R.id.view_second_breath)");
            this.secondBreathView = secondBreath;
            View thirdBreath = itemView.findViewById(R.id.view_third_breath);
            Intrinsics.checkNotNullExpressionValue(thirdBreath, "itemView.findViewById(R.id.view_third_breath)");
            this.thirdBreathView = thirdBreath;
            View progressComplete = itemView.findViewById(R.id.view_progress_complete);
            Intrinsics.checkNotNullExpressionValue(progressComplete, "itemView.findViewById(R.id.view_progress_complete)");
            this.progressCompleteView = progressComplete;
            View breathComplete = itemView.findViewById(R.id.iv_progress_breath_complete);
            Intrinsics.checkNotNullExpressionValue(breathComplete, "itemView.findViewById(R.\u2026progress_breath_complete)");
            this.breathCompleteIcon = (ImageView) breathComplete;
            View mealsTitle = itemView.findViewById(R.id.mealsTitle);
            Intrinsics.checkNotNullExpressionValue(mealsTitle, "itemView.findViewById(R.id.mealsTitle)");
            this.mealsTitleView = (TextView) mealsTitle;
            View breathsTitle = itemView.findViewById(R.id.breathsTitle);
            Intrinsics.checkNotNullExpressionValue(breathsTitle, "itemView.findViewById(R.id.breathsTitle)");
            this.breathsTitleView = (TextView) breathsTitle;
        }
    }

    /**
     * Receives the tapped day's date in milliseconds, exactly as stored in the dates list.
     */
    public interface OnDayClickListener {
        void onDayClick(long date);
    }
}
