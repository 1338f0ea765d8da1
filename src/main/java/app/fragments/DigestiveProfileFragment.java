/*
 * Plots the user's per-category test results as a pie chart with variable-radius slices and
 * explains a slice when it is tapped. onCreateView loads the results map from the result store and
 * the scheduled-times map for the current user. It hands both to the chart with a listener, then
 * fills the heading, the date and the summary text. The listener either opens scheduling for an
 * untested category or fills and shows a detail panel colored by category. Two buttons replace the
 * chart data with random or all-untested values, reusing the stored schedule map and the same
 * listener.
 */
package app.fragments;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomView.VariableRadiusPieChartView;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import java.util.LinkedHashMap;
import java.util.Random;

import app.charts.AnalyticsLogger;
import app.challenge.ChallengeHelper;
import app.database.ChallengeResultStore;
import app.database.ScheduledChallengeDao;

public class DigestiveProfileFragment extends Fragment implements VariableRadiusPieChartView.SectionListener {

    private VariableRadiusPieChartView pieChart;
    /**
     * Kept as a field so the randomise and empty actions can pass the same schedule map back to
     * the chart.
     */
    private LinkedHashMap<Integer, Long> challengeTimes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final MainActivity mainActivity = (MainActivity)getActivity();

        AnalyticsLogger.logEvent("viewed_digestive_profile_screen");

        View root = inflater.inflate(R.layout.fragment_digestive_profile, container, false);

        pieChart = root.findViewById(R.id.variable_radius_pie_chart);

        ImageView back_arrow = root.findViewById(R.id.back_arrow);

        TextView headingName = root.findViewById(R.id.heading_name);
        headingName.setText(R.string.digestive_profile);

        TextView mainHeading = root.findViewById(R.id.tvMainHeading);

        TextView mainText = root.findViewById(R.id.tvMainText);
        TextView date = root.findViewById(R.id.tvDate);
        TextView digestiveProfileNote = root.findViewById(R.id.digestive_profile_note);

        Button randomiseButton = root.findViewById(R.id.randomise_button);
        Button emptyButton = root.findViewById(R.id.empty_button);

        RelativeLayout fodmapLayout = root.findViewById(R.id.rl_fodmap_detail);
        TextView fodmap_title = root.findViewById(R.id.fodmap_title);
        TextView fodmap_text = root.findViewById(R.id.fodmap_text);
        TextView fodmap_info = root.findViewById(R.id.fodmap_info);

        ChallengeResultStore challengeResultStore = new ChallengeResultStore();
        // Keys are category ids; values are scores, with -1 treated by the listener below as a
        // category not yet tested.
        LinkedHashMap<Integer, Float> pieData = challengeResultStore.getFoodResults();

        ScheduledChallengeDao scheduledChallengeDao = new ScheduledChallengeDao();
        challengeTimes = scheduledChallengeDao.getScheduledOnMap(AppSettings.getUserId());

        mainHeading.setText(this.getString(R.string.digestive_profile_main_heading, ((MainActivity) getActivity()).getUserName()));

        back_arrow.setOnClickListener(v -> goBack(mainActivity, v));

        date.setText(AppUtils.formatDate(System.currentTimeMillis()));

        VariableRadiusPieChartView.SectionListener listener = new VariableRadiusPieChartView.SectionListener() {
            @Override
            public void onSectionSelected(VariableRadiusPieChartView.Section section) {
                // a weight of -1 marks a FODMAP that hasn't been tested yet, so offer to schedule it
                if (section.getValue() == -1.0F) {
                    // Builds a challenge for the tapped category and opens scheduling; the detail
                    // panel is left unchanged.
                    Challenge challenge = ChallengeHelper.INSTANCE.createFodmapChallenge(section.categoryId);
                    mainActivity.showFragment(ScheduleFodmapFragment.newInstance(challenge, "RescheduleFragment"), "RescheduleFragment", true);
                } else {
                    // The panel background must be a LayerDrawable holding a GradientDrawable
                    // under R.id.itemId, otherwise these casts throw ClassCastException.
                    LayerDrawable l_layer = (LayerDrawable) fodmapLayout.getBackground();
                    GradientDrawable item = (GradientDrawable) l_layer.findDrawableByLayerId(R.id.itemId);
                    // Converts 2 dp to pixels for the current screen density, truncating; at a
                    // density of 2.0 this gives 4 px.
                    int strokeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
                    // Ids without a case below keep 0, which as an ARGB color is fully
                    // transparent, for both the border and the title text.
                    int strokeColor = 0;

                    switch (section.categoryId) {
                        case -10: {
                            strokeColor = getResources().getColor(R.color.fructose);
                            break;
                        }
                        case -9: {
                            strokeColor = getResources().getColor(R.color.lactose);
                            break;
                        }
                        case -8: {
                            strokeColor = getResources().getColor(R.color.sorbitol);
                            break;
                        }
                        case -7: {
                            strokeColor = getResources().getColor(R.color.inulin);
                            break;
                        }
                    }

                    // Changes the stroke on the drawable that is already the background;
                    // setBackground below re-applies that same layer object.
                    item.setStroke(strokeWidth, strokeColor);
                    fodmap_title.setText(Challenge.getFodmapTitle(section.categoryId));
                    fodmap_title.setTextColor(strokeColor);
                    // The shown number is the score divided by ten, while the label uses the raw
                    // score: 45 gives "4.5 (HIGH)" and 35 gives "3.5 (MED)".
                    String fodmap_value = section.getValue()/10 + " (" + levelLabel(section.getValue()) + ")";
                    fodmap_text.setText(getString(R.string.digestive_profile_fodmap_text, fodmap_value, Challenge.getFodmapTitle(section.categoryId)));
                    fodmapLayout.setBackground(l_layer);
                    fodmapLayout.setVisibility(View.VISIBLE);

                    // Replaces any click listener set by an earlier tap, so only the latest one is
                    // active.
                    fodmap_info.setOnClickListener(v -> openChallengeTab(mainActivity, v));
                }
            }
            private void openChallengeTab(MainActivity mainActivity, View v) {
                mainActivity.showFragment(new ChallengesFragment(1), "ChallengeTabFragment", true);
            }
        };

        pieChart.setData(pieData, challengeTimes, listener);

        // Only an empty result map counts as no challenges; a map whose entries are all -1 still
        // shows the some-challenges text and the note.
        if(pieData.size() == 0) {
            mainText.setText(this.getString(R.string.digestive_profile_main_text_no_challenges));
        } else {
            mainText.setText(this.getString(R.string.digestive_profile_main_text_some_challenge));
            digestiveProfileNote.setVisibility(View.VISIBLE);
        }

        randomiseButton.setOnClickListener(v -> randomise(listener, v));
        emptyButton.setOnClickListener(v -> resetPieData(listener, v));

        // Hides the action bar while the view is built; onCreateOptionsMenu hides it again
        // whenever the options menu is created.
        if (((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) requireActivity()).getSupportActionBar().hide();
        }

        return root;
    }

    /**
     * Both thresholds are strict: a score above 40 is HIGH, above 30 up to 40 is MED, and anything
     * else, including -1, is LOW. For example, 40 gives MED and 30 gives LOW.
     */
    private String levelLabel(float slice) {
        if(slice>40) return "HIGH";
        if(slice>30) return "MED";
        return "LOW";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) requireActivity()).getSupportActionBar().hide();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private static void goBack(MainActivity mainActivity, View v) { mainActivity.onBackPressed(); }

    private void randomise(VariableRadiusPieChartView.SectionListener listener, View v) { pieChart.setData(randomPieData(), challengeTimes, listener); }

    private void resetPieData(VariableRadiusPieChartView.SectionListener listener, View v) { pieChart.setData(emptyPieData(), challengeTimes, listener); }

    /**
     * Gives each of the four category ids a whole-number score from 0 to 99; the LinkedHashMap
     * keeps the insertion order -10, -7, -8, -9.
     */
    private LinkedHashMap<Integer, Float> randomPieData() {
        LinkedHashMap<Integer, Float> pieData = new LinkedHashMap<>();
        Random random = new Random();

        pieData.put(-10, (float) random.nextInt(100));
        pieData.put(-7, (float) random.nextInt(100));
        pieData.put(-8, (float) random.nextInt(100));
        pieData.put(-9, (float) random.nextInt(100));

        return pieData;
    }

    /**
     * Marks all four categories with -1, the value the listener treats as untested, in the same
     * key order as randomPieData.
     */
    private LinkedHashMap<Integer, Float> emptyPieData() {
        LinkedHashMap<Integer, Float> pieData = new LinkedHashMap<>();
        Random random = new Random();

        pieData.put(-10, (float)-1);
        pieData.put(-7, (float)-1);
        pieData.put(-8, (float)-1);
        pieData.put(-9, (float)-1);

        return pieData;
    }

    @Override
    public void onSectionSelected(VariableRadiusPieChartView.Section section) {

    }
}
