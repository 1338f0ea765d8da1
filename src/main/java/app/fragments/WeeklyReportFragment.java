/*
 * Shows a four-page weekly report in a ViewPager whose pages cover breath tests, symptoms with
 * bowel logs, meals and a summary. The outer fragment reads the week number and plan time in
 * onCreate, builds the header and pager in onCreateView, and moves between pages only through its
 * next and back controls, keeping currentPage, the header text and the pager in step. Each page is
 * a WeeklySectionFragment that picks its content from its 1-based section number and queries
 * ChartDataProvider and SymptomLogDao for the seven days ending at the plan time. When a page has
 * data it binds it into fixed per-day widgets; otherwise it shows a no-data card or hides that
 * block. Per-day maps and lists are read by positions 0 to 6, and setDayLabels names position i
 * after the day six-minus-i days before the end date.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.charts.AnalyticsLogger;
import app.charts.ChartDataProvider;
import app.charts.FodmapCalculator;
import app.database.MealDao;
import app.database.SymptomLogDao;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.CustomView.BarView;
import com.prirovo.pressdemo.CustomView.BasicTimeline;
import com.prirovo.pressdemo.DataTypes.DayScore;
import com.prirovo.pressdemo.DataTypes.Meal;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.DataTypes.Poop;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.prirovo.pressdemo.WeeklySymptomTimeline;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class WeeklyReportFragment extends Fragment {

    /**
     * Created in onCreateView; the section pages build their own ChartDataProvider instances
     * instead of reading this field.
     */
    public ChartDataProvider repository;
    /**
     * Set from the "week_number" argument in onCreate and stays 0 when no arguments were given, in
     * which case onCreateView sets no "has been shown" flags.
     */
    private int weekNumber = 0;
    /**
     * End of the reported week in epoch milliseconds, from the "plan_time" argument; it is the end
     * date handed to every page and the right-hand date in the header range.
     */
    private long planTime = 0l;
    /**
     * These header views are bound in onCreateView, and showPage and updateIcons dereference them,
     * so both may only run after that binding.
     */
    private TextView heading;
    private TextView part;
    private AppCompatButton nextButton;
    private TextView bottomLeftOption;
    private TextView dateRight;
    private TextView dateUnder;
    private ImageView airIcon;
    private ImageView mealIcon;
    private ImageView symptomIcon;
    private ImageView summaryIcon;

    /**
     * One report page. newInstance stores the page number and end date as arguments, and
     * onCreateView reads them back to choose and bind one of four layouts inside an empty frame.
     */
    public static class WeeklySectionFragment extends Fragment {

        /**
         * sectionNumber is 1-based (the pager passes position + 1), and onCreateView subtracts 1
         * to get the case index 0 to 3.
         */
        public static WeeklySectionFragment newInstance(int sectionNumber, long end_date) {
            WeeklySectionFragment fragment = new WeeklySectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            args.putLong("end_date", end_date);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The fragment framework recreates fragments through a public no-argument constructor, so
         * all state has to travel in the arguments Bundle instead of constructor parameters.
         */
        public WeeklySectionFragment() {
        }


        /**
         * Fills the symptom card when there are symptom logs but no bowel logs. It asks
         * SymptomLogDao for the top labels in the seven days before endDate, fills the seven bars
         * with the first label's daily intensities, and turns each label into a visible filter
         * button that reloads the bars for its own label when clicked.
         */
        public void bindSymptomListView(View rootView, final ChartDataProvider repository, final long endDate, final MainActivity mainActivity) {

            ProgressBar symptomProgressDay1 = (ProgressBar) rootView.findViewById(R.id.symptom_progress_day_1);
            ProgressBar symptomProgressDay2 = (ProgressBar) rootView.findViewById(R.id.symptom_progress_day_2);
            ProgressBar symptomProgressDay3 = (ProgressBar) rootView.findViewById(R.id.symptom_progress_day_3);
            ProgressBar symptomProgressDay4 = (ProgressBar) rootView.findViewById(R.id.symptom_progress_day_4);

            ProgressBar symptomProgressDay5 = (ProgressBar) rootView.findViewById(R.id.symptom_progress_day_5);
            ProgressBar symptomProgressDay6 = (ProgressBar) rootView.findViewById(R.id.symptom_progress_day_6);
            ProgressBar symptomProgressDay7 = (ProgressBar) rootView.findViewById(R.id.symptom_progress_day_7);

            TextView symptomProgressDay1Text = (TextView) rootView.findViewById(R.id.symptom_progress_day_1_text);
            TextView symptomProgressDay2Text = (TextView) rootView.findViewById(R.id.symptom_progress_day_2_text);
            TextView symptomProgressDay3Text = (TextView) rootView.findViewById(R.id.symptom_progress_day_3_text);
            TextView symptomProgressDay4Text = (TextView) rootView.findViewById(R.id.symptom_progress_day_4_text);

            TextView symptomProgressDay5Text = (TextView) rootView.findViewById(R.id.symptom_progress_day_5_text);
            TextView symptomProgressDay6Text = (TextView) rootView.findViewById(R.id.symptom_progress_day_6_text);
            TextView symptomProgressDay7Text = (TextView) rootView.findViewById(R.id.symptom_progress_day_7_text);

            final RadioButton labelSymptomFilterOne = (RadioButton) rootView.findViewById(R.id.cb_filter_symptom_1);
            final RadioButton labelSymptomFilterTwo = (RadioButton) rootView.findViewById(R.id.cb_filter_symptom_2);
            final RadioButton labelSymptomFilterThree = (RadioButton) rootView.findViewById(R.id.cb_filter_symptom_3);
            final RadioButton labelSymptomFilterFour = (RadioButton) rootView.findViewById(R.id.cb_filter_symptom_4);

            // rbList holds four buttons and the loop below indexes it by label position, so top
            // must hold at most four labels; the query passes 4 as its last argument for this.
            ArrayList<RadioButton> rbList = new ArrayList<>();
            rbList.add(labelSymptomFilterOne);
            rbList.add(labelSymptomFilterTwo);
            rbList.add(labelSymptomFilterThree);
            rbList.add(labelSymptomFilterFour);

            // List order is significant: setDayLabels gives position i the initial of the day (6 -
            // i) days before endDate, so the first text is six days back and the last is endDate
            // itself.
            ArrayList<TextView> dayTexts = new ArrayList<TextView>() {{
                add(symptomProgressDay1Text);
                add(symptomProgressDay2Text);
                add(symptomProgressDay3Text);
                add(symptomProgressDay4Text);
                add(symptomProgressDay5Text);
                add(symptomProgressDay6Text);
                add(symptomProgressDay7Text);
            }};

            setDayLabels(dayTexts, endDate);

            // The window starts 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms before endDate; that
            // product is computed in int arithmetic and still fits below the int limit of about
            // 2.15 billion.
            List<String> top = (new SymptomLogDao()).getTopSymptomLabels(
                    AppSettings.getUserId(),
                    endDate - 7 * 24 * 60 * 60 * 1000,
                    endDate, 4);

            // With no labels the bars and filter buttons are left as the layout defines them.
            if(top.size() > 0) {

                // The AtomicReference is a mutable holder the click listeners can capture; each
                // click swaps in the map for the clicked label, and the empty starting map is
                // replaced on the next line.
                final AtomicReference<LinkedHashMap<Integer, Integer>> selectedSymptomDaily = new AtomicReference<>(new LinkedHashMap<Integer, Integer>());

                selectedSymptomDaily.set(repository.symptomIntensityByDay(endDate, top.get(0)));
                // Keys 0 to 6 are read one by one and auto-unboxed to int for setProgress, so
                // symptomIntensityByDay has to return a value for every one of the seven day keys;
                // a missing key gives null and unboxing throws NullPointerException.
                symptomProgressDay1.setProgress(selectedSymptomDaily.get().get(0));
                symptomProgressDay2.setProgress(selectedSymptomDaily.get().get(1));
                symptomProgressDay3.setProgress(selectedSymptomDaily.get().get(2));
                symptomProgressDay4.setProgress(selectedSymptomDaily.get().get(3));
                symptomProgressDay5.setProgress(selectedSymptomDaily.get().get(4));
                symptomProgressDay6.setProgress(selectedSymptomDaily.get().get(5));
                symptomProgressDay7.setProgress(selectedSymptomDaily.get().get(6));

                // Only as many buttons become visible as there are labels, e.g. two labels show
                // the first two buttons and leave the other two as laid out.
                for (int i = 0; i < top.size(); ++i) {

                    RadioButton radioButton = rbList.get(i);
                    radioButton.setVisibility(View.VISIBLE);
                    radioButton.setText(top.get(i));
                    // Final copies of the seven bars that the anonymous listener below captures.
                    final ProgressBar day1 = symptomProgressDay1;
                    final ProgressBar day2 = symptomProgressDay2;
                    final ProgressBar day3 = symptomProgressDay3;
                    final ProgressBar day4 = symptomProgressDay4;
                    final ProgressBar day5 = symptomProgressDay5;
                    final ProgressBar day6 = symptomProgressDay6;
                    final ProgressBar day7 = symptomProgressDay7;

                    // Each click refreshes the bars for the label written on the clicked button,
                    // so the filter is driven by button text, not by index.
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // All four buttons are cleared by hand and the clicked one is checked
                            // at the end, so after any click exactly one filter shows as selected.
                            labelSymptomFilterOne.setChecked(false);
                            labelSymptomFilterTwo.setChecked(false);
                            labelSymptomFilterThree.setChecked(false);
                            labelSymptomFilterFour.setChecked(false);

                            // The data is reloaded from the repository on every click, not cached
                            // per label.
                            selectedSymptomDaily.set(repository.symptomIntensityByDay(endDate, ((RadioButton) view).getText().toString()));

                            day1.setProgress(selectedSymptomDaily.get().get(0));
                            day2.setProgress(selectedSymptomDaily.get().get(1));
                            day3.setProgress(selectedSymptomDaily.get().get(2));
                            day4.setProgress(selectedSymptomDaily.get().get(3));
                            day5.setProgress(selectedSymptomDaily.get().get(4));
                            day6.setProgress(selectedSymptomDaily.get().get(5));
                            day7.setProgress(selectedSymptomDaily.get().get(6));

                            ((RadioButton) view).setChecked(true);

                        }
                    });

                }

            }

        }



        /**
         * Fills both the symptom card and the bowel card when both have logs. The symptom half
         * works like bindSymptomListView but delegates clicks to onSymptomFilterClicked; the bowel
         * half places one dot per day by average, hides dots for days without logs, and writes
         * each day's log count.
         */
        public void bindSymptomView(
                View rootView, final ChartDataProvider repository, final long endDate, final MainActivity mainActivity
        ) {

            ProgressBar symptomProgressDay1 = (ProgressBar) rootView.findViewById(R.id.symptom_progress_day_1);
            ProgressBar symptomProgressDay2 = (ProgressBar) rootView.findViewById(R.id.symptom_progress_day_2);
            ProgressBar symptomProgressDay3 = (ProgressBar) rootView.findViewById(R.id.symptom_progress_day_3);
            ProgressBar symptomProgressDay4 = (ProgressBar) rootView.findViewById(R.id.symptom_progress_day_4);

            ProgressBar symptomProgressDay5 = (ProgressBar) rootView.findViewById(R.id.symptom_progress_day_5);
            ProgressBar symptomProgressDay6 = (ProgressBar) rootView.findViewById(R.id.symptom_progress_day_6);
            ProgressBar symptomProgressDay7 = (ProgressBar) rootView.findViewById(R.id.symptom_progress_day_7);

            TextView symptomProgressDay1Text = (TextView) rootView.findViewById(R.id.symptom_progress_day_1_text);
            TextView symptomProgressDay2Text = (TextView) rootView.findViewById(R.id.symptom_progress_day_2_text);
            TextView symptomProgressDay3Text = (TextView) rootView.findViewById(R.id.symptom_progress_day_3_text);
            TextView symptomProgressDay4Text = (TextView) rootView.findViewById(R.id.symptom_progress_day_4_text);
            TextView symptomProgressDay5Text = (TextView) rootView.findViewById(R.id.symptom_progress_day_5_text);
            TextView symptomProgressDay6Text = (TextView) rootView.findViewById(R.id.symptom_progress_day_6_text);
            TextView symptomProgressDay7Text = (TextView) rootView.findViewById(R.id.symptom_progress_day_7_text);

            final RadioButton labelSymptomFilterOne = (RadioButton) rootView.findViewById(R.id.cb_filter_symptom_1);
            final RadioButton labelSymptomFilterTwo = (RadioButton) rootView.findViewById(R.id.cb_filter_symptom_2);
            final RadioButton labelSymptomFilterThree = (RadioButton) rootView.findViewById(R.id.cb_filter_symptom_3);
            final RadioButton labelSymptomFilterFour = (RadioButton) rootView.findViewById(R.id.cb_filter_symptom_4);

            ArrayList<RadioButton> rbList = new ArrayList<>();
            rbList.add(labelSymptomFilterOne);
            rbList.add(labelSymptomFilterTwo);
            rbList.add(labelSymptomFilterThree);
            rbList.add(labelSymptomFilterFour);

            TextView poopFilterDay1 = (TextView) rootView.findViewById(R.id.iv_poop_day_1);
            TextView poopFilterDay2 = (TextView) rootView.findViewById(R.id.iv_poop_day_2);
            TextView poopFilterDay3 = (TextView) rootView.findViewById(R.id.iv_poop_day_3);
            TextView poopFilterDay4 = (TextView) rootView.findViewById(R.id.iv_poop_day_4);
            TextView poopFilterDay5 = (TextView) rootView.findViewById(R.id.iv_poop_day_5);
            TextView poopFilterDay6 = (TextView) rootView.findViewById(R.id.iv_poop_day_6);
            TextView poopFilterDay7 = (TextView) rootView.findViewById(R.id.iv_poop_day_7);

            View poopDay1 = rootView.findViewById(R.id.poop_day_1);
            View poopDay2 = rootView.findViewById(R.id.poop_day_2);
            View poopDay3 = rootView.findViewById(R.id.poop_day_3);
            View poopDay4 = rootView.findViewById(R.id.poop_day_4);
            View poopDay5 = rootView.findViewById(R.id.poop_day_5);
            View poopDay6 = rootView.findViewById(R.id.poop_day_6);
            View poopDay7 = rootView.findViewById(R.id.poop_day_7);

            // Every day container has a child with the same poop_dot id, so each dot is looked up
            // inside its own container; looking it up on rootView would return the same first
            // match for all seven days.
            ImageView poopDay1Dot = (ImageView) poopDay1.findViewById(R.id.poop_dot);
            ImageView poopDay2Dot = (ImageView) poopDay2.findViewById(R.id.poop_dot);
            ImageView poopDay3Dot = (ImageView) poopDay3.findViewById(R.id.poop_dot);
            ImageView poopDay4Dot = (ImageView) poopDay4.findViewById(R.id.poop_dot);
            ImageView poopDay5Dot = (ImageView) poopDay5.findViewById(R.id.poop_dot);
            ImageView poopDay6Dot = (ImageView) poopDay6.findViewById(R.id.poop_dot);
            ImageView poopDay7Dot = (ImageView) poopDay7.findViewById(R.id.poop_dot);

            TextView poopDay1Text = (TextView) rootView.findViewById(R.id.tv_poop_day_1);
            TextView poopDay2Text = (TextView) rootView.findViewById(R.id.tv_poop_day_2);
            TextView poopDay3Text = (TextView) rootView.findViewById(R.id.tv_poop_day_3);
            TextView poopDay4Text = (TextView) rootView.findViewById(R.id.tv_poop_day_4);
            TextView poopDay5Text = (TextView) rootView.findViewById(R.id.tv_poop_day_5);
            TextView poopDay6Text = (TextView) rootView.findViewById(R.id.tv_poop_day_6);
            TextView poopDay7Text = (TextView) rootView.findViewById(R.id.tv_poop_day_7);

            ArrayList<TextView> dayTexts = new ArrayList<TextView>() {{
                add(symptomProgressDay1Text);
                add(symptomProgressDay2Text);
                add(symptomProgressDay3Text);
                add(symptomProgressDay4Text);
                add(symptomProgressDay5Text);
                add(symptomProgressDay6Text);
                add(symptomProgressDay7Text);
            }};

            ArrayList<ImageView> poopDotArray = new ArrayList<ImageView>() {{
                add(poopDay1Dot);
                add(poopDay2Dot);
                add(poopDay3Dot);
                add(poopDay4Dot);
                add(poopDay5Dot);
                add(poopDay6Dot);
                add(poopDay7Dot);
            }};

            ArrayList<TextView> poopTextArray = new ArrayList<TextView>() {{
                add(poopDay1Text);
                add(poopDay2Text);
                add(poopDay3Text);
                add(poopDay4Text);
                add(poopDay5Text);
                add(poopDay6Text);
                add(poopDay7Text);
            }};

            // The symptom row and the bowel row get the same seven day initials, both ending at
            // endDate.
            setDayLabels(dayTexts, endDate);
            setDayLabels(poopTextArray, endDate);

            List<String> top = (new SymptomLogDao()).getTopSymptomLabels(
                    AppSettings.getUserId(),
                    endDate - 7 * 24 * 60 * 60 * 1000,
                    endDate, 4);

            // Daily bowel data keyed by day position; each Poop supplies a log count and an
            // average used for the dot height.
            LinkedHashMap<Integer, Poop> poopDaily = repository.poopCountsByDay(endDate);

            if(top.size() > 0) {

                final AtomicReference<LinkedHashMap<Integer, Integer>> selectedSymptomDaily = new AtomicReference<>(new LinkedHashMap<Integer, Integer>());

                selectedSymptomDaily.set(repository.symptomIntensityByDay(endDate, top.get(0)));
                symptomProgressDay1.setProgress(selectedSymptomDaily.get().get(0));
                symptomProgressDay2.setProgress(selectedSymptomDaily.get().get(1));
                symptomProgressDay3.setProgress(selectedSymptomDaily.get().get(2));
                symptomProgressDay4.setProgress(selectedSymptomDaily.get().get(3));
                symptomProgressDay5.setProgress(selectedSymptomDaily.get().get(4));
                symptomProgressDay6.setProgress(selectedSymptomDaily.get().get(5));
                symptomProgressDay7.setProgress(selectedSymptomDaily.get().get(6));

                for (int i = 0; i < top.size(); ++i) {

                    RadioButton radioButton = rbList.get(i);
                    radioButton.setVisibility(View.VISIBLE);
                    radioButton.setText(top.get(i));
                    final ProgressBar day1 = symptomProgressDay1;
                    final ProgressBar day2 = symptomProgressDay2;
                    final ProgressBar day3 = symptomProgressDay3;
                    final ProgressBar day4 = symptomProgressDay4;
                    final ProgressBar day5 = symptomProgressDay5;
                    final ProgressBar day6 = symptomProgressDay6;
                    final ProgressBar day7 = symptomProgressDay7;

                    // The lambda passes this iteration's radioButton to the shared static handler,
                    // which reads that button's text to pick the label, so every button reloads
                    // its own label.
                    radioButton.setOnClickListener((view) ->
                            onSymptomFilterClicked(labelSymptomFilterOne, labelSymptomFilterTwo,
                                    labelSymptomFilterThree,
                                    labelSymptomFilterFour, selectedSymptomDaily, repository,
                                    endDate, radioButton, day1, day2, day3, day4, day5, day6, day7, view
                                    ));


                }

            }

            // A non-empty map is taken to contain all keys 0 to 6; setPoopDotMargins and the count
            // texts below read each of them.
            if(poopDaily.size() > 0) {

                // Dot positions are set before the counts are written; both walk the same day
                // positions 0 to 6.
                setPoopDotMargins(poopDotArray, poopDaily, mainActivity);

                // The count is boxed with Integer.valueOf and turned straight back into text, so a
                // day with three logs shows "3".
                poopFilterDay1.setText(String.valueOf(
                        (Integer.valueOf( poopDaily.get(0).getNumber_of_logs()))));
                poopFilterDay2.setText(String.valueOf(
                        (Integer.valueOf( poopDaily.get(1).getNumber_of_logs()))));
                poopFilterDay3.setText(String.valueOf(
                        (Integer.valueOf( poopDaily.get(2).getNumber_of_logs()))));
                poopFilterDay4.setText(String.valueOf(
                        (Integer.valueOf(poopDaily.get(3).getNumber_of_logs()))));
                poopFilterDay5.setText(String.valueOf(
                        (Integer.valueOf(poopDaily.get(4).getNumber_of_logs()))));
                poopFilterDay6.setText(String.valueOf(
                        (Integer.valueOf(poopDaily.get(5).getNumber_of_logs()))));
                poopFilterDay7.setText(String.valueOf(
                        (Integer.valueOf( poopDaily.get(6).getNumber_of_logs()))));

            }
        }

        /**
         * Offsets each day's dot vertically by that day's average, mapped linearly from the range
         * 1 to 7 onto 0 to 48 dp, and hides the dot on days with no logs. Dot i is paired with
         * poopDaily key i, so both must run in the same day order.
         */
        private void setPoopDotMargins(
            ArrayList<ImageView> poopDotArray, LinkedHashMap<Integer, Poop> poopDaily, MainActivity mainActivity) {

            // Average 1 maps to a 0 dp top margin and average 7 to 48 dp; for example average 4
            // gives (4 - 1) / 6 * 48 = 24 dp, then converted to pixels.
            float dotSpreadDp = 48;
            float minBreaks = 1;
            float maxBreaks = 7;
            float breakRange = maxBreaks - minBreaks;

            // Margins are copied once from the first dot and reused as the template; only the top
            // margin is replaced for each day, so left, right and bottom come from dot one for all
            // seven.
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    poopDotArray.get(0).getLayoutParams());

            int i = 0;
            for (ImageView nextImage : poopDotArray) {
                // A day with zero logs is hidden with GONE, which also removes it from layout,
                // instead of being drawn at an offset.
                if( poopDaily.get(i).getNumber_of_logs() == 0 ) {
                    nextImage.setVisibility(View.GONE);
                } else {
                    // Averages outside 1 to 7 are not clamped: an average of 0.5 gives a negative
                    // margin and 8 gives 56 dp.
                    float nextMargin = poopDaily.get(i).getAverage() - 1;
                    nextMargin = ( nextMargin / breakRange ) * dotSpreadDp;
                    nextMargin = AppUtils.dpToPx(mainActivity, nextMargin);
                    lp.setMargins(lp.leftMargin, (int)nextMargin, lp.rightMargin, lp.bottomMargin);

                    // Every dot gets its own new RelativeLayout.LayoutParams built from lp, so
                    // changing lp for the next day does not move dots already placed.
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(lp);
                    nextImage.setLayoutParams(rlp);
                }
                i++;
            }

        }

        // With higherIsBetter a high score gets the low-result colour, otherwise the high-result colour
        private void colorScore(TextView scoreText, float score, boolean higherIsBetter) {
            // The 0 to 10 score is split at 3 and 6: above 6 is one end of the scale, above 3 up
            // to 6 is medium, 3 or less is the other end. For example 6 is medium and 6.5 is not.
            int color;
            if (higherIsBetter) {
                if (score > 6) {
                    color = ResourcesCompat.getColor(getResources(), R.color.resultLow, null);
                } else if (score > 3) {
                    color = ResourcesCompat.getColor(getResources(), R.color.resultMed, null);
                } else {
                    color = ResourcesCompat.getColor(getResources(), R.color.resultHigh, null);
                }
            } else if (score > 6) {
                color = ResourcesCompat.getColor(getResources(), R.color.resultHigh, null);
            } else if (score > 3) {
                color = ResourcesCompat.getColor(getResources(), R.color.resultMed, null);
            } else {
                color = ResourcesCompat.getColor(getResources(), R.color.resultLow, null);
            }
            scoreText.setTextColor(color);
            // The background is wrapped and mutated before tinting so the tint applies only to
            // this text's drawable, not to other views sharing the same drawable state.
            DrawableCompat.setTint(DrawableCompat.wrap(scoreText.getBackground()).mutate(), color);
        }

        /**
         * Walks texts and scores in parallel by position, so scores needs at least as many entries
         * as there are texts, seven here.
         */
        private void showScores(List<DayScore> scores, List<TextView> texts, boolean higherIsBetter) {
            int idx = 0;
            for (TextView nextText : texts) {
                // idx advances before the skip check, which keeps the next text paired with the
                // next score after a -1 day.
                float score = scores.get(idx).getScore();
                idx++;
                // days scored -1 are skipped
                if (score == -1) {
                    continue;
                }
                // String.valueOf on a float writes e.g. "7.5" or "10.0"; the two checks below
                // rewrite exactly 10 and 0 without the ".0", while other whole numbers such as 5
                // still show "5.0".
                nextText.setText(String.valueOf(score));
                if (score == 10) {
                    nextText.setText("10");
                } else if (score == 0) {
                    nextText.setText("0");
                }
                colorScore(nextText, score, higherIsBetter);
            }
        }

        /**
         * Builds the summary page from up to four blocks: a legend and timeline for the top three
         * symptoms, sleep and stress scores, and a meals plus breath section. Each block is shown
         * only when its data exists, and the whole sleep/stress area adapts to which of the two
         * has scores.
         */
        public void bindSummaryView(View rootView, ChartDataProvider repository, long sundayDate, MainActivity mainActivity) {

            BasicTimeline timeline = (BasicTimeline) rootView.findViewById(R.id.basic_timeline);
            WeeklySymptomTimeline symptomTimeline = (WeeklySymptomTimeline) rootView.findViewById(R.id.symptom_timeline);

            ProgressBar mealProgressDay1 = (ProgressBar) rootView.findViewById(R.id.meal_progress_day_1);
            ProgressBar mealProgressDay2 = (ProgressBar) rootView.findViewById(R.id.meal_progress_day_2);
            ProgressBar mealProgressDay3 = (ProgressBar) rootView.findViewById(R.id.meal_progress_day_3);
            ProgressBar mealProgressDay4 = (ProgressBar) rootView.findViewById(R.id.meal_progress_day_4);
            ProgressBar mealProgressDay5 = (ProgressBar) rootView.findViewById(R.id.meal_progress_day_5);
            ProgressBar mealProgressDay6 = (ProgressBar) rootView.findViewById(R.id.meal_progress_day_6);
            ProgressBar mealProgressDay7 = (ProgressBar) rootView.findViewById(R.id.meal_progress_day_7);

            TextView summarySleepStress = (TextView) rootView.findViewById(R.id.summary_sleep_stress);

            RelativeLayout summarySleepStressLayout = (RelativeLayout) rootView.findViewById(R.id.sleep_stress_layout);
            LinearLayout summaryStressLayout = (LinearLayout) rootView.findViewById(R.id.summary_stress);
            TextView stressDay1 = (TextView) rootView.findViewById(R.id.iv_stress_day_1);
            TextView stressDay2 = (TextView) rootView.findViewById(R.id.iv_stress_day_2);
            TextView stressDay3 = (TextView) rootView.findViewById(R.id.iv_stress_day_3);
            TextView stressDay4 = (TextView) rootView.findViewById(R.id.iv_stress_day_4);
            TextView stressDay5 = (TextView) rootView.findViewById(R.id.iv_stress_day_5);
            TextView stressDay6 = (TextView) rootView.findViewById(R.id.iv_stress_day_6);
            TextView stressDay7 = (TextView) rootView.findViewById(R.id.iv_stress_day_7);

            LinearLayout summarySleepLayout = (LinearLayout) rootView.findViewById(R.id.summary_sleep);
            TextView sleepDay1 = (TextView) rootView.findViewById(R.id.iv_sleep_day_1);
            TextView sleepDay2 = (TextView) rootView.findViewById(R.id.iv_sleep_day_2);
            TextView sleepDay3 = (TextView) rootView.findViewById(R.id.iv_sleep_day_3);
            TextView sleepDay4 = (TextView) rootView.findViewById(R.id.iv_sleep_day_4);
            TextView sleepDay5 = (TextView) rootView.findViewById(R.id.iv_sleep_day_5);
            TextView sleepDay6 = (TextView) rootView.findViewById(R.id.iv_sleep_day_6);
            TextView sleepDay7 = (TextView) rootView.findViewById(R.id.iv_sleep_day_7);

            RelativeLayout breathMealLayout = (RelativeLayout) rootView.findViewById(R.id.breath_meal_layout);

            TextView mealProgressDay1Text = (TextView) rootView.findViewById(R.id.meal_progress_day_1_text);
            TextView mealProgressDay2Text = (TextView) rootView.findViewById(R.id.meal_progress_day_2_text);
            TextView mealProgressDay3Text = (TextView) rootView.findViewById(R.id.meal_progress_day_3_text);
            TextView mealProgressDay4Text = (TextView) rootView.findViewById(R.id.meal_progress_day_4_text);
            TextView mealProgressDay5Text = (TextView) rootView.findViewById(R.id.meal_progress_day_5_text);
            TextView mealProgressDay6Text = (TextView) rootView.findViewById(R.id.meal_progress_day_6_text);
            TextView mealProgressDay7Text = (TextView) rootView.findViewById(R.id.meal_progress_day_7_text);

            RelativeLayout symptomsLayout = rootView.findViewById(R.id.symptoms_layout);

            TextView symptomDay1 = rootView.findViewById(R.id.symptom_day_1);
            TextView symptomDay2 = rootView.findViewById(R.id.symptom_day_2);
            TextView symptomDay3 = rootView.findViewById(R.id.symptom_day_3);
            TextView symptomDay4 = rootView.findViewById(R.id.symptom_day_4);
            TextView symptomDay5 = rootView.findViewById(R.id.symptom_day_5);
            TextView symptomDay6 = rootView.findViewById(R.id.symptom_day_6);
            TextView symptomDay7 = rootView.findViewById(R.id.symptom_day_7);

            ImageView strokeImage1 = (ImageView) rootView.findViewById(R.id.iv_stroke_one);
            ImageView strokeImage2 = (ImageView) rootView.findViewById(R.id.iv_stroke_two);
            ImageView strokeImage3 = (ImageView) rootView.findViewById(R.id.iv_stroke_three);

            TextView strokeText1 = (TextView) rootView.findViewById(R.id.tv_stroke_one);
            TextView strokeText2 = (TextView) rootView.findViewById(R.id.tv_stroke_two);
            TextView strokeText3 = (TextView) rootView.findViewById(R.id.tv_stroke_three);

            List<TextView> stressTexts = new ArrayList<TextView>() {{
                add(stressDay1);
                add(stressDay2);
                add(stressDay3);
                add(stressDay4);
                add(stressDay5);
                add(stressDay6);
                add(stressDay7);
            }};

            List<TextView> sleepTexts = new ArrayList<TextView>() {{
                add(sleepDay1);
                add(sleepDay2);
                add(sleepDay3);
                add(sleepDay4);
                add(sleepDay5);
                add(sleepDay6);
                add(sleepDay7);
            }};

            List<TextView> mealsTexts = new ArrayList<TextView>() {{
                add(mealProgressDay1Text);
                add(mealProgressDay2Text);
                add(mealProgressDay3Text);
                add(mealProgressDay4Text);
                add(mealProgressDay5Text);
                add(mealProgressDay6Text);
                add(mealProgressDay7Text);
            }};

            List<TextView> symptomsDayDots = new ArrayList<TextView>() {{
                add(symptomDay1);
                add(symptomDay2);
                add(symptomDay3);
                add(symptomDay4);
                add(symptomDay5);
                add(symptomDay6);
                add(symptomDay7);
            }};

            List<ImageView> strokeImages = new ArrayList<ImageView>() {{
                add(strokeImage1);
                add(strokeImage2);
                add(strokeImage3);
            }};

            List<TextView> strokeTexts = new ArrayList<TextView>() {{
                add(strokeText1);
                add(strokeText2);
                add(strokeText3);
            }};

            // A second provider used only for the averageFermentation and mealCountLastWeek checks
            // below; the other queries go through the repository parameter.
            ChartDataProvider repo = new ChartDataProvider(mainActivity);

            // Only three labels here because there are three legend strokes and texts to fill.
            List<String> top = (new SymptomLogDao()).getTopSymptomLabels(
                    AppSettings.getUserId(),
                    sundayDate - 7 * 24 * 60 * 60 * 1000,
                    sundayDate, 3);

            // Sorting alphabetically before querying sets the label order handed to
            // symptomIntensityByLabel.
            Collections.sort(top);

            List<DayScore> sleepMap = repository.dayScores(sundayDate, true);
            List<DayScore> stressMap = repository.dayScores(sundayDate, false);
            LinkedHashMap<Integer, Integer> mealPercentages = repository.mealAverages(sundayDate, false);
            LinkedHashMap<Integer, Integer> breathPercentages = repository.hydrogenAverages(sundayDate, false);
            // The legend is built from this map's keys, not from top directly, so its order is
            // whatever order symptomIntensityByLabel puts into the LinkedHashMap.
            LinkedHashMap<String, LinkedHashMap<Integer, Integer>> symptomPercentages = repository.symptomIntensityByLabel(sundayDate, top);

            List<String> symptomLabels = new ArrayList<>(symptomPercentages.keySet());

            // Legend slot idx follows key order; the three strokes and texts mean the map must
            // have at most three keys, which the three-label query above is meant to ensure.
            int idx = 0;
            for(String nextLabel : symptomLabels) {
                ImageView nextImage = strokeImages.get(idx);
                TextView nextText = strokeTexts.get(idx);
                nextText.setVisibility(View.VISIBLE);
                nextText.setText(nextLabel);
                nextImage.setVisibility(View.VISIBLE);
                idx++;
            }

            // Totals decide visibility only: a zero total for sleep or stress counts as no data
            // for that measure.
            float sleepTotal = sumScores(sleepMap);
            float stressTotal = sumScores(stressMap);

            // calculate if no sleep and no stress, what to do with display

            if(sleepTotal != 0 && stressTotal != 0) {
                showScores(sleepMap, sleepTexts, true);
                showScores(stressMap, stressTexts, false);
            } else {
                // Only one of the two has scores, so the other row is hidden and the shared
                // heading names the one shown, e.g. sleep scores without stress show the sleep row
                // under "SLEEP".
                if(sleepTotal != 0 && stressTotal == 0) {
                    summaryStressLayout.setVisibility(View.GONE);
                    summarySleepStress.setText("SLEEP");
                    showScores(sleepMap, sleepTexts, true);
                } else if(sleepTotal == 0 && stressTotal != 0) {
                    summarySleepLayout.setVisibility(View.GONE);
                    summarySleepStress.setText("STRESS");
                    showScores(stressMap, stressTexts, false);
                } else {
                    summarySleepStressLayout.setVisibility(View.GONE);
                }
            }

            // A non-negative fermentation average or at least one meal keeps the meals and breath
            // section; the breath page in onCreateView treats a negative average the same way, as
            // no tests.
            if(repo.averageFermentation(sundayDate) >= 0 || repo.mealCountLastWeek(sundayDate) > 0) {

                setDayLabels(mealsTexts, sundayDate);

                ProgressBar[] bars = new ProgressBar[] { mealProgressDay1, mealProgressDay2,
                        mealProgressDay3, mealProgressDay4, mealProgressDay5, mealProgressDay6, mealProgressDay7 };

                for (int i = 0; i < 7; i++) {
                    ProgressBar nextBar = bars[i];

                    // Days missing from the meal map draw an empty bar instead of failing on
                    // unboxing.
                    nextBar.setProgress(
                            mealPercentages.get(i) != null ? mealPercentages.get(i) : 0
                    );

                }

                // requestLayout follows setData so the timeline is measured and drawn again with
                // the new values.
                timeline.setData(breathPercentages);
                timeline.requestLayout();

            } else {
                breathMealLayout.setVisibility(View.GONE);
            }




            // top is the three-label query from above; without labels the whole symptom block is
            // hidden.
            if(top.size() > 0) {
                setDayLabels(symptomsDayDots, sundayDate);
                symptomTimeline.setData(symptomPercentages);
            } else {
                symptomsLayout.setVisibility(View.GONE);
            }

        }

        /**
         * Adds exactly the first seven scores, so the list must have at least seven entries.
         * Entries of -1 are added as they are, so seven days scored -1 total -7 and count as
         * non-zero for the callers' checks.
         */
        private float sumScores(List<DayScore> scores) {
            float result = (float) 0.0;
            for (int i = 0; i < 7; ++i) {
                result += scores.get(i).getScore();
            }
            return result;
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

            // Every page starts from the same empty frame, and the chosen report layout is added
            // into it at the end.
            View rootView = inflater.inflate(R.layout.empty_frame_layout, container, false);

            FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.frame_layout);

            MainActivity mainActivity = (MainActivity) getActivity();
            ChartDataProvider repository = new ChartDataProvider(mainActivity);

            // Converts the 1-based section number from newInstance into the case index 0 to 3 used
            // by the switch.
            int fragmentId = getArguments().getInt("section_number") - 1;
            long sundayDate = getArguments().getLong("end_date");


            View childLayout;

            Log.d("FM", "♠ Section " + fragmentId);

            // The four-label query is run once here and shared by the symptom page and the summary
            // page's data check.
            List<String> top = (new SymptomLogDao()).getTopSymptomLabels(
                    AppSettings.getUserId(),
                    sundayDate - 7 * 24 * 60 * 60 * 1000,
                    sundayDate, 4);

            float sleepTotal;
            float stressTotal;

            // Case 0 is breath, 1 symptoms and bowel, 2 meals, 3 summary; the pager only creates
            // section numbers 1 to 4, so default is reached only for other numbers.
            switch(fragmentId) {

                case 0:

                    // A negative fermentation average is the no-breath-data case, and the page
                    // then shows a no-data message instead.
                    if(repository.averageFermentation(sundayDate) >= 0) {
                        childLayout = LayoutInflater.from(getContext()).inflate(R.layout.item_breath_report, frameLayout, false);
                        bindBreathView(childLayout, repository, sundayDate);
                    } else {
                        childLayout = LayoutInflater.from(getContext()).inflate(R.layout.item_no_data_report, frameLayout, false);
                        TextView copyText = (TextView) childLayout.findViewById(R.id.no_data_message);
                        copyText.setText("No breath tests taken this week!");
                    }

                    break;

                case 1:

                    // Inflated first so the four cards can be looked up for the partial-data
                    // branches, which hide or show cards on this same layout.
                    childLayout = LayoutInflater.from(getContext()).inflate(R.layout.item_symptom_poop_report, frameLayout, false);

                    CardView symptomHolder = (CardView) childLayout.findViewById(R.id.card_view_symptoms_data);
                    CardView symptomEmptyHolder = (CardView) childLayout.findViewById(R.id.card_view_no_symptoms_data);
                    CardView poopHolder = (CardView) childLayout.findViewById(R.id.card_view_poop_data);
                    CardView poopEmptyHolder = (CardView) childLayout.findViewById(R.id.card_view_no_poop_data);

                    // Both symptoms and bowel logs: the full bind runs on a second, freshly
                    // inflated copy, and that copy is the one added to the frame, so the card
                    // references found above are not used in this branch.
                    if (top.size() > 0 && repository.poopCount(sundayDate) > 0) {
                        childLayout = LayoutInflater.from(getContext()).inflate(R.layout.item_symptom_poop_report, frameLayout, false);
                        bindSymptomView(childLayout, repository, sundayDate, mainActivity);

                    } else if (top.size() > 0 && repository.poopCount(sundayDate) == 0) {

                        // Symptoms only: the symptom card is bound and the bowel card swaps to its
                        // empty version.
                        bindSymptomListView(childLayout, repository, sundayDate, mainActivity);

                        poopHolder.setVisibility(View.GONE);

                        poopEmptyHolder.setVisibility(View.VISIBLE);

                    } else if(top.size() == 0 && repository.poopCount(sundayDate) > 0) {

                        // Bowel logs only: the bowel card is bound and the symptom card swaps to
                        // its empty version.
                        bindPoopView(childLayout, repository, sundayDate, mainActivity);

                        symptomHolder.setVisibility(View.GONE);
                        symptomEmptyHolder.setVisibility(View.VISIBLE);

                    } else {
                        poopHolder.setVisibility(View.GONE);
                        poopEmptyHolder.setVisibility(View.VISIBLE);

                        symptomHolder.setVisibility(View.GONE);
                        symptomEmptyHolder.setVisibility(View.VISIBLE);
                    }

                    break;

                case 2:

                    if(repository.mealCountLastWeek(sundayDate) > 0) {
                        childLayout = LayoutInflater.from(this.getContext()).inflate(R.layout.item_meals_fodmap_report, frameLayout, false);
                        bindMealsView(childLayout, repository, sundayDate, mainActivity);
                    } else {
                        childLayout = LayoutInflater.from(getContext()).inflate(R.layout.item_no_data_report, frameLayout, false);
                        TextView copyText = (TextView) childLayout.findViewById(R.id.no_data_message);
                        copyText.setText("No meals logged this week!");
                    }

                    break;

                case 3:

                    // The summary appears if any one source has data: meals, symptom labels, a
                    // non-negative fermentation average, or non-zero sleep or stress totals.
                    sleepTotal = sumScores(repository.dayScores(sundayDate, true));
                    stressTotal = sumScores(repository.dayScores(sundayDate, false));

                    if(repository.mealCountLastWeek(sundayDate) > 0 || top.size() > 0
                            || repository.averageFermentation(sundayDate) >= 0
                            || sleepTotal != 0 || stressTotal != 0) {

                        childLayout = LayoutInflater.from(getContext()).inflate(R.layout.item_summary_report, frameLayout, false);
                        bindSummaryView(childLayout, repository, sundayDate, mainActivity);

                    } else {
                        childLayout = LayoutInflater.from(getContext()).inflate(R.layout.item_no_data_report, frameLayout, false);
                        TextView copyText = (TextView) childLayout.findViewById(R.id.no_data_message);
                        copyText.setText("Nothing logged this week! Come back next week to see a summary of your results");
                    }
                    break;

                default:
                    // The summary layout is inflated here without binding any data.
                    childLayout = LayoutInflater.from(getContext()).inflate(R.layout.item_summary_report, frameLayout, false);
                    break;
            }

            // Whatever branch ran, exactly one child layout is placed in the frame.
            frameLayout.addView(childLayout);

            return rootView;
        }

        /**
         * Fills the breath page: seven daily bars from hydrogen averages, the weekly average with
         * a Low, Medium or High band, and the highest single reading with its date. Both numbers
         * are banded on the raw scale at 34 and 67 and then divided by 10 for display.
         */
        @SuppressLint({"DefaultLocale", "SimpleDateFormat"})
        public void bindBreathView(View rootView, final ChartDataProvider repository, long endDate) {

            ProgressBar breathProgressDay1 = (ProgressBar) rootView.findViewById(R.id.breath_progress_day_1);
            ProgressBar breathProgressDay2 = (ProgressBar) rootView.findViewById(R.id.breath_progress_day_2);
            ProgressBar breathProgressDay3 = (ProgressBar) rootView.findViewById(R.id.breath_progress_day_3);
            ProgressBar breathProgressDay4 = (ProgressBar) rootView.findViewById(R.id.breath_progress_day_4);
            ProgressBar breathProgressDay5 = (ProgressBar) rootView.findViewById(R.id.breath_progress_day_5);
            ProgressBar breathProgressDay6 = (ProgressBar) rootView.findViewById(R.id.breath_progress_day_6);
            ProgressBar breathProgressDay7 = (ProgressBar) rootView.findViewById(R.id.breath_progress_day_7);

            TextView breathProgressDay1Text = (TextView) rootView.findViewById(R.id.breath_progress_day_1_text);
            TextView breathProgressDay2Text = (TextView) rootView.findViewById(R.id.breath_progress_day_2_text);
            TextView breathProgressDay3Text = (TextView) rootView.findViewById(R.id.breath_progress_day_3_text);
            TextView breathProgressDay4Text = (TextView) rootView.findViewById(R.id.breath_progress_day_4_text);
            TextView breathProgressDay5Text = (TextView) rootView.findViewById(R.id.breath_progress_day_5_text);
            TextView breathProgressDay6Text = (TextView) rootView.findViewById(R.id.breath_progress_day_6_text);
            TextView breathProgressDay7Text = (TextView) rootView.findViewById(R.id.breath_progress_day_7_text);

            // Seven bar labels, ending with the initial of endDate's own day.
            setDayLabels(new ArrayList<TextView>() {{
                add(breathProgressDay1Text);
                add(breathProgressDay2Text);
                add(breathProgressDay3Text);
                add(breathProgressDay4Text);
                add(breathProgressDay5Text);
                add(breathProgressDay6Text);
                add(breathProgressDay7Text);
            }}, endDate);

            LinearLayout llLowBreathLevelLayerResultTable = (LinearLayout) rootView.findViewById(R.id.ll_daily_average_result);
            TextView tvLowBreathLevelLabelNumber = (TextView) rootView.findViewById(R.id.average_result_label_number);
            TextView tvLowBreathLevelNumberText = (TextView) rootView.findViewById(R.id.average_result_label_text);

            LinearLayout llHighBreathLevelLayerResultTable = (LinearLayout) rootView.findViewById(R.id.ll_daily_highest_result);
            TextView tvHighBreathLevelLabelNumber = (TextView) rootView.findViewById(R.id.highest_label_number);
            TextView tvHighBreathLevelNumberText = (TextView) rootView.findViewById(R.id.highest_label_text);
            TextView tvSeepBreathLevelResultNumberText = (TextView) rootView.findViewById(R.id.breath_daily_highest_underline_text);



            // Per-day averages for the bars; days without a value draw an empty bar.
            LinkedHashMap<Integer, Integer> breathPercentages = repository.hydrogenAverages(endDate, false);
            List<Map.Entry<Long, Float>> maxHydrogen = repository.maxFermentationEntry(endDate);
            float fermentationAverage = repository.averageFermentation(endDate);
            String fermentationLevelText = "";
            // maxFermentationEntry reads index 0 without a size check, so maxFermentationEntry
            // must return a list with at least one element; that element may be null when there is
            // no reading.
            Map.Entry<Long, Float> maxFermentationEntry = maxHydrogen.get(0);

            ProgressBar[] bars = new ProgressBar[] { breathProgressDay1, breathProgressDay2, breathProgressDay3,
                    breathProgressDay4, breathProgressDay5, breathProgressDay6, breathProgressDay7 };

            for (int i = 0; i < 7; i++) {
                ProgressBar nextBar = bars[i];

                nextBar.setProgress(
                        breathPercentages.get(i) != null ? breathPercentages.get(i) : 0
                );

            }

            // Bands: below 34 is Low, 34 up to below 67 is Medium, 67 and above is High. A NaN
            // average fails all three tests and leaves the text empty.
            if (fermentationAverage < 34) {

                llLowBreathLevelLayerResultTable.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.resultLow));
                llLowBreathLevelLayerResultTable.setBackgroundTintList(this.getContext().getResources().getColorStateList(R.color.low_result_background));
                fermentationLevelText = "-  Low";

            } else if (fermentationAverage >= 34 && fermentationAverage < 67) {

                llLowBreathLevelLayerResultTable.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.resultMed));
                llLowBreathLevelLayerResultTable.setBackgroundTintList(this.getContext().getResources().getColorStateList(R.color.medium_result_background));
                fermentationLevelText = "-  Medium";
            } else if (fermentationAverage >= 67) {

                llLowBreathLevelLayerResultTable.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.resultHigh));
                llLowBreathLevelLayerResultTable.setBackgroundTintList(this.getContext().getResources().getColorStateList(R.color.high_result_background));
                fermentationLevelText = "-  High";
            }
            // Banding uses the raw value and the display uses a tenth of it: an average of 52 is
            // Medium and shows "5.2".
            fermentationAverage = fermentationAverage / 10;
            // String.format without a Locale uses the device default, so the decimal separator can
            // be a comma.
            tvLowBreathLevelLabelNumber.setText(String.format("%.1f", fermentationAverage));
            tvLowBreathLevelNumberText.setText(fermentationLevelText);

            float maxFermentationValue = 0;
            String fermentationMaxLevelText = fermentationLevelText;
            // With no maximum entry the value stays 0, so the highest block shows 0.0 and Low with
            // "-" as its date.
            if (maxFermentationEntry != null) {

                maxFermentationValue = maxFermentationEntry.getValue();
                Date date = new Date(maxFermentationEntry.getKey());
                SimpleDateFormat simpleDateFormat;

                // The date pattern follows the device's 12- or 24-hour setting, e.g. "Tue, 4 Jun
                // 14:05" versus "Tue, 4 Jun 2:05 PM" in an English locale.
                if (DateFormat.is24HourFormat(this.getContext())) {

                    simpleDateFormat = new SimpleDateFormat("EEE, d MMM HH:mm");

                } else {

                    simpleDateFormat = new SimpleDateFormat("EEE, d MMM h:mm aa");

                }

                tvSeepBreathLevelResultNumberText.setText(simpleDateFormat.format(date));
                // The underline flag is OR-ed into the existing paint flags so flags already set
                // are kept.
                tvSeepBreathLevelResultNumberText.setPaintFlags(tvSeepBreathLevelResultNumberText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            } else {

                tvSeepBreathLevelResultNumberText.setText("-");

            }

            // Same 34 and 67 bands as the average; fermentationMaxLevelText only keeps the
            // average's text when the value is NaN and no branch matches.
            if (maxFermentationValue < 34) {

                llHighBreathLevelLayerResultTable.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.resultLow));
                llHighBreathLevelLayerResultTable.setBackgroundTintList(this.getContext().getResources().getColorStateList(R.color.low_result_background));
                fermentationMaxLevelText = " Low";
            } else if (maxFermentationValue >= 34 && maxFermentationValue < 67) {

                llHighBreathLevelLayerResultTable.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.resultMed));
                llHighBreathLevelLayerResultTable.setBackgroundTintList(this.getContext().getResources().getColorStateList(R.color.medium_result_background));
                fermentationMaxLevelText = " Med";
            } else if (maxFermentationValue >= 67) {

                llHighBreathLevelLayerResultTable.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.resultHigh));
                llHighBreathLevelLayerResultTable.setBackgroundTintList(this.getContext().getResources().getColorStateList(R.color.high_result_background));
                fermentationMaxLevelText = " High";
            }

            // As with the average, the band is chosen on the raw value before it is divided by 10
            // for display.
            maxFermentationValue = maxFermentationValue / 10;
            tvHighBreathLevelLabelNumber.setText(String.format("%.1f", maxFermentationValue));
            tvHighBreathLevelNumberText.setText(fermentationMaxLevelText);

        }

        /**
         * Adds the seven FODMAP percentage fields of one meal result into one total, which
         * bindMealsView then bands against the same thresholds as the weekly average.
         */
        public float totalFodmap(FodmapCalculator.MealResult mealResult) {
            return mealResult.lactose_percentage + mealResult.fructose_percentage +
                    mealResult.inulin_percentage + mealResult.sorbitol_percentage + mealResult.gos_percentage +
                    mealResult.fos_percentage + mealResult.mannitol_percentage;
        }

        /**
         * Fills the meals page: the weekly average score with a band, the highest meal with its
         * own band, the meal count, and the leading FODMAP group with its amount, bar and
         * explanation text.
         */
        public void bindMealsView (View rootView, ChartDataProvider repository, long sundayDate, MainActivity mainActivity) {

            TextView daily_meals_count = (TextView) rootView.findViewById(R.id.daily_meals_count);
            LinearLayout llAverageGLayerResultTable = (LinearLayout) rootView.findViewById(R.id.ll_daily_average_result);
            TextView averageGramNumber = (TextView) rootView.findViewById(R.id.average_result_label_number);
            TextView averageGramText = (TextView) rootView.findViewById(R.id.average_result_label_text);

            TextView FODMAPDailyHighestResultText = (TextView) rootView.findViewById(R.id.FODMAP_daily_highest_text);
            LinearLayout llHighestResultLayerResultTable = (LinearLayout) rootView.findViewById(R.id.ll_daily_highest_result);
            TextView highestResultText = (TextView) rootView.findViewById(R.id.highest_label_text);

            TextView food_detail_title = (TextView) rootView.findViewById(R.id.food_detail_title);
            TextView food_detail_grams = (TextView) rootView.findViewById(R.id.food_detail_grams);
            BarView food_detail_bar = (BarView) rootView.findViewById(R.id.food_detail_bar);

            TextView tvMostExplained = (TextView) rootView.findViewById(R.id.FODMAP_most_explained);

            // These three queries cover the whole week ending at sundayDate; mealScore may be
            // null, which skips the food detail block below.
            int mealCount = repository.mealCountLastWeek(sundayDate);
            float averageScore = repository.averageMealScore(sundayDate);
            Map.Entry<Integer, Float> mealScore = repository.mealScoreSummary(sundayDate);

            // Shows one decimal with a gram suffix, e.g. 15.04 becomes "15.0 g".
            averageGramNumber.setText(String.format("%.1f g", averageScore ));

            // Bands split 35 into thirds: below about 11.67 is Low, below about 23.33 is Medium,
            // anything higher is High; 15.0 therefore shows Medium.
            if (averageScore < 35.0f / 3.0f) {
                llAverageGLayerResultTable.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.resultLow));
                llAverageGLayerResultTable.setBackgroundTintList(this.getContext().getResources().getColorStateList(R.color.low_result_background));
                averageGramText.setText("-  Low");
            } else if (averageScore < 35.0f / 3.0f * 2) {
                llAverageGLayerResultTable.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.resultMed));
                llAverageGLayerResultTable.setBackgroundTintList(this.getContext().getResources().getColorStateList(R.color.medium_result_background));
                averageGramText.setText("-  Medium");
            } else if (averageScore >= 35.0f / 3.0f * 2) {
                llAverageGLayerResultTable.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.resultHigh));
                llAverageGLayerResultTable.setBackgroundTintList(this.getContext().getResources().getColorStateList(R.color.high_result_background));
                averageGramText.setText("-  High");
            }

            List<Map.Entry<MealLog, Float>> highestMealEntry = repository.maxMealEntry(sundayDate);

            // The list must hold at least one element; a null first element means no highest meal,
            // and then the meal count and highest label stay as laid out too.
            if (highestMealEntry.get(0) != null) {

                FodmapCalculator fodmapCalculator = new FodmapCalculator();
                MealLog maxMealLog = highestMealEntry.get(0).getKey();
                MealDao repo = new MealDao();
                // The meal and its contents are looked up by the log's creation time and uid, and
                // meal.label is read below, so a meal must exist for that pair.
                Meal meal = repo.getMealByCreatedOn(maxMealLog.created_on, maxMealLog.uid);
                FodmapCalculator.MealResult mealResult = fodmapCalculator.fromContents(repo.getMealContents(maxMealLog.created_on, maxMealLog.uid));
                // The highest meal is banded on its recomputed FODMAP total, e.g. a total of 25 is
                // at least about 23.33 and shows High.
                float total = this.totalFodmap(mealResult);

                if (total < (35f / 3f)) {

                    llHighestResultLayerResultTable.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.resultLow));
                    llHighestResultLayerResultTable.setBackgroundTintList(this.getContext().getResources().getColorStateList(R.color.low_result_background));
                    highestResultText.setText("Low");

                } else if (total < (35f / 3f * 2f)) {

                    llHighestResultLayerResultTable.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.resultMed));
                    llHighestResultLayerResultTable.setBackgroundTintList(this.getContext().getResources().getColorStateList(R.color.medium_result_background));
                    highestResultText.setText("Med");
                } else if (total >= (35f / 3f * 2f)) {

                    llHighestResultLayerResultTable.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.resultHigh));
                    llHighestResultLayerResultTable.setBackgroundTintList(this.getContext().getResources().getColorStateList(R.color.high_result_background));
                    highestResultText.setText("High");
                }

                // The meal count is written only in this branch, so it appears only when a highest
                // meal exists.
                daily_meals_count.setText(String.valueOf(mealCount));
                FODMAPDailyHighestResultText.setText(meal.label);

            }

            // The entry's key is a FODMAP code and its value an amount in grams; both helpers map
            // the same codes.
            if (mealScore != null) {

                String name = fodmapName(mealScore.getKey());
                String tip = foodGroupName(mealScore.getKey());

                food_detail_title.setText(name);
                food_detail_grams.setText(String.format("%.1f g", mealScore.getValue()));
                food_detail_bar.setFractions(mealScore.getValue(), 0f, 1f, true);
                // The format string receives the FODMAP name twice followed by its food group
                // text.
                tvMostExplained.setText(getString(R.string.weekly_report_fodmap_explanation_sample, name, name, tip));

            }

        }

        /**
         * Maps codes 1 to 4 and 6 to 8 to display names; 5 or any other code gives an empty
         * string, and a null key throws on unboxing in the switch.
         */
        private String fodmapName(Integer key) {
            String fodMapName = "";
            switch (key) {
                case 1: fodMapName = "Fructose"; break;
                case 2: fodMapName = "Lactose"; break;
                case 3: fodMapName = "Sorbitol"; break;
                case 4: fodMapName = "Inulin"; break;
                case 6: fodMapName = "Mannitol"; break;
                case 7: fodMapName = "FOS"; break;
                case 8: fodMapName = "GOS"; break;
            }
            return fodMapName;
        }

        /**
         * Same codes as fodmapName, returning example foods for each; unknown codes give an empty
         * string.
         */
        private String foodGroupName(Integer key) {
            String groupName = "";

            switch (key) {
                case 1: groupName = "Honey and Blueberries"; break;
                case 2: groupName = "Milk and Ice Cream"; break;
                case 3: groupName = "Blackberries and Pears"; break;
                case 4: groupName = "Garlic and Onion"; break;
                case 6: groupName = "Butter mushrooms and Watermelon"; break;
                case 7: groupName = "Broccoli and Leak"; break;
                case 8: groupName = "Kidney and Soya Beans"; break;
            }

            return groupName;
        }

        /**
         * Fills only the bowel card, for the week that has bowel logs but no symptom labels; it
         * repeats the bowel half of bindSymptomView with the same dot placement and count texts.
         */
        public void bindPoopView(View rootView, ChartDataProvider repository, long sundayDate, MainActivity mainActivity) {

            TextView poopFilterDay1 = (TextView) rootView.findViewById(R.id.iv_poop_day_1);
            TextView poopFilterDay2 = (TextView) rootView.findViewById(R.id.iv_poop_day_2);
            TextView poopFilterDay3 = (TextView) rootView.findViewById(R.id.iv_poop_day_3);
            TextView poopFilterDay4 = (TextView) rootView.findViewById(R.id.iv_poop_day_4);
            TextView poopFilterDay5 = (TextView) rootView.findViewById(R.id.iv_poop_day_5);
            TextView poopFilterDay6 = (TextView) rootView.findViewById(R.id.iv_poop_day_6);
            TextView poopFilterDay7 = (TextView) rootView.findViewById(R.id.iv_poop_day_7);

            View poopDay1 = rootView.findViewById(R.id.poop_day_1);
            View poopDay2 = rootView.findViewById(R.id.poop_day_2);
            View poopDay3 = rootView.findViewById(R.id.poop_day_3);
            View poopDay4 = rootView.findViewById(R.id.poop_day_4);
            View poopDay5 = rootView.findViewById(R.id.poop_day_5);
            View poopDay6 = rootView.findViewById(R.id.poop_day_6);
            View poopDay7 = rootView.findViewById(R.id.poop_day_7);

            ImageView poopDay1Dot = (ImageView) poopDay1.findViewById(R.id.poop_dot);
            ImageView poopDay2Dot = (ImageView) poopDay2.findViewById(R.id.poop_dot);
            ImageView poopDay3Dot = (ImageView) poopDay3.findViewById(R.id.poop_dot);
            ImageView poopDay4Dot = (ImageView) poopDay4.findViewById(R.id.poop_dot);
            ImageView poopDay5Dot = (ImageView) poopDay5.findViewById(R.id.poop_dot);
            ImageView poopDay6Dot = (ImageView) poopDay6.findViewById(R.id.poop_dot);
            ImageView poopDay7Dot = (ImageView) poopDay7.findViewById(R.id.poop_dot);

            TextView poopDay1Text = (TextView) rootView.findViewById(R.id.tv_poop_day_1);
            TextView poopDay2Text = (TextView) rootView.findViewById(R.id.tv_poop_day_2);
            TextView poopDay3Text = (TextView) rootView.findViewById(R.id.tv_poop_day_3);
            TextView poopDay4Text = (TextView) rootView.findViewById(R.id.tv_poop_day_4);
            TextView poopDay5Text = (TextView) rootView.findViewById(R.id.tv_poop_day_5);
            TextView poopDay6Text = (TextView) rootView.findViewById(R.id.tv_poop_day_6);
            TextView poopDay7Text = (TextView) rootView.findViewById(R.id.tv_poop_day_7);

            ArrayList<ImageView> poopDotArray = new ArrayList<ImageView>() {{
                add(poopDay1Dot);
                add(poopDay2Dot);
                add(poopDay3Dot);
                add(poopDay4Dot);
                add(poopDay5Dot);
                add(poopDay6Dot);
                add(poopDay7Dot);
            }};

            ArrayList<TextView> poopTextArray = new ArrayList<TextView>() {{
                add(poopDay1Text);
                add(poopDay2Text);
                add(poopDay3Text);
                add(poopDay4Text);
                add(poopDay5Text);
                add(poopDay6Text);
                add(poopDay7Text);
            }};

            setDayLabels(poopTextArray, sundayDate);

            // Keys 0 to 6 are read below whenever the map is non-empty, so a non-empty map must
            // hold all seven.
            LinkedHashMap<Integer, Poop> poopDaily = repository.poopCountsByDay(sundayDate);

            if(poopDaily.size() > 0) {

                setPoopDotMargins(poopDotArray, poopDaily, mainActivity);

                poopFilterDay1.setText(String.valueOf(
                        (Integer.valueOf( poopDaily.get(0).getNumber_of_logs()))));
                poopFilterDay2.setText(String.valueOf(
                        (Integer.valueOf( poopDaily.get(1).getNumber_of_logs()))));
                poopFilterDay3.setText(String.valueOf(
                        (Integer.valueOf( poopDaily.get(2).getNumber_of_logs()))));
                poopFilterDay4.setText(String.valueOf(
                        (Integer.valueOf(poopDaily.get(3).getNumber_of_logs()))));
                poopFilterDay5.setText(String.valueOf(
                        (Integer.valueOf(poopDaily.get(4).getNumber_of_logs()))));
                poopFilterDay6.setText(String.valueOf(
                        (Integer.valueOf(poopDaily.get(5).getNumber_of_logs()))));
                poopFilterDay7.setText(String.valueOf(
                        (Integer.valueOf( poopDaily.get(6).getNumber_of_logs()))));

            }
        }

        /**
         * Gives each text, in list order, the initial of its day, so callers must list views from
         * the oldest day to sundayDate.
         */
        private void setDayLabels(List<TextView> textViews, long sundayDate) {

            int idx = 0;
            for(TextView nextText : textViews) {
                nextText.setText(dayLetter(sundayDate, idx));
                idx++;
            }

        }

        /**
         * Returns the first character of the short day name for position offset in a seven-day
         * span ending at endDate. With endDate on a Sunday, offset 0 is six days earlier, a
         * Monday, giving "M", and offset 6 is the Sunday itself, giving "S".
         */
        public String dayLetter(long endDate,float offset) {
            // The float offset is truncated to int, so 2.9 behaves like 2; offsets above 6 count
            // forward past endDate.
            Integer dayOfWeek = 6 - ((int) offset);
            org.joda.time.DateTime dayTime = (new org.joda.time.DateTime(endDate)).minusDays(dayOfWeek);
            // Joda's "E" pattern gives the short day name in the default locale, so in English
            // Tuesday and Thursday both give "T".
            String day = dayTime.toString("E");
            return String.valueOf(day.charAt(0));
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }


    /**
     * Supplies the four report pages, all built with the same end date.
     */
    public static class WeeklyPagerAdapter extends FragmentPagerAdapter {

        /**
         * End date of the week, in epoch milliseconds, passed to every page.
         */
        long end_date;

        public WeeklyPagerAdapter(FragmentManager fm, long end_date) {
            super(fm);
            this.end_date = end_date;
        }

        /**
         * Pager position 0 to 3 becomes section number 1 to 4 for newInstance.
         */
        @Override
        public Fragment getItem(int position) {
            return WeeklySectionFragment.newInstance(position + 1, end_date);
        }

        /**
         * Fixed at four pages; showPage, updateIcons and onNextClicked assume pages 0 to 3.
         */
        @Override
        public int getCount() {
            return 4;
        }
    }


    /**
     * Packs the week number and plan time as arguments, which onCreate reads back into weekNumber
     * and planTime.
     */
    public static WeeklyReportFragment newInstance(int weekNumber, long plan_time) {
        WeeklyReportFragment weeklyReportFragment = new WeeklyReportFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("week_number", weekNumber);
        bundle.putLong("plan_time", plan_time);
        weeklyReportFragment.setArguments(bundle);
        return weeklyReportFragment;
    }

    /**
     * Index 0 to 3 of the page on screen; the next and back handlers change it and then move the
     * pager to it, since swiping is blocked.
     */
    int currentPage = 0;

    /**
     * Updates the header for a page: heading text, whether the back control and right-hand date
     * are visible, and the big icon.
     */
    private void showPage(int page, ViewGroup rootView) {
        switch(page) {

            case 3:
                heading.setText(getString(R.string.weekly_report_summary_title));
                bottomLeftOption.setVisibility(View.VISIBLE);
                dateRight.setVisibility(View.VISIBLE);
                summaryIcon.setVisibility(View.VISIBLE);
                updateIcons(page);
                break;

            case 2:
                heading.setText(getString(R.string.weekly_report_meal_title));
                bottomLeftOption.setVisibility(View.VISIBLE);
                dateRight.setVisibility(View.VISIBLE);
                updateIcons(page);
                break;

            case 1:
                heading.setText(getString(R.string.weekly_report_symptom_title));
                bottomLeftOption.setVisibility(View.VISIBLE);
                dateRight.setVisibility(View.VISIBLE);
                updateIcons(page);
                break;

            // Page 0 hides the back control and the right-hand date and shows the date under the
            // heading instead.
            case 0:
                heading.setText(getString(R.string.weekly_report_main_title, ((MainActivity) getActivity()).getUserName()));
                bottomLeftOption.setVisibility(View.GONE);
                dateRight.setVisibility(View.GONE);
                dateUnder.setVisibility(View.VISIBLE);
                mealIcon.setVisibility(View.VISIBLE);

                // updateIcons runs last in every case, so its choices override the icon visibility
                // set just before it, e.g. the meal icon shown here ends up hidden on page 0.
                updateIcons(page);
                break;

            default:
                break;
        }

    }

    /**
     * Leaves exactly one of the four icons visible: page 0 air, 1 symptom, 2 meal, 3 and any other
     * value summary.
     */
    private void updateIcons(int page) {

        switch(page) {
            case 3:
                mealIcon.setVisibility(View.GONE);
                airIcon.setVisibility(View.GONE);
                symptomIcon.setVisibility(View.GONE);
                summaryIcon.setVisibility(View.VISIBLE);
                break;

            case 2:
                mealIcon.setVisibility(View.VISIBLE);
                airIcon.setVisibility(View.GONE);
                symptomIcon.setVisibility(View.GONE);
                summaryIcon.setVisibility(View.GONE);
                break;

            case 1:
                mealIcon.setVisibility(View.GONE);
                airIcon.setVisibility(View.GONE);
                symptomIcon.setVisibility(View.VISIBLE);
                summaryIcon.setVisibility(View.GONE);
                break;

            case 0:
                mealIcon.setVisibility(View.GONE);
                airIcon.setVisibility(View.VISIBLE);
                symptomIcon.setVisibility(View.GONE);
                summaryIcon.setVisibility(View.GONE);
                break;

            default:
                mealIcon.setVisibility(View.GONE);
                airIcon.setVisibility(View.GONE);
                symptomIcon.setVisibility(View.GONE);
                summaryIcon.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Closing is left entirely to the activity.
     */
    private void onDismiss(MainActivity mainActivity, View view) {

        mainActivity.closeWeeklyReport();

    }

    /**
     * Returning true consumes every touch, so the pager never sees a swipe and pages change only
     * through the next and back controls.
     */
    private boolean consumeTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    /**
     * Below page 3 the index is increased first, so showPage and setCurrentItem both get the new
     * page; on page 3 the button acts as back and leaves the report.
     */
    private void onNextClicked(ViewGroup rootView, ViewPager viewPager, MainActivity mainActivity, View view) {

        if(currentPage < 3) {
            showPage(++currentPage, rootView);
            viewPager.setCurrentItem(currentPage, true);
        } else if (currentPage == 3) {
            mainActivity.onBackPressed();
        }

    }

    /**
     * There is no lower bound here; the back control is GONE on page 0, which prevents a click
     * from taking currentPage below 0.
     */
    private void onPrevClicked(ViewGroup rootView, ViewPager viewPager, View view) {
        showPage(--currentPage, rootView);
        viewPager.setCurrentItem(currentPage, true);
    }

    /**
     * Runs before onCreateView, so weekNumber and planTime are ready when the header and pager are
     * built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AnalyticsLogger.logEvent("viewed_log_symptom_screen");

        // Without arguments both fields keep their 0 defaults.
        Bundle arguments = getArguments();
        if (arguments != null) {
            weekNumber = arguments.getInt("week_number");
            planTime = arguments.getLong("plan_time");
        }
    }

    /**
     * Shared click handler for the symptom filter buttons: clears all four, reloads the seven
     * daily intensities for the given button's label, writes them to the bars, then checks that
     * button. As elsewhere, the map must hold keys 0 to 6.
     */
    private static void onSymptomFilterClicked(RadioButton labelSymptomFilterOne, RadioButton labelSymptomFilterTwo, RadioButton labelSymptomFilterThree, RadioButton labelSymptomFilterFour, AtomicReference<LinkedHashMap<Integer, Integer>> selectedSymptomDaily, ChartDataProvider repository, long endDate, RadioButton radioButton, ProgressBar day1, ProgressBar day2, ProgressBar day3, ProgressBar day4, ProgressBar day5, ProgressBar day6, ProgressBar day7, View view) {

        labelSymptomFilterOne.setChecked(false);
        labelSymptomFilterTwo.setChecked(false);
        labelSymptomFilterThree.setChecked(false);
        labelSymptomFilterFour.setChecked(false);

        // The label comes from the button the listener was created for; view is that same button.
        selectedSymptomDaily.set(repository.symptomIntensityByDay(endDate, radioButton.getText().toString()));

        day1.setProgress(selectedSymptomDaily.get().get(0));
        day2.setProgress(selectedSymptomDaily.get().get(1));
        day3.setProgress(selectedSymptomDaily.get().get(2));
        day4.setProgress(selectedSymptomDaily.get().get(3));
        day5.setProgress(selectedSymptomDaily.get().get(4));
        day6.setProgress(selectedSymptomDaily.get().get(5));
        day7.setProgress(selectedSymptomDaily.get().get(6));

        radioButton.setChecked(true);

    }

    /**
     * Builds the header and pager: marks week flags in shared preferences, writes the date range,
     * binds the header views, wires dismiss, next and back, and shows page currentPage.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_6wdp_weekly_overview, container, false);

        final MainActivity mainActivity = (MainActivity) getActivity();
        // The activity is cast to MainActivity here and used by the handlers, so this fragment
        // must be hosted by MainActivity.
        repository = new ChartDataProvider(mainActivity);

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
        // Despite its name this is the start of the range, one week before planTime: 7 * 24 * 3600
        // * 1000 = 604,800,000 ms, still within int range.
        long endDateMillis = planTime - (7*24*3600*1000);

        // Both ends use "d EEE" in US English; a planTime on Sunday the 10th gives the header "3
        // Sun - 10 Sun".
        String planTimeStr = new SimpleDateFormat("d EEE", Locale.US).format(planTime);
        String startDateStr = new SimpleDateFormat("d EEE", Locale.US).format(endDateMillis);
        String dateStr = String.format("%s - %s", startDateStr, planTimeStr);
        // Falls through by hand: week 1 marks weeks 1, 2 and 3 as shown, week 2 marks 2 and 3,
        // week 3 marks only 3, and any other number marks nothing; each flag is written with its
        // own asynchronous apply.
        switch (weekNumber) {
            case 1:
                defaultPrefs.edit().putBoolean("Weekly report for week 1 has been shown", true).apply();
                defaultPrefs.edit().putBoolean("Weekly report for week 2 has been shown", true).apply();
                defaultPrefs.edit().putBoolean("Weekly report for week 3 has been shown", true).apply();
                break;
            case 2:
                defaultPrefs.edit().putBoolean("Weekly report for week 2 has been shown", true).apply();
                defaultPrefs.edit().putBoolean("Weekly report for week 3 has been shown", true).apply();
                break;
            case 3:
                defaultPrefs.edit().putBoolean("Weekly report for week 3 has been shown", true).apply();
                break;
        }

        heading = rootView.findViewById(R.id.weekly_report_heading);
        part = rootView.findViewById(R.id.weekly_report_part);
        nextButton = rootView.findViewById(R.id.weekly_report_next_btn);
        bottomLeftOption = rootView.findViewById(R.id.weekly_report_bottom_left_option);
        dateRight = rootView.findViewById(R.id.weekly_report_date_right);
        dateUnder = rootView.findViewById(R.id.weekly_report_date_under);
        ImageView dismissBtn = rootView.findViewById(R.id.dismiss);

        airIcon = rootView.findViewById(R.id.big_aire_icon);
        symptomIcon = rootView.findViewById(R.id.big_symptom_icon);
        mealIcon = rootView.findViewById(R.id.big_meal_icon);
        summaryIcon = rootView.findViewById(R.id.summary_icon);

        String userName = ((MainActivity) getActivity()).getUserName();
        heading.setText(getString(R.string.weekly_report_main_title, userName));
        dateRight.setText(dateStr);
        dateUnder.setText(dateStr);
        dismissBtn.setOnClickListener((view) -> onDismiss(mainActivity, view));

        // Pages are nested fragments, so the adapter gets the child fragment manager, and every
        // page receives planTime as its end date.
        WeeklyReportFragment.WeeklyPagerAdapter adapter = new WeeklyReportFragment.WeeklyPagerAdapter(getChildFragmentManager(), planTime);
        ViewPager viewPager = rootView.findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPage);
        // With four pages, a limit of 3 keeps all of them alive whichever page is on screen, so
        // the reports are not rebuilt when moving back and forth.
        viewPager.setOffscreenPageLimit(3);

        // Swipes are swallowed so the pager position can change only together with currentPage and
        // the header.
        viewPager.setOnTouchListener((view, motionEvent) -> consumeTouch(view, motionEvent));

        // Syncs the header with the page the pager was just set to.
        showPage(currentPage, rootView);




        // Next and back both pass the same rootView and viewPager, so their page changes keep the
        // header and pager in step.
        nextButton.setOnClickListener((view) ->
                onNextClicked(rootView, viewPager, mainActivity, view));

        bottomLeftOption.setOnClickListener((view) ->
                onPrevClicked(rootView, viewPager, view));





        return rootView;
    }
}
