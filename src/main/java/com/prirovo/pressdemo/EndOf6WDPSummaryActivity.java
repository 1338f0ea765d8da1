/*
 * Runs the end-of-plan summary as a ViewPager2 of page fragments that the user moves through only
 * with the header and bottom buttons, gathering answers in a shared Bundle. At creation,
 * shouldShowFindings decides whether the findings page (logical index 5) is included. It weighs a
 * stored questionnaire answer, food test results and symptom correlations. The adapter and the
 * page callback both turn adapter positions into logical page indices by skipping 5 when it is
 * hidden, and button styling works on those logical indices. The dismiss button stores any answers
 * present, uploads them and finishes the activity, while answers and the findings flag are carried
 * across recreation in the saved state.
 */
package com.prirovo.pressdemo;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.prirovo.pressdemo.DataTypes.Answer;
import com.prirovo.pressdemo.DataTypes.PlanProgress;

import app.fragments.EndOfPlanFragment;

import app.database.AnswerTable;
import app.database.ChallengeResultStore;
import app.database.PlanRepository;
import app.database.SymptomLogDao;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EndOf6WDPSummaryActivity extends AppCompatActivity {
    private ViewPager2 viewPager;
    /**
     * Answers gathered by the pages under keys question_1 to question_5; it is handed to every
     * page fragment and read back by saveAnswers.
     */
    protected Bundle answers = new Bundle();
    /**
     * Decides whether the pager has 9 pages or 8; it is set in onCreate and may be replaced from
     * saved state afterwards.
     */
    private boolean showFindings = true;

    /**
     * Returns true as soon as one check fires: the dairy, gluten or fructose group, then the sleep
     * correlation, then the stress correlation; otherwise false.
     */
    private boolean shouldShowFindings() {
        AnswerTable answerTable = new AnswerTable();
        Answer answerObj = answerTable.getLatestAnswer(AppSettings.getUserId(), 12);
        boolean answerHasDairy=false;
        boolean answerHasHighGluten=false;
        boolean answerHasFructose=false;
        if(answerObj!=null){
            String answerString = answerObj.answer;
            // The stored answer is split on commas with no trimming, so an item matches a string
            // resource only if it is identical after lowercasing.
            List<String> answer = Arrays.asList(answerString.toLowerCase(Locale.ROOT)
                    .split(","));
            answerHasDairy = answer.contains(getString(R.string.question_food_intolerance_dairy)
                    .toLowerCase(Locale.ROOT));
            answerHasHighGluten = answer.contains(getString(R.string.question_food_intolerance_bread)
                    .toLowerCase(Locale.ROOT)) ||  answer.contains(getString(R.string.question_food_intolerance_pasta)
                    .toLowerCase(Locale.ROOT)) || answer.contains(getString(R.string.question_food_intolerance_garlic_onions)
                    .toLowerCase(Locale.ROOT));
            answerHasFructose=answer.contains(getString(R.string.question_food_intolerance_fruit)
                    .toLowerCase(Locale.ROOT));
        }

        Map<Integer, Float> food_test_results =
                new ChallengeResultStore().getFoodResults();
        // A missing key gives 0, which is never above 40, so an absent result counts as no
        // intolerance.
        Float dairy = food_test_results.getOrDefault(-12, 0f);
        Float glucose = food_test_results.getOrDefault(-10, 0f);
        Float sucrose = food_test_results.getOrDefault(-8, 0f);
        Float gluten = food_test_results.getOrDefault(-7, 0f);

        boolean stoolTestDairyIntolerance = dairy>40;
        boolean stoolTestGlutenIntolerance = gluten>40;
        boolean stoolTestGlucoseIntolerance = glucose>40;
        boolean stoolTestSucroseIntolerance = sucrose>40;

        // The three branches together return true whenever the dairy answer is selected or the
        // dairy result is above 40; only when both are absent does control go on to gluten.
        if(answerHasDairy&&!stoolTestDairyIntolerance){
            return true;
        } else if(!answerHasDairy&&stoolTestDairyIntolerance){
            return true;
        } else if(answerHasDairy&&stoolTestDairyIntolerance){
            return true;
        }
        // As with dairy, this returns true if bread, pasta or garlic/onions was selected or the
        // gluten result is above 40.
        if(answerHasHighGluten&&!stoolTestGlutenIntolerance){
            return true;
        } else if(!answerHasHighGluten&&stoolTestGlutenIntolerance){
            return true;
        } else if(answerHasHighGluten&&stoolTestGlutenIntolerance){
            return true;
        }
        // Returns true if the fruit answer is selected or either the sucrose or the glucose result
        // is above 40.
        if(answerHasFructose&&!stoolTestSucroseIntolerance&&!stoolTestGlucoseIntolerance){
            return true;
        } else if(answerHasFructose&&(stoolTestSucroseIntolerance||stoolTestGlucoseIntolerance)){
            return true;
        } else if(!answerHasFructose&&(stoolTestSucroseIntolerance||stoolTestGlucoseIntolerance)){
            return true;
        }

        PlanRepository planRepo = new PlanRepository();
        List<PlanProgress> planProgress = planRepo.getAllPlanProgress();
        // With no plan progress there is no start time for the symptom window, so the page is
        // hidden.
        if(planProgress==null || planProgress.size()==0){
            return false;
        }
        PlanProgress progress = planProgress.get(0);

        // The first progress entry's start time bounds the symptom window, which runs up to now.
        long start = progress.started_on;
        long end = System.currentTimeMillis();
        SymptomLogDao symptomDao = new SymptomLogDao();
        List<List<Float>> symptomsSleep = symptomDao.getSymptomSleepPairs(
                AppSettings.getUserId(), start,end);
        List<List<Float>> symptomsStress = symptomDao.getSymptomStressPairs(
                AppSettings.getUserId(), start,end);

        try {
            // Both values of the correlate result must pass their absolute thresholds, for example
            // 0.6 and 0.4 pass but 0.6 and 0.2 do not; each pair list is read as two parallel
            // series.
            float[] sleepCorr = AppUtils.correlate(symptomsSleep.get(0), symptomsSleep.get(1));
            boolean showCardSleep = Math.abs(sleepCorr[0]) > 0.5 && Math.abs(sleepCorr[1]) > 0.3;

            if (showCardSleep) return true;
            float[] stressCorr = AppUtils.correlate(symptomsStress.get(0), symptomsStress.get(1));
            boolean showCardStress = Math.abs(stressCorr[0]) > 0.5 && Math.abs(stressCorr[1]) > 0.3;

            if (showCardStress) return true;

        } catch (AssertionError e){
        }

        // Reached when no check fired, or when correlate threw an AssertionError that was
        // swallowed above.
        return false;
    }

    /**
     * Creates page fragments from logical indices; when findings are hidden, adapter positions 5
     * to 7 become logical pages 6 to 8, so fragments never see index 5.
     */
    public class PlanPagerAdapter extends FragmentStateAdapter {
        public PlanPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
            super(fm, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            // skip the findings page when it is not shown
            if(!showFindings&&position>=5){
                position = position +1;
            }
            return EndOfPlanFragment.newInstance(position, answers);
        }

        @Override
        public int getItemCount() {
            // getItemCount reads showFindings on each call, so the count follows the field's
            // current value.
            return showFindings ? 9 : 8;
        }
    }

    private void clearQuestionAnswers(){
        // Only page 1 owns question_1 to question_3; skipping it removes them so that saveAnswers
        // will not store them.
        if(viewPager.getCurrentItem()==1){
            answers.remove("question_1");
            answers.remove("question_2");
            answers.remove("question_3");
        }
    }

    private void goToNextPage(View view) {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Skipping differs from Next only in dropping any answers already given on page 1.
     */
    private void skipToNextPage(View view) {
        clearQuestionAnswers();
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    private void submitAnswers(View view) {
        saveAnswers();
    }

    @Override
    public void onBackPressed() {
        // Steps back one page; on the first page the default back behaviour runs, which usually
        // closes the activity.
        if (viewPager != null) {
            if (viewPager.getCurrentItem() > 0) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            } else
                super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_6wdp_plan_end_container);

        ProgressBar progressBar = findViewById(R.id.end_of_plan_progress_bar);
        RelativeLayout headerLayout = findViewById(R.id.header_layout);
        ImageView backButton = findViewById(R.id.go_back);
        ImageView dismissButton = findViewById(R.id.dismiss_button);
        viewPager = findViewById(R.id.plan_end_overview_viewpager);
        AppCompatButton bottomRightButton = findViewById(R.id.end_of_plan_bottom_right_option);
        TextView skipButton = findViewById(R.id.skip_button);

        // Must run before the adapter is attached, because the item count depends on it.
        showFindings = shouldShowFindings();

        EndOf6WDPSummaryActivity.PlanPagerAdapter pagerAdapter = new EndOf6WDPSummaryActivity
                .PlanPagerAdapter(getSupportFragmentManager(), getLifecycle());
        viewPager.setAdapter(pagerAdapter);
        // Swiping is off, so pages change only through the buttons, which step one page at a time.
        viewPager.setUserInputEnabled(false);

        progressBar.bringToFront();
        headerLayout.bringToFront();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                float max = viewPager.getAdapter().getItemCount() - 1;
                // skip the findings page when it is not shown
                if(!showFindings&&position>=5){
                    // From here on, position is the logical index, while max still comes from the
                    // adapter count.
                    position = position+1;
                }
                updateButtonStyle(bottomRightButton, position);
                // With findings shown max is 8, so the progress bar, skip and back are hidden on
                // page 0 and on pages 6 to 8.
                int visibility = position == 0 || position>=(max-2) ? View.GONE : View.VISIBLE;
                progressBar.setVisibility(visibility);
                skipButton.setVisibility(visibility);
                backButton.setVisibility(visibility);
                // The dismiss button appears only past max minus 2; with findings these are
                // logical pages 7 and 8.
                dismissButton.setVisibility(position<=max-2 ? View.GONE : View.VISIBLE);
                // Progress is position divided by max minus 2; with findings, page 3 gives 3/6 ×
                // 100 = 50.
                progressBar.setProgress((int) (((float) position / (max-2)) * 100));
            }
        });

        skipButton.setOnClickListener(this::skipToNextPage);
        bottomRightButton.setOnClickListener(this::goToNextPage);
        backButton.setOnClickListener(this::onBackClicked);
        dismissButton.setOnClickListener(this::submitAnswers);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so restored values replace the answers and the showFindings
        // value computed there; a missing flag becomes false.
        answers = savedInstanceState.getParcelable("key_answer") != null ?
                savedInstanceState.getParcelable("key_answer") : new Bundle();
        showFindings = savedInstanceState.containsKey("show_findings") ?
                savedInstanceState.getBoolean("show_findings") : false;

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBundle("key_answer", answers);
        outState.putBoolean("show_findings", showFindings);
        super.onSaveInstanceState(outState);
    }

    /**
     * Styles the bottom button for a logical page index, meaning the index after the findings
     * shift.
     */
    private void updateButtonStyle(TextView bottomRightButton, int position) {
        switch (position) {
            case 0: {
                bottomRightButton.setBackground(ResourcesCompat
                        .getDrawable(getResources(), R.drawable.answer_button_unselected, null));
                bottomRightButton.setVisibility(View.VISIBLE);
                bottomRightButton.setText(R.string.button_next);
                break;
            }
            case 1: {
                bottomRightButton.setBackground(ResourcesCompat
                        .getDrawable(getResources(), R.drawable.secondary_button_style, null));
                bottomRightButton.setVisibility(View.VISIBLE);
                viewPager.setOnClickListener((v) -> {
                });
                bottomRightButton.setText(R.string.button_next);
                break;
            }
            // These cases set no background or text colour, so the button keeps whatever style the
            // last styled page gave it.
            case 2:
            case 3:
            case 4: {
                bottomRightButton.setVisibility(View.VISIBLE);
                bottomRightButton.setText(R.string.button_next);
                break;
            }
            case 5:
            case 6: {
                bottomRightButton.setTextColor(getResources().getColor(R.color.white));
                bottomRightButton.setBackground(ResourcesCompat
                        .getDrawable(getResources(), R.drawable.secondary_button_style, null));
                bottomRightButton.setVisibility(View.VISIBLE);
                bottomRightButton.setText(R.string.button_next);
                break;
            }
            case 7: {
                bottomRightButton.setBackground(ResourcesCompat
                        .getDrawable(getResources(), R.drawable.inverse_default_button, null));
                bottomRightButton.setTextColor(getResources().getColor(R.color.textColorOnTertiary1));
                bottomRightButton.setVisibility(View.VISIBLE);
                bottomRightButton.setText(R.string.button_next);
                break;
            }
            // From logical page 8 on the bottom button is gone, and dismiss is the way forward.
            default: {
                bottomRightButton.setVisibility(View.GONE);
                break;
            }
        }
    }

    private void saveAnswers() {
        long now = System.currentTimeMillis();
        AnswerTable answerTable = new AnswerTable();

        // Defaults only fill the Answer objects; each one is inserted only if its key is present.
        int answer1 = answers.getInt("question_1", -1);
        int answer2 = answers.getInt("question_2", -1);
        int answer3 = answers.getInt("question_3", -1);
        int answer4 = answers.getInt("question_4", -1);
        boolean answer5 = answers.getBoolean("question_5", false);
        int userId = AppSettings.getUserId();

        final Answer q1 = new Answer(30, userId, now, "" + answer1);
        final Answer q2 = new Answer(31, userId, now, "" + answer2);
        final Answer q3 = new Answer(32, userId, now, "" + answer3);
        final Answer q4 = new Answer(33, userId, now, "" + answer4);
        // Question 5 is stored as the text of a boolean, unlike the integer answers above.
        final Answer q5 = new Answer(38, userId, now, "" + answer5);

        if (answers.containsKey("question_1")) answerTable.insertAnswer(q1, false);
        if (answers.containsKey("question_2")) answerTable.insertAnswer(q2, false);
        if (answers.containsKey("question_3")) answerTable.insertAnswer(q3, false);
        if (answers.containsKey("question_4")) answerTable.insertAnswer(q4, false);
        if (answers.containsKey("question_5")) answerTable.insertAnswer(q5, false);

        // The upload is asynchronous; the activity finishes only when the callback arrives.
        answerTable.uploadAnswers(this::onAnswersSaved);
    }

    private void onAnswersSaved(boolean success) {
        // The activity finishes whether or not the upload succeeded.
        finish();
    }
}
