/*
 * Shows the outcome of one food challenge, identified by the creation timestamp passed in through
 * the fragment arguments. onCreate reads that timestamp. onCreateView then loads the challenge,
 * its stored result and its breath tests, fills the text views, styles the chart's time axis and
 * finally draws the hydrogen and methane series. Every later step reads the fields that loading
 * fills, so loadChallengeData has to run before bindViews, configureChart and loadBreathChart. The
 * same thresholds drive the colours, the icon and the description text: a result above 40, a
 * hydrogen rise above 20 ppm and a methane rise above 10 ppm.
 */
package app.breath;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.ChallengeResult;
import com.prirovo.pressdemo.DataTypes.Device;
import com.prirovo.pressdemo.DataTypes.Test;
import com.prirovo.pressdemo.R;
import com.github.mikephil.charting.charts.CombinedChart;

import app.fragments.SugarChartFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.database.BreathLogRepo;
import app.database.ChallengeAdapter;
import app.database.ChallengeResultStore;

import app.charts.BreathAnalytics;
import app.charts.ChartStyler;
import app.charts.PlanManager;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ChallengeResultFragment extends BaseFragment {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        /**
         * The argument key written here must match the one onCreate reads back. A fragment created
         * without this factory keeps challengeCreatedOn at 0.
         */
        public final ChallengeResultFragment newInstance(long createdOn) {
            ChallengeResultFragment fragment = new ChallengeResultFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_CHALLENGE_CREATED_ON", createdOn);
            fragment.setArguments(args);
            return fragment;
        }

        private Companion() { }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private Challenge challenge;
    private ChallengeResult challengeResult;
    /**
     * Creation timestamp of the challenge; every lookup below uses it as the key for the
     * challenge, its result and its tests.
     */
    private long challengeCreatedOn;
    private List<Test> challengeTests;
    /**
     * Time of each test in minutes, in the order fetchTestTimes returns them for challengeTests;
     * these are the chart's x values and they also set the length of its time axis.
     */
    private List<Float> testMinutes;
    private List<Float> fScores;
    private final int userId = AppSettings.getUserId();
    private BreathAnalytics.GasType scoreType = BreathAnalytics.GasType.FScore;
    private ArrayList<ILineDataSet> chartEntries = new ArrayList<>();
    private BreathAnalytics.BreathResult chartSettings = PlanManager.instance.getStageSummary(PlanManager.Stage.BASELINE);
    private CombinedChart breathChart;

    /**
     * Fetches two metadata series for the same user and challenge, type 2 for hydrogen and type 4
     * for methane, and plots both against testMinutes, so loadChallengeData must already have run.
     */
    private void loadBreathChart() {
        BreathLogRepo adapter = new BreathLogRepo();
        List<Float> scoresH2 = adapter.fetchTestMetaData(
                userId,
                challengeCreatedOn,
                2 // F-score metadata
        );
        List<Float> scoresCh4 = adapter.fetchTestMetaData(
                userId,
                challengeCreatedOn,
                4 // CH4 F-score metadata
        );
        SugarChartFragment.drawDualGasChart(
                breathChart,
                scoresH2,
                scoresCh4,
                testMinutes,
                false,
                false
        );
    }

    private void loadChallengeData() {
        Challenge challenge = new ChallengeAdapter().getChallenge(challengeCreatedOn);
        // Fails fast with an exception when no challenge matches the timestamp, rather than
        // failing later on null fields in bindViews.
        Intrinsics.checkNotNull(challenge);
        this.challenge = challenge;
        challengeResult = new ChallengeResultStore().getResult(challengeCreatedOn);

        BreathLogRepo adapter = new BreathLogRepo();
        challengeTests = adapter.fetchTests(userId, challengeCreatedOn);
        // Minutes are derived from the fetched tests, so this call must follow fetchTests.
        testMinutes = adapter.fetchTestTimes(challengeTests);
        fScores = adapter.fetchTestMetaData(
                userId,
                challengeCreatedOn,
                2 // F-score metadata
        );
    }

    private void setChallengeDescription(TextView mChallengeResultDescTV) {
        if (challengeTests.size() > 0) {
            Device.isGenIdGen2(challengeTests.get(0).device_gen_id);
        }

        int resultDescriptorRes;
        int gasTypesAboveThresholdRes;

        // Each gas rise picks a phrase and the overall result picks the sentence it goes into. For
        // example, a hydrogen rise of 25 ppm with a methane rise of 5 ppm selects the
        // hydrogen-only phrase.
        boolean resultAbove40 = challengeResult.result > 40;
        boolean h2RiseAbove20 = challengeResult.rise_h2_ppm > 20;
        boolean ch4RiseAbove10 = challengeResult.rise_ch4_ppm > 10;

        if (h2RiseAbove20 && ch4RiseAbove10) {
            gasTypesAboveThresholdRes = R.string.challenge_result_rise_in_h2_ch4;
        } else if (h2RiseAbove20) {
            gasTypesAboveThresholdRes = R.string.challenge_result_rise_in_h2;
        } else if (ch4RiseAbove10) {
            gasTypesAboveThresholdRes = R.string.challenge_result_rise_in_ch4;
        } else {
            // When neither gas rise passes its threshold, the combined hydrogen and methane phrase
            // is still used.
            gasTypesAboveThresholdRes = R.string.challenge_result_rise_in_h2_ch4;
        }

        if (resultAbove40) {
            resultDescriptorRes = R.string.challenge_result_description_high;
        } else {
            // A food_id of -7 selects the low_inulin variant of the low-result sentence; high
            // results use one sentence for every food.
            if (challenge.food_id == -7) {
                resultDescriptorRes = R.string.challenge_result_description_low_inulin;
            } else {
                resultDescriptorRes = R.string.challenge_result_description_low;
            }
        }

        String gasTypesAboveThresholdTxt =
                getContext().getResources().getString(gasTypesAboveThresholdRes);
        // The label is lower-cased with the device locale so it reads naturally inside the
        // sentence.
        String challengeLabel =
                challenge.label.toLowerCase(Locale.getDefault());

        // The string resource takes the gas phrase as its first format argument and the label as
        // its second, and is parsed as HTML so its markup shows as styling.
        mChallengeResultDescTV.setText(Html.fromHtml(
                getContext().getResources().getString(
                        resultDescriptorRes,
                        gasTypesAboveThresholdTxt,
                        challengeLabel
                ), Html.FROM_HTML_MODE_LEGACY
        ));
    }

    /**
     * Red when the value passed its threshold, otherwise the low-result colour, the same pair used
     * for the overall result box.
     */
    private void tintResult(TextView resultView, boolean above) {
        resultView.setBackgroundTintList(
                above
                        ? getResources().getColorStateList(R.color.redEditing, null)
                        : getResources().getColorStateList(R.color.resultLow, null)
        );
    }

    private void bindViews(View v) {
        TextView challengeDateTimeTV = v.findViewById(R.id.tv_date_time_range);
        TextView challengeNameTV = v.findViewById(R.id.tv_serving_size);
        LinearLayout fodmapsContainerLayout = v.findViewById(R.id.hitbox_fine_for_me);
        ImageView fodmapsIndicatorIcon = v.findViewById(R.id.iv_fine_for_me);
        TextView fodmapsResultTV = v.findViewById(R.id.tv_fine_for_me);
        TextView mHydrogenResultTV = v.findViewById(R.id.tv_hydrogen_result);
        TextView mMethaneResultTV = v.findViewById(R.id.tv_methane_result);
        TextView mChallengeResultDescTV = v.findViewById(R.id.tv_challenge_result_desc);

        // The range runs from the earliest to the latest test. With no tests, both ends fall back
        // to the challenge creation time.
        long dateAndTimeFrom = challengeTests
                .stream()
                .min((a, b) -> Long.compare(a.test_created_on, b.test_created_on))
                .map(t -> t.test_created_on)
                .orElse(challengeCreatedOn);

        long dateAndTimeTo = challengeTests
                .stream()
                .max((a, b) -> Long.compare(a.test_created_on, b.test_created_on))
                .map(t -> t.test_created_on)
                .orElse(challengeCreatedOn);

        // The date is shown once, followed by the start and end times, so a range that crosses
        // midnight shows only the start date.
        challengeDateTimeTV.setText(
                AppUtils.formatDate(dateAndTimeFrom)
                        + " "
                        + AppUtils.formatTime(dateAndTimeFrom)
                        + " - "
                        + AppUtils.formatTime(dateAndTimeTo)
        );

        // The amount is rounded to a whole number with no space before the unit; for example, 25.0
        // with g gives 25g.
        challengeNameTV.setText(
                challenge.label + " " + String.format("%.0f", challenge.amount) + challenge.units
        );

        // The stored result is shown divided by ten with one decimal, so the threshold of 40 below
        // corresponds to a displayed 4.0.
        fodmapsResultTV.setText("Result " + String.format("%.1f", challengeResult.result / 10));

        // Above 40 the result box turns red and shows the problem icon; 40 or less uses the low
        // colour and the fine icon.
        if (challengeResult.result > 40) {
            fodmapsContainerLayout.setBackgroundTintList(
                    getResources().getColorStateList(R.color.redEditing, null)
            );
            fodmapsIndicatorIcon.setImageResource(R.drawable.ic_food_problem);
        } else {
            fodmapsContainerLayout.setBackgroundTintList(
                    getResources().getColorStateList(R.color.resultLow, null)
            );
            fodmapsIndicatorIcon.setImageResource(R.drawable.ic_food_fine);
        }

        setChallengeDescription(mChallengeResultDescTV);
        // Each gas view is tinted by its own threshold, the same ones setChallengeDescription uses
        // to pick its phrase.
        tintResult(mHydrogenResultTV, challengeResult.rise_h2_ppm > 20);
        tintResult(mMethaneResultTV, challengeResult.rise_ch4_ppm > 10);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, challengeCreatedOn stays 0 and the lookups in loadChallengeData run
        // with that key.
        if (args != null) {
            challengeCreatedOn = args.getLong("ARG_CHALLENGE_CREATED_ON");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_p_f_challenge_result, container, false);
        breathChart = v.findViewById(R.id.breathChart);
        loadChallengeData();
        bindViews(v);
        configureChart();
        loadBreathChart();

        return v;
    }

    private void configureChart() {
        // The axis length is the latest test minute rounded up; for example, 92.3 becomes 93.
        float durationInMinutes = (int) Math.ceil(AppUtils.getMax(testMinutes));
        new ChartStyler().styleTimeChart(breathChart, (int) durationInMinutes, challengeCreatedOn);
    }
}
