/*
 * Builds the end-of-discovery screens. Three panels are chosen by section number; they show two
 * pie charts of stored challenge results, progress text based on how many results exist, and a
 * score message. onCreateView binds the views first, because each drawPieChart call reloads the
 * stores and runs showCompletionState, which writes to those views. loadFodmapResults then walks
 * ids -7 down to -10 and pairs each stored score with a threshold. It calls showFodmapScore for
 * each id that has a result, so bodyText ends up holding the message for the lowest such id.
 * fodmapScores and digestiveHistory are replaced on every drawPieChart call.
 */
package app.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.database.ChallengeResultStore;
import app.database.ScheduledChallengeDao;
import app.dialogs.ScoreCalculator;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomView.VariableRadiusPieChartView;
import com.prirovo.pressdemo.R;

import java.util.Arrays;
import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DiscoveryEndFragment extends Fragment {

    /**
     * Single shared instance that exposes newInstance. The marker argument is ignored and only
     * passed on to the private constructor.
     */
    public static final Companion companion = new Companion(null);

    private AppCompatActivity activity;

    /**
     * Maps each id from -7 to -10 to a pair of (score, threshold). The score is -1 when the id has
     * no result.
     */
    private LinkedHashMap<Integer, Pair<Float, Float>> fodmapResults;

    /**
     * Filled by drawPieChart from the scheduled-challenge store for the current user id.
     */
    private LinkedHashMap<Integer, Long> digestiveHistory;

    /**
     * Holds the latest result map and is replaced on each drawPieChart call. getFodmapCount
     * dereferences it, so calling that before onCreateView throws a NullPointerException.
     */
    private LinkedHashMap<Integer, Float> fodmapScores;
    private TextView dayNumberText;
    private TextView bodyText;
    private LinearLayout background;
    private TextView subtext;
    private TextView screen1UsernameText;
    private TextView screen2UsernameText;
    private TextView screen3UsernameText;
    private ImageView completeIcon;

    /**
     * The return value is always Unit.INSTANCE, and onCreateView ignores it. activity must already
     * be set, because it supplies the preferences.
     */
    private Unit loadFodmapResults() {
        fodmapResults = new LinkedHashMap<Integer, Pair<Float, Float>>();
        ChallengeResultStore resultStore = new ChallengeResultStore();
        LinkedHashMap<Integer, Float> challenge_results = resultStore.getFoodResults();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The loop runs exactly four times: -7, -8, -9, -10. At -10, next_id is -11, which is
        // below -10, so the loop stops.
        int fodmap_id = -7;
        while (true) {
            int next_id = fodmap_id - 1;
            float thresh;

            // Each id reads its own saved threshold. The default branch cannot be reached with the
            // loop's range.
            switch (fodmap_id) {
                case -10:
                    thresh = prefs.getFloat("threshold fructose", -1.0f);
                    break;
                case -9:
                    thresh = prefs.getFloat("threshold lactose", -1.0f);
                    break;
                case -8:
                    thresh = prefs.getFloat("threshold sorbitol", -1.0f);
                    break;
                case -7:
                    thresh = prefs.getFloat("threshold inulin", -1.0f);
                    break;
                default:
                    thresh = -1.0f;
                    break;
            }
            float score = -1.0f;
            // A stored score also updates bodyText. Each later id overwrites the text, so the last
            // id processed wins.
            if (challenge_results.containsKey(fodmap_id)) {
                score = challenge_results.get(fodmap_id).floatValue();
                showFodmapScore(score, fodmap_id);
            }

            // -1 means no threshold was saved. In that case one is computed: from the score when
            // present, or from 50 when absent. For example, no saved threshold and no result gives
            // computeScore(50).
            if (thresh == -1.0f) {
                // missingScore is 1 exactly when score equals -1, so a stored score of -1 is
                // treated like a missing one.
                int missingScore = 1;
                if ((score == -1.0f ? 1 : 0) == 0) {
                    missingScore = 0;
                }

                if (missingScore != 0) {
                    thresh = ScoreCalculator.computeScore(50.0f);
                } else {
                    thresh = ScoreCalculator.computeScore(score);
                }
            }

            fodmapResults.put(fodmap_id, new Pair(score, thresh));

            // Stops once the next id would fall below -10.
            if (-10 > next_id) {
                break;
            }
            else {
                fodmap_id = next_id;
            }
        }

        return Unit.INSTANCE;
    }

    /**
     * The argument is the number of challenges with results. With 4, the second panel gets the
     * completion text and the third panel is left as inflated. Any other count gives all three
     * panels alias-based text.
     */
    public final void showEndScreenText(int fodmaps_remaining) {
        if (fodmaps_remaining == 4) {
            screen2UsernameText.setText(getResources().getString(R.string.discovery_complete_txt1));
            screen1UsernameText.setText(getResources().getString(R.string.discovery_end_screen1_txt1, getAlias()));
        } else {
            screen1UsernameText.setText(getResources().getString(R.string.discovery_end_screen1_txt1, getAlias()));
            screen2UsernameText.setText(getResources().getString(R.string.discovery_end_screen2_title, getAlias()));
            screen3UsernameText.setText(getResources().getString(R.string.discovery_end_screen2_title, getAlias()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Throws a ClassCastException unless the host is an AppCompatActivity. It must be set
        // before loadFodmapResults reads the preferences.
        activity = (AppCompatActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_discovery_end_screen, container, false);
        // These bindings must come before drawPieChart, because showCompletionState writes to
        // them.
        dayNumberText = (TextView) rootView.findViewById(R.id.discovery_day_number);
        bodyText = (TextView) rootView.findViewById(R.id.screen2_body);
        background = (LinearLayout) rootView.findViewById(R.id.fragment_background);
        subtext = (TextView) rootView.findViewById(R.id.screen1_subtext);
        screen1UsernameText = (TextView) rootView.findViewById(R.id.screen1_username);
        screen2UsernameText = (TextView) rootView.findViewById(R.id.screen2_username);
        screen3UsernameText = (TextView) rootView.findViewById(R.id.screen3_username);
        completeIcon = (ImageView) rootView.findViewById(R.id.complete_icon);

        VariableRadiusPieChartView digestive_profile_vrpc1 = (VariableRadiusPieChartView) rootView.findViewById(R.id.variable_radius_pie_chart1);
        // Each chart call reloads both stores and reruns showCompletionState, so the same text is
        // applied twice.
        drawPieChart(digestive_profile_vrpc1);

        VariableRadiusPieChartView digestive_profile_vrpc2 = (VariableRadiusPieChartView) rootView.findViewById(R.id.variable_radius_pie_chart2);
        drawPieChart(digestive_profile_vrpc2);
        loadFodmapResults();

        LinearLayout screen1 = (LinearLayout) rootView.findViewById(R.id.discovery_end_screen1);
        LinearLayout screen2 = (LinearLayout) rootView.findViewById(R.id.discovery_end_screen2);
        LinearLayout screen3 = (LinearLayout) rootView.findViewById(R.id.discovery_end_screen3);
        // requireArguments throws an IllegalStateException when no arguments were set. Positions
        // outside 0 to 2 leave every panel's visibility as inflated.
        int position = requireArguments().getInt("section_number") - 1;
        if (position == 0) {
            screen1.setVisibility(View.VISIBLE);
            screen2.setVisibility(View.GONE);
            screen3.setVisibility(View.GONE);
        } else if (position == 1) {
            screen1.setVisibility(View.GONE);
            screen2.setVisibility(View.VISIBLE);
            screen3.setVisibility(View.GONE);
        } else if (position == 2) {
            screen1.setVisibility(View.GONE);
            screen2.setVisibility(View.GONE);
            screen3.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * Falls back to "not set" when no alias has been saved.
     */
    public final String getAlias() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String alias = prefs.getString("alias", "not set");
        return alias;
    }

    /**
     * Counts 1 to 3 pick an ordinal word and the blue icon; for example, 2 results give "second".
     * A count of 4 switches to the final look. A count of 0 or above 4 changes only what
     * showEndScreenText set.
     */
    public final void showCompletionState(LinkedHashMap<Integer, Float> challenges_complete) {
        showEndScreenText(challenges_complete.size());
        if (challenges_complete.size() == 1) {
            dayNumberText.setText(getResources().getString(R.string.discovery_end_screen1_txt2, "first"));
            completeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_complete_blue));
        } else if (challenges_complete.size() == 2) {
            dayNumberText.setText(getResources().getString(R.string.discovery_end_screen1_txt2, "second"));
            completeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_complete_blue));
        } else if (challenges_complete.size() == 3) {
            dayNumberText.setText(getResources().getString(R.string.discovery_end_screen1_txt2, "third"));
            completeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_complete_blue));
        } else if (challenges_complete.size() == 4) {
            dayNumberText.setText(getResources().getString(R.string.discovery_end_screen1_txt2, "last"));
            dayNumberText.setTextColor(getResources().getColor(R.color.white));
            background.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDay));
            screen1UsernameText.setTextColor(getResources().getColor(R.color.white));
            subtext.setTextColor(getResources().getColor(R.color.white));
            subtext.setText(getResources().getString(R.string.discovery_end_final_txt2));
            screen2UsernameText.setTextColor(getResources().getColor(R.color.white));
            // Hiding bodyText here means the score message that loadFodmapResults writes later is
            // not visible in the final state.
            bodyText.setVisibility(View.GONE);
            completeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_complete_simple));
        }
    }

    /**
     * The raw score is divided by 10. For example, 45 becomes 4.5, which falls in the medium band
     * (at least 3.4 and below 6.7) and prints as "4.5". String.format uses the default locale, so
     * the decimal separator can vary.
     */
    public final void showFodmapScore(float fodmapScore, int fodmapId) {
        float score = fodmapScore / 10;
        String scoreBodyText;
        if (score < 3.4f) {
            // The Arrays.copyOf call only wraps the single Float in a new one-element array for
            // the format arguments.
            scoreBodyText = getResources().getString(R.string.discovery_end_screen2_body_low, String.format("%.1f", Arrays.copyOf(new Object[]{Float.valueOf(score)}, 1)));
        } else if (score < 6.7f) {
            scoreBodyText = getResources().getString(R.string.discovery_end_screen2_body_med, String.format("%.1f", Arrays.copyOf(new Object[]{Float.valueOf(score)}, 1)));
        } else {
            scoreBodyText = getResources().getString(R.string.discovery_end_screen2_body_high, String.format("%.1f", Arrays.copyOf(new Object[]{Float.valueOf(score)}, 1)));
        }

        String fodmapTitle;
        // Every id uses the same title string with a different name. Any id outside -10 to -7
        // falls back to "lactose".
        switch (fodmapId) {
            case -10:
                fodmapTitle = getResources().getString(R.string.discovery_end_screen2_body_low_fodmap, "fructose");
                break;
            case -9:
                fodmapTitle = getResources().getString(R.string.discovery_end_screen2_body_low_fodmap, "lactose");
                break;
            case -8:
                fodmapTitle = getResources().getString(R.string.discovery_end_screen2_body_low_fodmap, "sorbitol");
                break;
            case -7:
                fodmapTitle = getResources().getString(R.string.discovery_end_screen2_body_low_fodmap, "inulin");
                break;
            default:
                fodmapTitle = getResources().getString(R.string.discovery_end_screen2_body_low_fodmap, "lactose");
        }
        bodyText.setText(fodmapTitle + " " + scoreBodyText);
    }

    public final void drawPieChart(VariableRadiusPieChartView digestiveProfileChart) {
        ChallengeResultStore resultStore = new ChallengeResultStore();
        ScheduledChallengeDao challengeDao = new ScheduledChallengeDao();
        fodmapScores = resultStore.getFoodResults();
        // The scheduled-challenge map is keyed by the current user id from AppSettings.
        digestiveHistory = challengeDao.getScheduledOnMap(AppSettings.getUserId());
        // The forwarded handler has an empty body, so selecting a slice has no visible effect.
        VariableRadiusPieChartView.SectionListener onPieSliceSelected = section -> {
            onPieSliceSelected(section);
            return;
        };
        digestiveProfileChart.setData(this.fodmapScores, this.digestiveHistory, onPieSliceSelected);
        // The completion state is derived from the same freshly loaded scores that the chart uses.
        showCompletionState(this.fodmapScores);
    }

    private static void onPieSliceSelected(VariableRadiusPieChartView.Section selectedSection) {
    }

    public final int getFodmapCount() {
        return this.fodmapScores.size();
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Stores the section number under the key that onCreateView reads with requireArguments.
         */
        public final DiscoveryEndFragment newInstance(int sectionNumber) {
            DiscoveryEndFragment fragment = new DiscoveryEndFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }
    }

}
