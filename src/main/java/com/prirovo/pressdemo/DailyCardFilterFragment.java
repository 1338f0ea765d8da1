/*
 * Lets the user edit the daily card filter held on MainActivity, one category at a time: date,
 * breath, meals, symptoms, sleep, stress and period. onCreate copies the activity's filter, and
 * every toggle, slider, picker and text field writes only into that copy. Apply hands the copy to
 * the activity, while Close or a drag dismissal leave the activity's filter untouched. The static
 * counters filterCount and savedFilterCount persist across fragment instances and drive the count
 * badge. The viewCreated flag keeps listener callbacks that run during view setup from writing
 * into the copy.
 */
package com.prirovo.pressdemo;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.prirovo.pressdemo.R.id.*;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.prirovo.pressdemo.CustomView.RoundCheckView;
import com.prirovo.pressdemo.DataTypes.DailyCardFilter;

import app.charts.AnalyticsLogger;
import app.dialogs.DateRangePickerDialog;
import app.fragments.HomeFragment;
import app.util.KeyboardUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DailyCardFilterFragment extends Fragment
{
    /**
     * Working number of enabled categories, shown in the badge. It goes up in onCategoryToggled
     * and down in clearFilterCategory. onCreateView zeroes it when nothing was applied, and
     * closeFilter rolls it back to savedFilterCount.
     */
    private static int filterCount = 0;

    /**
     * Host activity, cast in onCreate. It owns the applied filter (dailyCardFilter) and the
     * homeFragment that returnToHome replaces.
     */
    private MainActivity mainActivity;
    /**
     * Working copy that all edits go into. It reaches the activity only through onApplyClicked, or
     * through resetFilters, which hands over a fresh copy.
     */
    private DailyCardFilter filter;
    /**
     * Category count at the last Apply or reset. Because it is static, the next fragment instance
     * can show the badge for the filter that is already applied.
     */
    private static int savedFilterCount = 0;
    /**
     * Stays false until onCreateView has populated and wired every view. While it is false, the
     * slider, text and checkbox handlers only update labels and do not write into filter.
     */
    private boolean viewCreated = false;

    /**
     * Maps each category toggle id to its container. Only the keys are iterated here, to attach
     * the shared click listener and to restore every category. HashMap order is undefined, but
     * each key is handled on its own, so order does not matter.
     */
    static final Map<Integer, Integer> checkboxToContainer = new HashMap<Integer, Integer>() {{
        put(rcv_date, date_filter_container);
        put(rcv_breath, breath_score_filter_container);
        put(rcv_meals, meal_filter_container);
        put(rcv_symptoms, symptom_filter_container);
        put(rcv_sleep, sleep_score_filter_container);
        put(rcv_stress, stress_score_filter_container);
        put(rcv_period, period_filter_container);
    }};

    /**
     * Logs the view event and creates an empty activity filter if none exists yet. It then takes a
     * copy through the copy constructor, so cancelling leaves the applied filter as it was. The
     * cast assumes the host is a MainActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.logEvent("viewed_daily_card_filter");
        mainActivity = (MainActivity) getActivity();
        if(mainActivity.dailyCardFilter == null)
            mainActivity.dailyCardFilter = new DailyCardFilter();
        filter = new DailyCardFilter(mainActivity.dailyCardFilter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflated without attaching, because the fragment manager adds the returned root to the
        // container itself.
        final View root = inflater.inflate(R.layout.fragment_daily_card_filter, container, false);
        final DragDismissLayout dragLayout = root.findViewById(R.id.drag_outer_layout);

        // The period row shows only when the "track period" preference is on. When the preference
        // was never set, the default comes from AppSettings and the organisation name.
        boolean enablePeriodTracking = PreferenceManager
                .getDefaultSharedPreferences(getContext())
                .getBoolean(
                        "track period",
                        AppSettings.isPeriodTrackedByDefault() && !AppSettings.getOrganizationName().equals("Example Clinic Group"));
        // This row holds the period toggle, so hiding it removes the period category from the UI.
        root.<LinearLayout>findViewById(R.id.filter_categories_third_row)
                .setVisibility(enablePeriodTracking ? View.VISIBLE : View.GONE);

        // Drags that start on the scroll view are handled separately, so scrolling the filter list
        // does not dismiss the sheet.
        dragLayout.setExceptionChild(R.id.filter_scroll_view);
        // The backdrop starts fully opaque; onDragged fades it as the user pulls.
        dragLayout.getBackground().setAlpha(255);
        dragLayout.setDragListener(new DragDismissLayout.DragListener() {
            @Override
            public void onDismissed() {
                // Resets opacity, then leaves without publishing filter, so a swipe-away discards
                // unapplied edits just like Close.
                dragLayout.getBackground().setAlpha(255);
                returnToHome();
            }

            @Override
            public boolean allowDragOnExceptionChild() {
                // A drag over the scroll view is allowed only while it is scrolled to the very
                // top, so pulling down at the top dismisses and otherwise the list scrolls.
                return root.findViewById(R.id.filter_scroll_view).getScrollY() == 0;
            }

            @Override
            public void onDragged(int top, int distance) {
                // The arithmetic runs in double because of 0.75, then truncates. With distance 400
                // and top 0 this gives 255; with top 200 it gives (400 - 150) * 255 / 400 =
                // 159.375, which becomes 159; with top 400 it gives 63.
                int alpha = (int) ((distance - (0.75 * top)) * 255 / distance);
                dragLayout.getBackground().setAlpha(alpha);
            }
        });

        LinearLayout filterCountView = root.findViewById(R.id.fd_filter_container);
        TextView filterCountText = root.findViewById(R.id.fd_filter_text);
        ImageView dismissButton = root.findViewById(R.id.dismiss_button);

        // The badge reflects the last applied count. When nothing is applied, the working count is
        // cleared so this session starts from zero.
        if(savedFilterCount > 0)
        {
            filterCountView.setVisibility(View.VISIBLE);
            filterCountText.setText("" + savedFilterCount);
        }
        else
        {
            filterCountView.setVisibility(View.GONE);
            filterCount = 0;
        }

        // Clears every category and publishes the empty filter to the activity at once, without
        // needing Apply.
        dismissButton.setOnClickListener(view -> {
            resetFilters(root);
        });

        // One listener serves all seven toggles; onCategoryToggled tells them apart by view id.
        View.OnClickListener categoryOnClickListener = view -> onCategoryToggled(root, filterCountView, view);
        for (Integer checkboxId : checkboxToContainer.keySet()) {
            root.findViewById(checkboxId).setOnClickListener(categoryOnClickListener);
        }

        root.findViewById(R.id.btn_apply_filter).setOnClickListener(view -> onApplyClicked(root, view));
        root.findViewById(R.id.btn_close_filter).setOnClickListener(view -> closeFilter(view));

        // refreshFilterViews sets the toggle states and container visibility from the copied
        // filter. setUpListeners then fills each category's widgets and wires them. viewCreated is
        // set only after both, so setup callbacks leave filter alone.
        refreshFilterViews(root);
        setUpListeners(root);
        viewCreated = true;

        return root;
    }

    /**
     * Reads all four checkboxes on every click and stores them together, so the filter always
     * matches the full checkbox state. The custom text field is shown only while the custom flag
     * is set.
     */
    private void updateSymptomFilter(View view, View btnView)
    {
        if (viewCreated)
        {
            filter.setSymptomFilter(
                    ((CheckBox)view.findViewById(cb_filter_symptom_bloated)).isChecked(),
                    ((CheckBox)view.findViewById(cb_filter_symptom_flatulence)).isChecked(),
                    ((CheckBox)view.findViewById(cb_filter_symptom_abdominal_pain)).isChecked(),
                    ((CheckBox)view.findViewById(cb_filter_symptom_custom)).isChecked());
            View custom_symptom_edittext = view.findViewById(et_custom_symptom_filter);
            custom_symptom_edittext.setVisibility(filter.custom_symptom ? VISIBLE : GONE);
        }
    }

    /**
     * The filter is updated only once the view is created. The labels are updated regardless, so
     * initial slider positions also get text. "%.1f" uses the default locale, so the decimal
     * separator can be a comma, and 3.25 shows as "3.3".
     */
    private void onSymptomRangeChanged(View view, Number min, Number max)
    {
        TextView minText, maxText;

        if (viewCreated)
        {
            filter.setSymptomFilterConstraint(min.floatValue(), max.floatValue());
        }
        minText = view.findViewById(R.id.tv_symptom_range_min);
        maxText = view.findViewById(R.id.tv_symptom_range_max);
        minText.setText(String.format("%.1f", min.floatValue()));
        maxText.setText(String.format("%.1f", max.floatValue()));
        positionRangeLabels(minText, maxText, min.floatValue(), max.floatValue());
    }

    /**
     * Same flow as the symptom range: the sleep constraint is stored as the slider's floats, and
     * labels are set and repositioned.
     */
    private void onSleepRangeChanged(View view, Number min, Number max)
    {
        TextView minText, maxText;
        if (viewCreated)
        {
            filter.setSleepFilter(min.floatValue(), max.floatValue());
        }
        minText = view.findViewById(R.id.tv_sleep_range_min);
        maxText = view.findViewById(R.id.tv_sleep_range_max);
        minText.setText(String.format("%.1f", min.floatValue()));
        maxText.setText(String.format("%.1f", max.floatValue()));
        positionRangeLabels(minText, maxText, min.floatValue(), max.floatValue());
    }

    /**
     * Same flow for stress: floats go into the filter once the view is created, and the labels
     * always follow the slider.
     */
    private void onStressRangeChanged(View view, Number min, Number max)
    {
        TextView minText, maxText;
        if (viewCreated)
        {
            filter.setStressFilter(min.floatValue(), max.floatValue());
        }
        minText = view.findViewById(R.id.tv_stress_range_min);
        maxText = view.findViewById(R.id.tv_stress_range_max);
        minText.setText(String.format("%.1f", min.floatValue()));
        maxText.setText(String.format("%.1f", max.floatValue()));
        positionRangeLabels(minText, maxText, min.floatValue(), max.floatValue());
    }

    /**
     * The text is built from the filter's stored start and end fields rather than the raw
     * arguments, so it shows whatever setDateFilter kept.
     */
    private void onDateRangeSelected(View view, long fromDate, long toDate)
    {
        filter.setDateFilter(fromDate, toDate);

        String dateString = AppUtils.formatDate(filter.date_constraint_start) + " to " + AppUtils.formatDate(filter.date_constraint_end);
        EditText date_filter_edittext = view.findViewById(et_date_filter);
        date_filter_edittext.setText(dateString);
    }

    /**
     * The dialog reports the chosen range through the listener, which setUpListeners routes to
     * onDateRangeSelected.
     */
    private void openDatePicker(DateRangePickerDialog.DateRangeListener dateRangeListener, View v)
    {
        DateRangePickerDialog df = new DateRangePickerDialog();
        df.setDateRangeListener(dateRangeListener);
        AppUtils.showDialog(this.mainActivity, df);
    }

    /**
     * Mirrors onDateRangeSelected for the period range, reading back the filter's period fields
     * for display.
     */
    private void onPeriodRangeSelected(View view, long fromDate, long toDate)
    {
        filter.setPeriodDateFilter(fromDate, toDate);

        String dateString = AppUtils.formatDate(filter.period_date_constraint_start) + " to " + AppUtils.formatDate(filter.period_date_constraint_end);
        EditText period_filter_edittext = view.findViewById(R.id.et_period_filter);
        period_filter_edittext.setText(dateString);
    }

    /**
     * Same dialog as the date picker; only the listener differs, routing the result to
     * onPeriodRangeSelected.
     */
    private void openPeriodPicker(DateRangePickerDialog.DateRangeListener dateRangeListener, View v)
    {
        DateRangePickerDialog df = new DateRangePickerDialog();
        df.setDateRangeListener(dateRangeListener);
        AppUtils.showDialog(this.mainActivity, df);
    }

    /**
     * Breath values are stored as tenths in ints, truncated. A slider value of 2.37 is stored as
     * 23, and restoreFilterCategory divides by 10, so the slider reopens at 2.3.
     */
    private void onBreathRangeChanged(View view, Number min, Number max)
    {
        TextView minText, maxText;
        if(viewCreated)
        {
            filter.setBreathFilter((int)(min.floatValue()*10), (int)(max.floatValue()*10));
        }
        minText = view.findViewById(R.id.tv_breath_range_min);
        maxText = view.findViewById(R.id.tv_breath_range_max);

        minText.setText(String.format("%.1f", min.floatValue()));
        maxText.setText(String.format("%.1f", max.floatValue()));

        positionRangeLabels(minText, maxText, min.floatValue(), max.floatValue());
    }

    /**
     * The FODMAP slider has no labels, so only the filter is updated, and only after view
     * creation.
     */
    private void onFodmapRangeChanged(Number min, Number max)
    {
        if(viewCreated)
        {
            filter.setMealFodmapFilter(min.floatValue(), max.floatValue());
        }
    }

    /**
     * When a toggle is turned on, its widgets are filled from the filter and the count goes up.
     * When it is turned off, clearFilterCategory lowers the count and clears that category. The
     * final refreshFilterViews sets the badge from filterCount, so the visibility set just before
     * it is overridden.
     */
    private void onCategoryToggled(View fragmentView, LinearLayout filterCountView, View btn)
    {
        RoundCheckView thisRCV = (RoundCheckView) btn;
        int id = thisRCV.getId();

        // On enabling, symptoms turn on all four flags, while date and period default from
        // AppSettings.getEarliestLogTime() up to now. The other categories keep whatever values
        // the filter already held.
        if(thisRCV.isChecked())
        {
            if(id == rcv_symptoms)
            {
                filter.setSymptomFilter(true,true,true,true);
            }
            else if(id == rcv_date)
            {
                filter.setDateFilter(AppSettings.getEarliestLogTime(), System.currentTimeMillis());
            }
            else if(id == rcv_period)
            {
                filter.setPeriodDateFilter(AppSettings.getEarliestLogTime(), System.currentTimeMillis());
            }
            // Runs after the defaults above, so the date and period fields show the range that was
            // just set.
            restoreFilterCategory(id, fragmentView);
            filterCount++;
            filterCountView.setVisibility(View.VISIBLE);
        }
        else
        {
            clearFilterCategory(id, fragmentView);
            filterCountView.setVisibility(View.GONE);
        }
        refreshFilterViews(fragmentView);
    }

    /**
     * Publishes filter by reference, so the activity now holds this same object. Analytics are
     * logged only when some category is active. The working count becomes the saved count for the
     * next open.
     */
    private void onApplyClicked(View view, View clickedBtn)
    {
        //  Hide the keyboard of the text filters on 'apply filter' click
        KeyboardUtil.hideKeyboard(this.mainActivity, view.findViewById(R.id.et_meal_filter));
        KeyboardUtil.hideKeyboard(this.mainActivity, view.findViewById(R.id.et_custom_symptom_filter));

        this.mainActivity.dailyCardFilter = filter;
        if(this.mainActivity.dailyCardFilter.isActive())
        {
            logAppliedFilters();
        }
        savedFilterCount = filterCount;
        returnToHome();
    }

    /**
     * The activity's filter is not touched, so edits are dropped. The working count rolls back to
     * the last applied value.
     */
    private void closeFilter(View btn)
    {
        returnToHome();
        filterCount = savedFilterCount;
    }

    /** method to reposition values on the sliders - min and max appear on left and right of bars.
     * (min - 0 and max - 10 are the min range of all the sliders)
     */
    private void positionRangeLabels(TextView minText, TextView maxText, float min, float max)
    {
        View parent = (View) minText.getParent();
        int totalWidth = (int) (0.93*parent.getWidth());
        int marginLeft = (int) (totalWidth * (min/10));
        int marginRight = (int) (totalWidth * ((10-max)/10));
        minText.setPadding(marginLeft, 0, 0, 0);
        maxText.setPadding(0, 0, marginRight, 0);
    }

    /**
     * Each category's toggle and container follow that category's isXActive check. The "inactive"
     * text and separator follow isActive, and the badge follows the static filterCount.
     */
    private void refreshFilterViews(View fragmentView)
    {
        if(filter.isDateFilterActive())
        {
            ((RoundCheckView) fragmentView.findViewById(rcv_date)).setChecked(true);
            fragmentView.findViewById(date_filter_container).setVisibility(View.VISIBLE);
        }
        else
        {
            ((RoundCheckView) fragmentView.findViewById(rcv_date)).setChecked(false);
            fragmentView.findViewById(date_filter_container).setVisibility(View.GONE);
        }

        if(filter.isBreathFilterActive())
        {
            ((RoundCheckView) fragmentView.findViewById(rcv_breath)).setChecked(true);
            fragmentView.findViewById(breath_score_filter_container).setVisibility(View.VISIBLE);
        }
        else
        {
            ((RoundCheckView) fragmentView.findViewById(rcv_breath)).setChecked(false);
            fragmentView.findViewById(breath_score_filter_container).setVisibility(View.GONE);
        }

        if(filter.isMealFilterActive())
        {
            ((RoundCheckView) fragmentView.findViewById(rcv_meals)).setChecked(true);
            fragmentView.findViewById(meal_filter_container).setVisibility(View.VISIBLE);
        }
        else
        {
            ((RoundCheckView) fragmentView.findViewById(rcv_meals)).setChecked(false);
            fragmentView.findViewById(meal_filter_container).setVisibility(View.GONE);
        }

        if(filter.isSymptomFilterActive())
        {
            ((RoundCheckView) fragmentView.findViewById(rcv_symptoms)).setChecked(true);
            fragmentView.findViewById(symptom_filter_container).setVisibility(View.VISIBLE);
        }
        else
        {
            ((RoundCheckView) fragmentView.findViewById(rcv_symptoms)).setChecked(false);
            fragmentView.findViewById(symptom_filter_container).setVisibility(View.GONE);
        }

        if(filter.isSleepFilterActive())
        {
            ((RoundCheckView) fragmentView.findViewById(rcv_sleep)).setChecked(true);
            fragmentView.findViewById(sleep_score_filter_container).setVisibility(View.VISIBLE);
        }
        else
        {
            ((RoundCheckView) fragmentView.findViewById(rcv_sleep)).setChecked(false);
            fragmentView.findViewById(sleep_score_filter_container).setVisibility(View.GONE);
        }

        if(filter.isStressFilterActive())
        {
            ((RoundCheckView) fragmentView.findViewById(rcv_stress)).setChecked(true);
            fragmentView.findViewById(stress_score_filter_container).setVisibility(View.VISIBLE);
        }
        else
        {
            ((RoundCheckView) fragmentView.findViewById(rcv_stress)).setChecked(false);
            fragmentView.findViewById(stress_score_filter_container).setVisibility(View.GONE);
        }

        if(filter.isPeriodFilterActive())
        {
            ((RoundCheckView) fragmentView.findViewById(R.id.rcv_period)).setChecked(true);
            fragmentView.findViewById(R.id.period_filter_container).setVisibility(View.VISIBLE);
        }
        else
        {
            ((RoundCheckView) fragmentView.findViewById(R.id.rcv_period)).setChecked(false);
            fragmentView.findViewById(R.id.period_filter_container).setVisibility(View.GONE);
        }

        // The "inactive" message and the separator swap, so exactly one of them is visible.
        if(filter.isActive())
        {
            fragmentView.findViewById(tv_filter_inactive).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.separator).setVisibility(View.VISIBLE);
        }
        else
        {
            fragmentView.findViewById(tv_filter_inactive).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.separator).setVisibility(View.GONE);
        }

        // A count of 0 hides the badge entirely instead of showing "0".
        if(filterCount == 0)
        {
            fragmentView.findViewById(fd_filter_container).setVisibility(View.GONE);
        }
        else
        {
            fragmentView.findViewById(fd_filter_container).setVisibility(View.VISIBLE);
            ((TextView)fragmentView.findViewById(fd_filter_text)).setText(""+filterCount);
        }
    }

    /**
     * Always builds a fresh HomeFragment opened at page index 1, so home reloads with the current
     * activity filter.
     */
    private void returnToHome(){
        mainActivity.homeFragment = new HomeFragment();
        mainActivity.homeFragment.setStartPage(1);
        mainActivity.showFragment(mainActivity.homeFragment, "HomeFragment", true);
    }

    /**
     * Resets the working filter and gives the activity its own copy, so later edits here do not
     * leak into it before Apply. Both counters are zeroed, so the badge is hidden now and on the
     * next open.
     */
    public void resetFilters(View fragmentView)
    {
        filter.resetFilter();
        mainActivity.dailyCardFilter = new DailyCardFilter(filter);
        filterCount = 0;
        savedFilterCount = 0;
        refreshFilterViews(fragmentView);
    }


    /**
     * Each known toggle id lowers the count once and clears that category. An unknown id changes
     * nothing, but the views are still refreshed.
     */
    public void clearFilterCategory(int checkboxId, View fragmentView)
    {
        switch(checkboxId)
        {
            case rcv_breath:
            filterCount--;
            filter.clearBreathFilter();
            break;

            case rcv_date:
                filterCount--;
                filter.clearDateFilter();
                break;

            case rcv_meals:
                filterCount--;
                filter.clearMealFilter();
                break;

            case rcv_period:
                filterCount--;
                filter.clearPeriodDateFilter();
                break;

            case rcv_sleep:
                filterCount--;
                filter.clearSleepFilter();
                break;

            case rcv_stress:
                filterCount--;
                filter.clearStressFilter();
                break;

            case rcv_symptoms:
                filterCount--;
                filter.clearSymptomFilter();
                break;
        }
        refreshFilterViews(fragmentView);
    }

    /**
     * Sends one analytics event whose type parameter is the filter's active-filter string. It is
     * called only from onApplyClicked, after filter has been published.
     */
    public void logAppliedFilters()
    {
        List<String> appliedFilters = new ArrayList<>();
        if (this.filter.isDateFilterActive()) appliedFilters.add("Date");
        if (this.filter.isBreathFilterActive()) appliedFilters.add("Breath");
        if (this.filter.isMealFilterActive()) appliedFilters.add("Meal");
        if (this.filter.isSymptomFilterActive()) appliedFilters.add("Symptoms");
        if (this.filter.isSleepFilterActive()) appliedFilters.add("Sleep");
        if (this.filter.isStressFilterActive()) appliedFilters.add("Stress");
        if (this.filter.isPeriodFilterActive()) appliedFilters.add("Period");

        appliedFilters.add(this.filter.getActiveFilterString());

        Map<String, List<String>> subfilters = new HashMap<>();
        subfilters.put("SubFilters", appliedFilters);

        Bundle params = new Bundle();
        params.putString("daily_card_filter_type", this.filter.getActiveFilterString());
        AnalyticsLogger.logEventWithBundle("applied_daily_card_filter", params);
    }

    /**
     * Fills every category's widgets first, then attaches listeners. Each lambda captures
     * fragmentView, so the callbacks update views in this layout.
     */
    public void setUpListeners(View fragmentView)
    {
        for (Integer checkboxId : checkboxToContainer.keySet()) {
            restoreFilterCategory(checkboxId, fragmentView);
        }

        // The date field opens a range picker on click instead of taking typed text; the result
        // comes back through this listener.
        DateRangePickerDialog.DateRangeListener dateRangeListener = (fromDate, toDate) -> onDateRangeSelected(fragmentView, fromDate, toDate);
        fragmentView.findViewById(et_date_filter)
                .setOnClickListener(view -> DailyCardFilterFragment.this.openDatePicker(dateRangeListener, view));

        // Same pattern for the period field, with its own listener so its results update the
        // period constraint.
        DateRangePickerDialog.DateRangeListener periodDateRangeListener = (fromDate, toDate) -> onPeriodRangeSelected(fragmentView, fromDate, toDate);
        fragmentView.findViewById(et_period_filter)
                .setOnClickListener(view -> DailyCardFilterFragment.this.openPeriodPicker(periodDateRangeListener, view));

        ((CrystalRangeSeekbar) fragmentView.findViewById(R.id.breath_range_bar)).setOnRangeSeekbarChangeListener((min, max) -> onBreathRangeChanged(fragmentView, min, max));

        ((EditText)fragmentView.findViewById(et_meal_filter)).addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Written only after view creation, so setting the text during setup does not
                // overwrite the filter.
                if(viewCreated)
                {
                    filter.setMealSearchTerm(s.toString());
                }
            }
        });

        ((CrystalRangeSeekbar)fragmentView.findViewById(R.id.fodmap_range_bar)).setOnRangeSeekbarChangeListener((min, max) -> onFodmapRangeChanged(min, max));

        //  --------------------- Symptom -----------------------------------

        View.OnClickListener onSymptomCheckboxChanged = view -> updateSymptomFilter(fragmentView, view);
        // All four symptom checkboxes share one handler, which rereads every box on each click.
        fragmentView.findViewById(cb_filter_symptom_abdominal_pain).setOnClickListener(onSymptomCheckboxChanged);
        fragmentView.findViewById(cb_filter_symptom_flatulence).setOnClickListener(onSymptomCheckboxChanged);
        fragmentView.findViewById(cb_filter_symptom_bloated).setOnClickListener(onSymptomCheckboxChanged);
        fragmentView.findViewById(cb_filter_symptom_custom).setOnClickListener(onSymptomCheckboxChanged);

        ((EditText)fragmentView.findViewById(et_custom_symptom_filter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same guard as the meal search text: the custom symptom text reaches the filter
                // only after setup.
                if(viewCreated)
                {
                    filter.setSymptomSearchTerm(editable.toString());
                }
            }
        });

        ((CrystalRangeSeekbar)fragmentView.findViewById(R.id.symptom_range_bar)).setOnRangeSeekbarChangeListener((min, max) -> onSymptomRangeChanged(fragmentView, min, max));

        //  --------------------- Sleep -----------------------------------

        ((CrystalRangeSeekbar)fragmentView.findViewById(R.id.sleep_range_bar)).setOnRangeSeekbarChangeListener((min, max) -> onSleepRangeChanged(fragmentView, min, max));

        //  --------------------- Stress -----------------------------------

        ((CrystalRangeSeekbar)fragmentView.findViewById(R.id.stress_range_bar)).setOnRangeSeekbarChangeListener((min, max) -> onStressRangeChanged(fragmentView, min, max));
}

    /**
     * Copies one category's stored values from filter into its widgets without changing filter.
     * Slider minimums are clamped so a negative stored minimum shows as 0, and apply() commits the
     * start values. Breath divides by 10.0 to turn stored tenths back into slider units.
     */
    public void restoreFilterCategory(int checkboxId, View fragmentView)
    {
        String dateString;
        switch(checkboxId)
        {
            case rcv_breath:
                ((CrystalRangeSeekbar)fragmentView.findViewById(R.id.breath_range_bar)).setMinStartValue((float) Math.max(filter.breath_constraint_min / 10.0, 0)).setMaxStartValue((float) (filter.breath_constraint_max / 10.0)).apply();
                break;

            case rcv_date:
                // Both ends are formatted with AppUtils.formatDate and joined with " to ", the
                // same format the picker callback writes.
                String date_min = AppUtils.formatDate(filter.date_constraint_start);
                String date_max = AppUtils.formatDate(filter.date_constraint_end);
                dateString = date_min + " to " + date_max;
                ((EditText) fragmentView.findViewById(et_date_filter)).setText(dateString);
                break;

            case rcv_meals:
                ((EditText)fragmentView.findViewById(et_meal_filter)).setText(filter.meal_search_term);
                ((CrystalRangeSeekbar)fragmentView.findViewById(R.id.fodmap_range_bar)).setMinStartValue(Math.max(filter.fodmap_constraint_min, 0)).setMaxStartValue(filter.fodmap_constraint_max).apply();
                break;

            case rcv_period:
                // Same text format as the date field, built from the period start and end.
                String period_date_min = AppUtils.formatDate(filter.period_date_constraint_start);
                String period_date_max = AppUtils.formatDate(filter.period_date_constraint_end);
                dateString = period_date_min + " to " + period_date_max;
                ((EditText) fragmentView.findViewById(et_period_filter)).setText(dateString);
                break;

            case rcv_sleep:
                ((CrystalRangeSeekbar)fragmentView.findViewById(R.id.sleep_range_bar)).setMinStartValue(Math.max(filter.sleep_constraint_min, 0)).setMaxStartValue(filter.sleep_constrant_max).apply();
                break;

            case rcv_stress:
                ((CrystalRangeSeekbar)fragmentView.findViewById(R.id.stress_range_bar)).setMinStartValue(Math.max(filter.stress_constraint_min, 0)).setMaxStartValue(filter.stress_constraint_max).apply();
                break;

            case rcv_symptoms:
                ((CheckBox)fragmentView.findViewById(cb_filter_symptom_bloated)).setChecked(filter.bloating);
                ((CheckBox)fragmentView.findViewById(cb_filter_symptom_flatulence)).setChecked(filter.flatulence);
                ((CheckBox)fragmentView.findViewById(cb_filter_symptom_abdominal_pain)).setChecked(filter.abdominal_pain);
                ((CheckBox)fragmentView.findViewById(cb_filter_symptom_custom)).setChecked(filter.custom_symptom);
                // The custom text field's visibility follows the stored flag, the same as in
                // updateSymptomFilter.
                View custom_symptom_edittext = fragmentView.findViewById(et_custom_symptom_filter);
                custom_symptom_edittext.setVisibility(filter.custom_symptom ? VISIBLE : GONE);

                ((EditText)fragmentView.findViewById(et_custom_symptom_filter)).setText(filter.symptom_search_term);
                ((CrystalRangeSeekbar)fragmentView.findViewById(R.id.symptom_range_bar)).setMinStartValue(Math.max(filter.symptom_constraint_min, 0)).setMaxStartValue(filter.symptom_constraint_max).apply();
                break;
        }
    }
}
