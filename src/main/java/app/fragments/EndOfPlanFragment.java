/*
 * Builds the pages of an end-of-plan walkthrough. A factory stores a page index and an answers
 * Bundle in the fragment arguments, and onCreateView dispatches on that index to one builder per
 * page. Most pages read stored plan progress, breath, meal, symptom, sleep, stool and challenge
 * data for time windows derived from plan progress records. They turn averages, sums or percentage
 * changes into text, arrows and colours. The question pages write seek bar and radio choices into
 * the answers Bundle read from their arguments. The last page's done button reads keys question_1
 * to question_5 from its own Bundle, so it only sees earlier pages' answers when both pages were
 * given the same Bundle instance. That button stores the answers as Answer rows, uploads them and
 * then finishes the host activity.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Answer;
import com.prirovo.pressdemo.DataTypes.ChallengeResult;
import com.prirovo.pressdemo.DataTypes.FermentationScore;
import com.prirovo.pressdemo.DataTypes.PlanProgress;
import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.charts.AnalyticsLogger;
import app.charts.CrispChatHelper;
import app.charts.FodmapCalculator;
import app.charts.PlanManager;

import app.database.AnswerTable;
import app.database.ChallengeResultStore;
import app.database.BreathLogRepo;
import app.database.MealDao;
import app.database.PlanRepository;
import app.database.PoopRepository;
import app.database.SleepScoreTable;
import app.database.SymptomLogDao;

/**
 * Each instance renders exactly one page, chosen by the page number argument. A page number
 * outside 0 to 8, or a builder that returns early, leaves onCreateView returning null.
 */
public class EndOfPlanFragment extends Fragment {

    /**
     * Argument key for the page index that onCreateView passes to createPageView.
     */
    private static final String EXTRA_PAGE_NUMBER = "page_number";
    /**
     * Argument key for the nested answers Bundle; the pages store values inside it under
     * question_1 to question_5.
     */
    private static final String EXTRA_ANSWERS = "key_answer";

    /**
     * Mirrors a seek bar's progress in a label that floats above the thumb. When the user lifts
     * their finger, it stores the progress in the answers Bundle under its question key and can
     * reveal a done button.
     */
    private class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

        private final Bundle bundle;
        private final String questionKey;
        private final TextView label;

        /**
         * Stays null unless setDoneButton is called; only the last page sets it, so there the done
         * button appears only after the fourth bar has been released once.
         */
        private Button doneButton = null;

        ProgressSeekListener(Bundle bundle, String questionKey, TextView label) {
            this.bundle = bundle;
            this.questionKey = questionKey;
            this.label = label;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            label.setText(progress + "");
            // The label turns resultLow for values of 7 and above and resultMed for 0 to 6,
            // recoloured on every change.
            if (progress >= 7){
                label.setTextColor(getResources().getColor(R.color.resultLow));
            } else {
                label.setTextColor(getResources().getColor(R.color.resultMed));
            }

            // Positions the label over the thumb. The usable track runs from the seek bar's left
            // edge plus its left padding to its right edge minus its right padding, in the seek
            // bar's parent coordinates. setX uses the label's parent coordinates, so the two views
            // line up when they share a parent. Example: left 20, right 520, paddings 10, max 10,
            // progress 5 gives bounds 30 and 510, a range of 480 and an offset of 240.
            int leftPadding = seekBar.getPaddingLeft();
            int leftBound = seekBar.getLeft() + leftPadding;
            int rightPadding = seekBar.getPaddingRight();
            int rightBound = seekBar.getRight() - rightPadding;
            int horizontalRange = rightBound - leftBound;
            // Integer arithmetic truncates the offset; with the example numbers 480 * 5 / 10 is
            // exactly 240. A max of 0 would throw ArithmeticException.
            int horizontalOffset = horizontalRange * seekBar.getProgress() / seekBar.getMax();
            // Subtracting half the label width centres it on the thumb, so in the example a
            // 40-pixel label gets x = 30 + 240 - 20 = 250. Before layout the width is 0, so the
            // label's left edge sits on the thumb.
            label.setX(leftBound + horizontalOffset - label.getWidth() / 2f);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        /**
         * The answer is saved only when a drag ends, not on every change. Progress set without a
         * touch, such as the initial layout value, reaches onProgressChanged but not this method.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // With a null Bundle nothing is stored, but the done button is still revealed.
            if (bundle != null) bundle.putInt(questionKey, seekBar.getProgress());
            if (doneButton !=null) doneButton.setVisibility(View.VISIBLE);
        }

        /**
         * Returns this so the call can be chained onto the constructor, as createLastView does.
         */
        protected ProgressSeekListener setDoneButton(Button doneButton) {
            this.doneButton = doneButton;
            return this;
        }
    }

    /**
     * The answers Bundle is stored as a nested Bundle argument and handed unchanged to whichever
     * question page this index selects.
     */
    public static Fragment newInstance(int pageNumber, Bundle answers) {
        Fragment fragment = new EndOfPlanFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_PAGE_NUMBER, pageNumber);
        args.putBundle(EXTRA_ANSWERS, answers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getParcelable returns the Bundle stored by putBundle, since Bundle is Parcelable.
        // getArguments must be non-null here, so the fragment is expected to be created through
        // newInstance.
        return createPageView(inflater, container, getArguments().getInt(EXTRA_PAGE_NUMBER),
                getArguments().getParcelable(EXTRA_ANSWERS));
    }

    /**
     * Page order: 0 congratulations, 1 first three questions, 2 baseline summary, 3 window
     * comparison, 4 challenge discoveries, 5 findings, 6 food library, 7 second-last, 8 last
     * question and submit. Only pages 1 and 8 receive the answers Bundle.
     */
    private View createPageView(LayoutInflater inflater, ViewGroup container, int page, Bundle answer) {
        View view = null;
        switch (page) {
            case 0:
                view = createCongratulationsView(inflater, container);
                break;
            case 1:
                view = createQuestionsView(inflater, container, answer);
                break;
            case 2:
                view = createBaselineView(inflater, container);
                break;
            case 3:
                view = createResetView(inflater, container);
                break;
            case 4:
                view = createDiscoveryView(inflater, container);
                break;
            case 5:
                view = createFindingsView(inflater, container);
                break;
            case 6:
                view = createFoodsLibraryView(inflater, container);
                break;
            case 7:
                view = createSecondLastView(inflater, container);
                break;
            case 8:
                view = createLastView(inflater, container, answer);
                break;
        }
        return view;
    }

    /**
     * Shows the food search as a read-only demo. It marks the first-time flag as seen and inflates
     * the library layout. If a child search fragment is already registered under the container id,
     * it disables that fragment's input, swaps its click handlers for no-ops, blocks touches on
     * its list and auto-scrolls the list.
     */
    private View createFoodsLibraryView(LayoutInflater inflater, ViewGroup container) {
        Context context = this.getContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Writes false under this key on every visit to this page. apply saves asynchronously, so
        // a read elsewhere right after may still see the old file state only if it bypasses this
        // SharedPreferences instance.
        editor.putBoolean("food search 1st time", false).apply();

        View root = inflater.inflate(R.layout.fragment_6wdp_plan_end_foods_library, container, false);

        FragmentManager childFragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        // When no child fragment is found under this id, none of the demo setup runs and an empty
        // transaction is committed below.
        Fragment fragmentExisting = childFragmentManager.findFragmentById(R.id.end_of_plan_food_search_framgment);
        if (fragmentExisting!=null) {
            // Calls attach on the existing fragment within the transaction before its views are changed
            // below.
            fragmentTransaction.attach(fragmentExisting);

            // requireView throws IllegalStateException if the child fragment has no view yet, so
            // this branch needs the child to have been created with its view.
            View fragmentView = fragmentExisting.requireView();
            // non selectable mode
            View searchText = (EditText) fragmentView.findViewById(R.id.et_food_search);
            View searchIcon = (ImageView) fragmentView.findViewById(R.id.fd_search_icon);
            View filter = (TextView) fragmentView.findViewById(R.id.tv_filter);
            View sortBy = (TextView) fragmentView.findViewById(R.id.tv_sort_by_selected);
            // Disabling and removing focus stops typing into the search box. The casts to
            // EditText, ImageView and TextView only check the types, since each result is kept as
            // a plain View.
            searchText.setEnabled(false);
            searchText.setFocusable(false);
            // All three handlers point to the empty static methods below, so taps on search,
            // filter and sort are consumed without acting.
            searchIcon.setOnClickListener(EndOfPlanFragment::onSearchClicked);
            filter.setOnClickListener(EndOfPlanFragment::onFilterClicked);
            sortBy.setOnClickListener(EndOfPlanFragment::onSortClicked);

            // Returning true from onInterceptTouchEvent makes the RecyclerView hand every gesture
            // to this listener. Neither item clicks nor the list's own drag scrolling then respond
            // to the user.
            final RecyclerView recyclerView = fragmentView.findViewById(R.id.food_search_recycler_view);

            // swallow all touches so the list can't be used
            recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    return true;
                }
            });

            // The no-argument Handler binds to the calling thread's Looper, which is the main
            // thread during view creation. This lets the Runnable touch the RecyclerView.
            final Handler handler = new Handler();
            final int delay = 300; //milliseconds

            // scroll through the list one item at a time
            handler.postDelayed(new Runnable(){
                // position persists across runs because the same Runnable object reposts itself.
                // Each run adds one, scrolls to the new index and schedules the next run 300 ms
                // later. Once position reaches the adapter's item count, the run does nothing and
                // stops rescheduling. The first run also waits 300 ms, and getAdapter must be
                // non-null when it runs.
                int position = 0;
                public void run(){
                    if (position < recyclerView.getAdapter().getItemCount()) {
                        recyclerView.smoothScrollToPosition(++position);
                        handler.postDelayed(this, delay);
                    }
                }
            }, delay);
        }

        // Commits the transaction from above, including the attach call when a fragment was found.
        fragmentTransaction.commit();

        return root;
    }

    /**
     * Fills the heading with the stored alias, or with an empty string if no alias was ever saved.
     */
    private View createCongratulationsView(LayoutInflater inflater, ViewGroup container) {
        Context context = this.requireContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String name = sharedPreferences.getString("alias", "");
        View root = inflater.inflate(R.layout.fragment_6wdp_plan_end_congratualtions, container, false);
        TextView heading = root.findViewById(R.id.end_of_plan_congrats_heading);
        heading.setText(getString(R.string.end_of_plan_congrats, name));
        return root;
    }

    /**
     * Works like the congratulations page with a different layout and heading string; both layouts
     * use the same heading view id.
     */
    private View createSecondLastView(LayoutInflater inflater, ViewGroup container) {
        Context context = this.requireContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String name = sharedPreferences.getString("alias", "");
        View root = inflater.inflate(R.layout.fragment_6wdp_plan_end_second_last, container, false);
        TextView heading = root.findViewById(R.id.end_of_plan_congrats_heading);
        heading.setText(getString(R.string.end_of_plan_second_last_heading, name));
        return root;
    }

    /**
     * Builds the first question page: three seek bars, each paired with its floating label and
     * answer key.
     */
    private View createQuestionsView(LayoutInflater inflater, ViewGroup container, Bundle answer) {
        View root = inflater.inflate(R.layout.fragment_6wdp_plan_end_questions, container, false);

        SeekBar sb1 = root.findViewById(R.id.end_of_plan_seekbar_1);
        TextView q1Text = root.findViewById(R.id.end_of_plan_q1_text);
        SeekBar sb2 = root.findViewById(R.id.end_of_plan_seekbar_2);
        TextView q2Text = root.findViewById(R.id.end_of_plan_q2_text);
        SeekBar sb3 = root.findViewById(R.id.end_of_plan_seekbar_3);
        TextView q3Text = root.findViewById(R.id.end_of_plan_q3_text);

        // Each listener writes its key only on touch release, so the seeding below is what
        // guarantees the keys exist.
        sb1.setOnSeekBarChangeListener(new ProgressSeekListener(answer, "question_1", q1Text));
        sb2.setOnSeekBarChangeListener(new ProgressSeekListener(answer, "question_2", q2Text));
        sb3.setOnSeekBarChangeListener(new ProgressSeekListener(answer, "question_3", q3Text));

        // Seeding runs after the listeners are attached and writes each bar's initial layout
        // progress. Returning to this page with the same Bundle replaces earlier answers with
        // those initial values, because the bars are not restored from the Bundle.
        if (answer!=null) {
            answer.putInt("question_1", sb1.getProgress());
            answer.putInt("question_2", sb2.getProgress());
            answer.putInt("question_3", sb3.getProgress());
        }

        return root;
    }


    /**
     * Builds the final page. A fourth seek bar reveals the done button when released, yes and no
     * radio buttons write question_5, a contact link opens chat, and the done button submits all
     * answers.
     */
    private View createLastView(LayoutInflater inflater, ViewGroup container, Bundle answer) {
        View root = inflater.inflate(R.layout.fragment_6wdp_plan_end_last, container, false);

        SeekBar sb4 = root.findViewById(R.id.end_of_plan_seekbar_4);
        TextView q4Text = root.findViewById(R.id.end_of_plan_q4_text);
        RadioButton contactButtonYes = root.findViewById(R.id.end_of_plan_yes_contact);
        RadioButton contactButtonNo = root.findViewById(R.id.end_of_plan_no_contact);
        View contactUs = root.findViewById(R.id.end_of_plan_contact_us);
        Button button = root.findViewById(R.id.end_of_plan_all_done_btn);

        // The button starts hidden, so submitAnswers can only run after the fourth bar has been
        // released at least once.
        button.setVisibility(View.GONE);

        // setDoneButton returns the same listener, so the button is wired in before the listener
        // is attached.
        sb4.setOnSeekBarChangeListener(new ProgressSeekListener(answer, "question_4", q4Text).setDoneButton(button));
        contactButtonYes.setEnabled(true);
        // Each click stores the choice under question_5 and unchecks the other button by hand.
        // These handlers call putBoolean directly on the Bundle, so they need a non-null answers
        // Bundle.
        contactButtonYes.setOnClickListener((view)-> onContactYesClicked(contactButtonNo, answer, view) );
        contactButtonNo.setOnClickListener((view)-> onContactNoClicked(answer, contactButtonYes, view));
        contactUs.setOnClickListener(this::onContactButtonClicked);
        // The done button passes this page's answers Bundle to submitAnswers.
        button.setOnClickListener((view)-> submitAnswers(answer, view));

        return root;
    }

    /**
     * Empty handlers installed on the food library page so its search icon, filter and sort
     * controls accept taps without acting.
     */
    private static void onSearchClicked(View view) {
    }
    private static void onFilterClicked(View view) {
    }
    private static void onSortClicked(View view) {
    }

    /**
     * Stores true under question_5; submitAnswers reads an absent key as true as well.
     */
    private static void onContactYesClicked( RadioButton contactButtonNo, Bundle answers, View view)  {
        contactButtonNo.setChecked(false);
        answers.putBoolean("question_5", true);
    }

    private static void onContactNoClicked(Bundle answers, RadioButton contactButtonYes, View view) {
        answers.putBoolean("question_5", false);
        contactButtonYes.setChecked(false);
    }

    /**
     * Logs an analytics event, then opens chat through the helper's singleton with the host
     * activity.
     */
    private void onContactButtonClicked(View v) {
        AnalyticsLogger.logEvent("pressed_contact_button");
        CrispChatHelper.INSTANCE.openChat(getActivity());
    }

    /**
     * Turns the stored answers into Answer rows that share one timestamp and the current user id,
     * then inserts and uploads them, finishing the activity in the upload callback. The first
     * constructor argument differs per question: 30 to 33 and 38.
     */
    private void submitAnswers(Bundle saved, View view) {
        long now = System.currentTimeMillis();
        AnswerTable answerTable = new AnswerTable();
        int answer1 = saved.getInt("question_1",-1);
        int answer2 = saved.getInt("question_2", -1);
        int answer3 = saved.getInt("question_3", -1);
        int answer4 = saved.getInt("question_4", -1);
        // Defaults to true, so a user who picked neither radio button is recorded as allowing
        // contact.
        boolean contactAllowed = saved.getBoolean("question_5", true);

        int user_id = AppSettings.getUserId();

        // Values are stored as text: ints through string concatenation, so 7 becomes "7", and the
        // boolean as "true" or "false". A missing int key gives "-1".
        Answer answer_a = new Answer(30, user_id, now, ""+answer1);
        Answer answer_b = new Answer(31, user_id, now, ""+answer2);
        Answer answer_c = new Answer(32, user_id, now, ""+answer3);
        Answer answer_d = new Answer(33, user_id, now, ""+answer4);
        Answer answer_e = new Answer(38, user_id, now, ""+contactAllowed);

        // Rows for the first three questions are inserted only when their keys exist. The
        // question_4 and question_5 rows are always inserted, using -1 and true when their keys
        // are missing.
        if(saved.containsKey("question_1"))
            answerTable.insertAnswer(answer_a, false);
        if(saved.containsKey("question_2"))
            answerTable.insertAnswer(answer_b, false);
        if(saved.containsKey("question_3"))
            answerTable.insertAnswer(answer_c, false);

        answerTable.insertAnswer(answer_d, false);
        answerTable.insertAnswer(answer_e, false);

        // finishActivity ignores its boolean argument, so the activity closes on whatever result
        // the upload reports to the callback.
        answerTable.uploadAnswers(this::finishActivity);
    }

    /**
     * Summarises the baseline window, from plan start to the startOfDay value of the latest
     * baseline progress entry. It shows the average breath fermentation score, the average meal
     * FODMAP share and the two most intense frequent symptoms.
     */
    private View createBaselineView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_6wdp_plan_end_baseline, container, false);
        TextView name = root.findViewById(R.id.end_of_plan_baseline_results);
        TextView mealText = root.findViewById(R.id.end_of_plan_baseline_meals_text);
        TextView symptomText = root.findViewById(R.id.end_of_plan_baseline_symptoms_text);

        PlanManager pm = PlanManager.instance;
        PlanManager.ProgramDetails programDetails = pm.getCurrentProgram();
        // A null program, or a latest progress of zero or less, gives a null page view.
        if (programDetails == null || programDetails.getLatestProgress() <= 0)
            return null;
        long start = programDetails.getPlanState().started_on;
        // Picks the baseline progress entry with the largest key returned by
        // ProgressCountFunction. Collections.max throws NoSuchElementException on an empty list,
        // so at least one baseline entry is required.
        PlanProgress latest = Collections.max(pm.getStageProgress(programDetails.getPlanState(), PlanManager.Stage.BASELINE),
                Comparator.comparingLong(new ProgressCountFunction()));
        if (latest == null)
            return null;
        // The window ends at the startOfDay value of that entry's active_on time.
        long end = AppUtils.startOfDay(latest.active_on);

        float avgScore = getAverageFermentationScore(start, end);
        // -1 is the no-tests result of getAverageFermentationScore. Otherwise a suffix is chosen
        // by range: above 6.6 the alot string, above 3.3 moderate, anything else little. For
        // example, 5.0 gets moderate and exactly 3.3 gets little.
        if (avgScore == -1f){
            name.setText(R.string.end_of_plan_breath_text_no_tests);
        } else {
            // Concatenating with an empty string prints the raw float without rounding, so an
            // average of 14 / 3 appears as 4.6666665.
            name.setText(getString(R.string.end_of_plan_breath_text, avgScore + ""));
            if (avgScore > 6.6f){
                name.append(getResources().getString(R.string.end_of_plan_breath_text_extra_alot));
            } else if (avgScore > 3.3){
                name.append(getResources().getString(R.string.end_of_plan_breath_text_extra_moderate));
            } else {
                name.append(getResources().getString(R.string.end_of_plan_breath_text_extra_little));
            }
        }

        MealDao meals = new MealDao();
        LinkedHashMap<Date, LinkedHashMap<Float, FodmapCalculator.MealResult>> mealRecord =
                meals.getMealLogsByDay(AppSettings.getUserId(), start, end);
        // With no meal logs in the window, the no-meal text is shown. Otherwise the mean of every
        // meal's total_percentage across all days selects high above 0.66, medium above 0.33, and
        // low for anything else. Example: meals of 0.9, 0.5 and 0.4 average 0.6, giving medium.
        if (mealRecord.size() == 0){
            mealText.setText(R.string.end_of_plan_meal_text_no_meal);
        } else {
            float totalFodmap = 0f;
            int count = 0;
            for (LinkedHashMap<Float, FodmapCalculator.MealResult> day : mealRecord.values()){
                for (FodmapCalculator.MealResult rec : day.values()){
                    totalFodmap += rec.total_percentage;
                    ++count;
                }
            }
            double mealScore = totalFodmap / count;
            if (mealScore > 0.66) {
                mealText.setText(getString(R.string.end_of_plan_meal_text, getString(R.string.breath_feedback_high)));
            } else if (mealScore > 0.33) {
                mealText.setText(getString(R.string.end_of_plan_meal_text, getString(R.string.breath_feedback_med)));
            } else {
                mealText.setText(getString(R.string.end_of_plan_meal_text, getString(R.string.breath_feedback_low)));
            }
        }

        SymptomLogDao symptoms = new SymptomLogDao();
        // Frequent symptoms are labels with at least two entries of value 4 or more in the window.
        // The same entries are then read again to sum those high values per label.
        List<String> frequent_symptoms = getFrequentSymptoms(start, end);
        LinkedHashMap<Long, Symptom> symptomEntries = symptoms.getSymptoms(AppSettings.getUserId(), start, end, false);

        float[] symptom_scores = new float[frequent_symptoms.size()];

        // Only entries of value 4 or more count, matching the threshold in getFrequentSymptoms.
        // Example: headache entries of 5, 7 and 2 and bloating entries of 4, 4 and 9 give totals
        // of 12 and 17. Labels outside the frequent list are skipped.
        for (Symptom sym : symptomEntries.values()){
            if (sym.value < 4f) continue;
            if (frequent_symptoms.contains(sym.label))
                symptom_scores[frequent_symptoms.indexOf(sym.label)] += sym.value;
        }

        Object[] arr_fs = frequent_symptoms.toArray();
        // Sorts the labels by total, highest first, so with the example bloating precedes
        // headache. Arrays.sort on objects is stable, so equal totals keep the list order, which
        // comes from HashMap iteration and is unspecified.
        Arrays.sort(arr_fs, (a, b) -> compareBySymptomScore(symptom_scores, frequent_symptoms, a, b));

        // Zero, one, or two or more frequent symptoms select different strings; at most the top
        // two labels are named.
        if (arr_fs.length == 0) {
            symptomText.setText(R.string.end_of_plan_symptom_text_none);
        } else if (arr_fs.length == 1){
            symptomText.setText(getString(R.string.end_of_plan_symptom_text_one, arr_fs[0]));
        } else {
            symptomText.setText(getString(R.string.end_of_plan_symptom_text, arr_fs[0], arr_fs[1]));
        }


        return root;
    }

    /**
     * Negating Float.compare turns ascending order into descending. The indexOf lookups rely on
     * unique labels, which holds because they come from map keys.
     */
    private static int compareBySymptomScore(float[] scores, List fs, Object a, Object b) {
        return Float.compare(scores[fs.indexOf(a)], scores[fs.indexOf(b)]) * -1;
    }

    /**
     * Compares a first window with a second for breath fermentation, symptom severity, sleep score
     * and PoopRepository scores, showing percentage changes with arrows and colours. The first
     * window runs from plan start to the day-7 entry's start of day, and the second from there to
     * the day-14 entry's start of day.
     */
    private View createResetView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_6wdp_plan_end_reset, container, false);

        TextView breathText = root.findViewById(R.id.end_of_plan_reset_results);
        ImageView breathArrow = root.findViewById(R.id.end_of_plan_arrow);
        TextView breathTextNumber = root.findViewById(R.id.end_of_plan_reset_result_number);
        TextView symptomText = root.findViewById(R.id.end_of_plan_reset_symptoms_text);
        ImageView symptomArrow = root.findViewById(R.id.end_of_plan_symptom_arrow);
        TextView symptomTextNumber = root.findViewById(R.id.end_of_plan_reset_symptom_number);
        TextView sleepText = root.findViewById(R.id.end_of_plan_reset_sleep_text);
        ImageView sleepArrow = root.findViewById(R.id.end_of_plan_sleep_arrow);
        TextView sleepTextNumber = root.findViewById(R.id.end_of_plan_reset_sleep_number);

        PlanRepository pr = new PlanRepository();

        // get start of plan
        List<PlanProgress> planProgresList = pr.getAllPlanProgress();
        // An empty progress list gives a null page view, as does a missing day-7 or day-14 entry
        // below.
        if (planProgresList.size() <= 0) return null;
        // The first list entry's started_on is taken as plan start, so the order of the list
        // decides which plan is measured.
        long start = planProgresList.get(0).started_on;

        // get beginning of day 7 within this plan
        PlanProgress lastProgressDateDay7 = pr.getLatestPlanProgress(7, start);
        if (lastProgressDateDay7 == null) return null;
        // getLatestPlanProgress takes a day number and the plan start; the active day of the
        // returned entry, passed through startOfDay, becomes a window boundary.
        Long beginningOfDay7 = AppUtils.startOfDay(lastProgressDateDay7.active_on);

        // get beginning of day 14 within this plan
        PlanProgress lastProgressDateDay14 = pr.getLatestPlanProgress(14, start);
        if (lastProgressDateDay14 == null) return null;
        Long beginningOfDay14 = AppUtils.startOfDay(lastProgressDateDay14.active_on);


        // The two window averages use the same helper as the baseline page, so each is already
        // divided by 10 or is -1 when the window has no tests.
        float avgScoreDay1 = getAverageFermentationScore(start, beginningOfDay7);
        // If either average is -1 the breath card is hidden. The change is relative to the first
        // window: 5.0 then 4.0 gives (4.0 - 5.0) * 100 / 5.0 = -20, and 4.0 then 5.0 gives 25.
        float avgScoreDay5 = getAverageFermentationScore(beginningOfDay7, beginningOfDay14);

        // if there is no breath test in either period
        if (avgScoreDay5 == -1f || avgScoreDay1 == -1f)
            root.findViewById(R.id.end_of_plan_breath_card).setVisibility(View.GONE);
        // Set the breath
        float percentageDifference = (avgScoreDay5 - avgScoreDay1) * 100 / avgScoreDay1;
        // Case no change in fermentation level
        if (percentageDifference == 0f){
            // An exact zero change shows the no-tests string and hides the arrow and the number.
            breathText.setText(R.string.end_of_plan_breath_text_no_tests);
            breathArrow.setVisibility(View.GONE);
            breathTextNumber.setVisibility(View.GONE);
        }
        // Case improvement to ferment level
        else if (percentageDifference < 0){
            // The (int) cast truncates toward zero, so -20.7 becomes -20. A fall keeps the arrow's
            // layout rotation and colour.
            breathText.setText(getString(R.string.end_of_plan_reset_breath,
                    getString(R.string.end_of_plan_reset_down), (int) percentageDifference + "") + "%!");
            breathTextNumber.setText((int) percentageDifference + "%");
        }
        // Case deterioration in fermentation level
        else {
            // A rise uses the up wording, then recolours the number and arrow resultHigh and sets
            // the arrow's rotation to 0.
            breathText.setText(getString(R.string.end_of_plan_reset_breath,
                    getString(R.string.end_of_plan_reset_up), (int) percentageDifference + "") + "%!");
            breathTextNumber.setText((int) percentageDifference + "%");
            breathTextNumber.setTextColor(getResources().getColor(R.color.resultHigh));
            breathArrow.setRotation(0);
            ImageViewCompat.setImageTintList(breathArrow, ColorStateList.valueOf( ContextCompat.getColor(requireContext(), R.color.resultHigh)));
        }

        // Holds the percent change for each symptom that was frequent in the first window; an
        // empty map shows the no-change text and hides the arrow and number.
        Map<String, Float> percentActual = symptomChangePercentages(start, beginningOfDay7, beginningOfDay14);
        // Cleared first because the loop below only appends sentences.
        symptomText.setText("");
        if (percentActual.size() == 0){
            symptomTextNumber.setVisibility(View.GONE);
            symptomArrow.setVisibility(View.GONE);
            symptomText.setText(R.string.end_of_plan_reset_symptom_no_change);
        } else {
            boolean set = false;
            int count = 0;
            // Iterates in HashMap order and visits at most three entries. count rises before the
            // zero check, so entries with exactly 0 change still use up one of the three slots.
            for (Map.Entry<String, Float> entry : percentActual.entrySet()) {
                if (count++ >= 3) break;
                if (entry.getValue() == 0f) continue;
                // A positive change appends the worse sentence. A negative change appends the
                // improvement sentence with the sign flipped, so -25.0 reads 25.0%.
                if (entry.getValue() > 0f){
                    symptomText.append(getString(R.string.end_of_plan_reset_symptom_worse, entry.getKey(), String.format(Locale.ENGLISH, "%.1f", entry.getValue()) + "%. "));
                    if (!set) {
                        // Only the first non-zero entry sets the big number. A worsening also
                        // rotates the arrow to 0 and tints it resultHigh, while an improvement
                        // leaves the arrow's layout state.
                        symptomArrow.setRotation(0);
                        ImageViewCompat.setImageTintList(symptomArrow, ColorStateList.valueOf( ContextCompat.getColor(requireContext(), R.color.resultHigh)));
                        symptomTextNumber.setText((String.format(Locale.ENGLISH, "%.1f", entry.getValue())) + "%");
                        set = true;
                    }
                } else {
                    symptomText.append(getString(R.string.end_of_plan_reset_symptom_improve, entry.getKey(), String.format(Locale.ENGLISH, "%.1f", entry.getValue() * -1) + "%. "));
                    if (!set) {
                        symptomTextNumber.setText((String.format(Locale.ENGLISH, "%.1f", entry.getValue() * -1)) + "%");
                        set = true;
                    }
                }
            }
        }

        // Each sleep window's scores are summed and divided by their count, and an empty window
        // keeps 0. Example: 6 and 8, then 7 and 9, give 7.0 and 8.0, a change of 14.2857 shown as
        // 14.3%.
        SleepScoreTable sleepScoreTable = new SleepScoreTable();
        Collection<Float> day1Sleep = sleepScoreTable.getScoresHistory(AppSettings.getUserId(), start, beginningOfDay7).values();
        Collection<Float> day5Sleep = sleepScoreTable.getScoresHistory(AppSettings.getUserId(), beginningOfDay7, beginningOfDay14).values();
        float avgSleepScore = 0f;
        for (float f : day1Sleep) avgSleepScore += f;
        if (day1Sleep.size() > 0) avgSleepScore /= day1Sleep.size();
        float avgSleepScoreDay5 = 0f;
        for (float f : day5Sleep) avgSleepScoreDay5 += f;
        if (day5Sleep.size() > 0) avgSleepScoreDay5 /= day5Sleep.size();
        // The percentage is computed before the branches. A zero first average is handled by the
        // first branch, which does not read it.
        percentageDifference = (avgSleepScoreDay5 - avgSleepScore) * 100 / avgSleepScore;

        sleepText.setText("");
        // Case no first-period average to compare against
        if (avgSleepScore == 0f) {
            // A first average of 0, whether from no scores or all-zero scores, shows the no-data
            // string and hides the arrow and number.
            sleepText.setText(R.string.end_of_plan_reset_no_data);
            sleepArrow.setVisibility(View.GONE);
            sleepTextNumber.setVisibility(View.GONE);
        }
        // Case no change
        else if (percentageDifference == 0f) {
            // With no change, only the first-window average is shown, to one decimal.
            sleepText.setText(getString(R.string.end_of_plan_reset_sleep_unchanged,
                    String.format(Locale.ENGLISH, "%.1f", avgSleepScore)));
            sleepArrow.setVisibility(View.GONE);
            sleepTextNumber.setVisibility(View.GONE);
        }
        // Case improvement in sleep
        else if (percentageDifference > 0){
            // A rise shows the second and first averages and sets the arrow's rotation to 0
            // without retinting it.
            sleepText.setText(getString(R.string.end_of_plan_reset_sleep_improved,
                    String.format(Locale.ENGLISH, "%.1f", avgSleepScoreDay5),
                    String.format(Locale.ENGLISH, "%.1f", avgSleepScore)));
            sleepTextNumber.setText((String.format(Locale.ENGLISH, "%.1f", percentageDifference)) + "%");
            sleepArrow.setRotation(0);
        }
        // Case deterioration in sleep
        else {
            sleepText.setText(getString(R.string.end_of_plan_reset_sleep_worse,
                    String.format(Locale.ENGLISH, "%.1f", avgSleepScoreDay5),
                    String.format(Locale.ENGLISH, "%.1f", avgSleepScore)));
            sleepTextNumber.setText((String.format(Locale.ENGLISH, "%.1f", percentageDifference)) + "%");
            // A fall keeps the negative sign in the number, such as -12.5%, turns the arrow 180
            // degrees and tints it resultHigh.
            sleepArrow.setRotation(180);
            ImageViewCompat.setImageTintList(sleepArrow, ColorStateList.valueOf( ContextCompat.getColor(requireContext(), R.color.resultHigh)));
        }

        // PoopRepository scores for both windows come from getScoresWithMargin and are averaged
        // the same way as sleep; their sentences go into the sleep text view.
        PoopRepository poopScoreTable = new PoopRepository();
        Collection<Float> day1Stress = poopScoreTable.getScoresWithMargin(AppSettings.getUserId(), start, beginningOfDay7).values();
        Collection<Float> day5Stress = poopScoreTable.getScoresWithMargin(AppSettings.getUserId(), beginningOfDay7, beginningOfDay14).values();
        float avgStress = 0f;
        for (float f : day1Stress) avgStress += f;
        if (day1Stress.size() > 0) avgStress /= day1Stress.size();
        float avgStressDay5 = 0f;
        for (float f : day5Stress) avgStressDay5 += f;
        if (day5Stress.size() > 0) avgStressDay5 /= day5Stress.size();
        // If either segment has no data
        if (day5Stress.size() == 0 || day1Stress.size() == 0){
            // An empty window in either period sets the sleep text to the no-data string and hides
            // the sleep arrow and number.
            sleepText.setText(R.string.end_of_plan_reset_no_data);
            sleepArrow.setVisibility(View.GONE);
            sleepTextNumber.setVisibility(View.GONE);
        } else {
            // Here a fall picks the improved sentence and a rise the worse one, the reverse of
            // sleep: 4.0 then 3.0 gives -25 and the improved wording. The sentence is appended
            // after the sleep text.
            percentageDifference = (avgStressDay5 - avgStress) * 100 / avgStress;
            if (percentageDifference == 0f) {
                sleepText.append(getString(R.string.end_of_plan_reset_stress_unchanged,
                        String.format(Locale.ENGLISH, "%.1f", avgStress)));
            }
            // Case improvement in stress
            else if (percentageDifference < 0){
                sleepText.append(getString(R.string.end_of_plan_reset_stress_improved,
                        String.format(Locale.ENGLISH, "%.1f", avgStressDay5),
                        String.format(Locale.ENGLISH, "%.1f", avgStress)));
            }
            // Case deterioration in stress
            else {
                sleepText.append(getString(R.string.end_of_plan_reset_stress_worse,
                        String.format(Locale.ENGLISH, "%.1f", avgStressDay5),
                        String.format(Locale.ENGLISH, "%.1f", avgStress)));
            }
        }



        return root;
    }

    /**
     * Computes, for each symptom label frequent in the first window, the percent change of its
     * average score from the first window to the second.
     */
    private Map<String, Float> symptomChangePercentages(long start, long beginningOfDay7, long beginningOfDay14) {
        Map<String, Float> percentChange = new HashMap<>();

        SymptomLogDao symptoms = new SymptomLogDao();
        // Frequency is judged on the first window only, so labels that become frequent only in the
        // second window are left out.
        List<String> frequentSymptoms = getFrequentSymptoms(start, beginningOfDay7);

        int userId = AppSettings.getUserId();
        for (String symp : frequentSymptoms){
            float scoreDay1 = symptoms.getAverageScore(userId, symp, start, beginningOfDay7);
            float score7 = symptoms.getAverageScore(userId, symp, beginningOfDay7, beginningOfDay14);
            float change = score7 - scoreDay1;
            // The change is relative to the first average: 4.0 then 5.0 gives 25.0, and 6.0 then
            // 3.0 gives -50.0.
            change = change * 100 / scoreDay1;
            percentChange.put(symp, change);
        }
        return percentChange;
    }

    /**
     * Returns the labels that have at least two entries of value 4 or more between start and end.
     */
    private List<String> getFrequentSymptoms(long start, long end) {
        SymptomLogDao symptoms = new SymptomLogDao();
        LinkedHashMap<Long, Symptom> symptomEntries = symptoms.getSymptoms(AppSettings.getUserId(), start, end, false);

        Map<String, Integer> symptomCount = new HashMap<>();

        // Entries below 4 are skipped before counting. Values of 5, 3 and 6 for one label count 2
        // and qualify; 5 and 3 count 1 and do not.
        for (Symptom sym : symptomEntries.values()){
            if (sym.value < 4f) continue;
            int count = symptomCount.getOrDefault(sym.label, 0) + 1;
            symptomCount.put(sym.label, count);
        }

        List<String> frequent_keys = new ArrayList<>();

        // Keys come from a HashMap, so the order of the returned list is unspecified.
        for (Map.Entry<String, Integer> entry : symptomCount.entrySet()){
            if (entry.getValue() >= 2) frequent_keys.add(entry.getKey());
        }
        return frequent_keys;
    }

    /**
     * Shows the four challenge results recorded from the start of the day-15 progress entry until
     * now, one card each; a result missing from the map hides its card.
     */
    private View createDiscoveryView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_6wdp_plan_end_discovery, container, false);
        TextView lactoseText = root.findViewById(R.id.end_of_plan_lactose_results);
        TextView lactoseTextNum = root.findViewById(R.id.lactose_test_results_numerator);
        TextView fructoseText = root.findViewById(R.id.end_of_plan_fructose_results);
        TextView fructoseTextNum = root.findViewById(R.id.fructose_test_results_numerator);
        TextView sorbitolText = root.findViewById(R.id.end_of_plan_sorbitol_results);
        TextView sorbitolTextNum = root.findViewById(R.id.sorbitol_test_results_numerator);
        TextView inulinText = root.findViewById(R.id.end_of_plan_inulin_results);
        TextView inulinTextNum = root.findViewById(R.id.inulin_test_results_numerator);

        PlanRepository pr = new PlanRepository();

        List<PlanProgress> planProgresList = pr.getAllPlanProgress();
        if (planProgresList.size() <= 0) return null;

        // Uses day 15 with the first progress entry's started_on; no such entry gives a null page
        // view.
        PlanProgress lastPlanProgDate = pr.getLatestPlanProgress(15, planProgresList.get(0).started_on);
        if (lastPlanProgDate == null) return null;
        long start = AppUtils.startOfDay(lastPlanProgDate.active_on);
        long end = System.currentTimeMillis();

        ChallengeResultStore rs = new ChallengeResultStore();
        // Results are keyed by name and looked up with the localized lactose, fructose, sorbitol
        // and inulin strings, so the keys must match those strings in the current locale.
        Map<String, ChallengeResult> resultsList = rs.getResultsInRange(start, end);

        ChallengeResult lactose = resultsList.get(getString(R.string.lactose));
        if (lactose == null){
            root.findViewById(R.id.end_of_plan_lactose_card).setVisibility(View.GONE);
        } else {
            // set background color
            if (lactose.result > 40f) {
                // Above 40 counts as high, and exactly 40 counts as low. SRC_IN paints the
                // background drawable's shape solid in resultHigh or resultLow while keeping its
                // alpha.
                root.findViewById(R.id.ll_result_lactose).getBackground().setColorFilter(
                        getResources().getColor(R.color.resultHigh), PorterDuff.Mode.SRC_IN);
                lactoseText.setText(getString(R.string.end_of_plan_discovery_text, getString(R.string.fodmap_content_high).toLowerCase(), getString(R.string.lactose)));
            } else {
                root.findViewById(R.id.ll_result_lactose).getBackground().setColorFilter(getResources()
                        .getColor(R.color.resultLow), PorterDuff.Mode.SRC_IN);
                lactoseText.setText(getString(R.string.end_of_plan_discovery_text, getString(R.string.fodmap_content_low).toLowerCase(), getString(R.string.lactose)));
            }
            // The number shown is the result divided by 10, to one decimal: 46 shows 4.6 and 40
            // shows 4.0.
            lactoseTextNum.setText(String.format(Locale.ENGLISH, "%.1f", lactose.result / 10f));
        }

        ChallengeResult fructose = resultsList.get(getString(R.string.fructose));
        if (fructose == null){
            root.findViewById(R.id.end_of_plan_fructose_card).setVisibility(View.GONE);
        } else {
            // set background color
            if (fructose.result > 40f) {
                root.findViewById(R.id.ll_result_fructose).getBackground().setColorFilter(
                        getResources().getColor(R.color.resultHigh), PorterDuff.Mode.SRC_IN);
                fructoseText.setText(getString(R.string.end_of_plan_discovery_text, getString(R.string.fodmap_content_high).toLowerCase(), getString(R.string.fructose)));
            } else {
                root.findViewById(R.id.ll_result_fructose).getBackground().setColorFilter(getResources()
                        .getColor(R.color.resultLow), PorterDuff.Mode.SRC_IN);
                fructoseText.setText(getString(R.string.end_of_plan_discovery_text, getString(R.string.fodmap_content_low).toLowerCase(), getString(R.string.fructose)));
            }
            fructoseTextNum.setText(String.format(Locale.ENGLISH, "%.1f", fructose.result / 10f));
        }

        ChallengeResult sorbitol = resultsList.get(getString(R.string.sorbitol));
        if (sorbitol == null){
            root.findViewById(R.id.end_of_plan_sorbitol_card).setVisibility(View.GONE);
        } else {
            // set background color
            if (sorbitol.result > 40f) {
                root.findViewById(R.id.ll_result_sorbitol).getBackground().setColorFilter(
                        getResources().getColor(R.color.resultHigh), PorterDuff.Mode.SRC_IN);
                sorbitolText.setText(getString(R.string.end_of_plan_discovery_text, getString(R.string.fodmap_content_high).toLowerCase(), getString(R.string.sorbitol)));
            } else {
                root.findViewById(R.id.ll_result_sorbitol).getBackground().setColorFilter(getResources()
                        .getColor(R.color.resultLow), PorterDuff.Mode.SRC_IN);
                sorbitolText.setText(getString(R.string.end_of_plan_discovery_text, getString(R.string.fodmap_content_low).toLowerCase(), getString(R.string.sorbitol)));
            }
            sorbitolTextNum.setText(String.format(Locale.ENGLISH, "%.1f", sorbitol.result / 10f));
        }

        ChallengeResult inulin = resultsList.get(getString(R.string.inulin));
        if (inulin == null){
            root.findViewById(R.id.end_of_plan_inulin_card).setVisibility(View.GONE);
        } else {
            // set background color
            if (inulin.result > 40f) {
                root.findViewById(R.id.ll_result_inulin).getBackground().setColorFilter(
                        getResources().getColor(R.color.resultHigh), PorterDuff.Mode.SRC_IN);
                inulinText.setText(getString(R.string.end_of_plan_discovery_text, getString(R.string.fodmap_content_high).toLowerCase(), getString(R.string.inulin)));
            } else {
                root.findViewById(R.id.ll_result_inulin).getBackground().setColorFilter(getResources()
                        .getColor(R.color.resultLow), PorterDuff.Mode.SRC_IN);
                inulinText.setText(getString(R.string.end_of_plan_discovery_text, getString(R.string.fodmap_content_low).toLowerCase(), getString(R.string.inulin)));
            }
            inulinTextNum.setText(String.format(Locale.ENGLISH, "%.1f", inulin.result / 10f));
        }

        return root;
    }

    /**
     * Combines the user's suspected-intolerance answer with challenge scores to pick one sentence
     * per food group. It then checks how symptoms correlate with sleep and with the paired stress
     * series.
     */
    private View createFindingsView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_6wdp_plan_end_findings, container, false);

        CardView lactoseCard = root.findViewById(R.id.end_of_plan_lactose_card);
        TextView lactoseText = root.findViewById(R.id.end_of_plan_reset_results);
        CardView inulinCard = root.findViewById(R.id.end_of_plan_inulin_card);
        TextView inulinText = root.findViewById(R.id.end_of_plan_inulin_results);
        CardView fructoseCard = root.findViewById(R.id.end_of_plan_fructose_card);
        TextView fructoseText = root.findViewById(R.id.end_of_plan_fructose_results);
        CardView sleepCard = root.findViewById(R.id.end_of_plan_sleep_card);
        TextView sleepText = root.findViewById(R.id.end_of_plan_sleep_results);
        CardView stressCard = root.findViewById(R.id.end_of_plan_stress_card);
        TextView stressText = root.findViewById(R.id.end_of_plan_stress_results);

        PlanRepository pr = new PlanRepository();

        // get start of plan
        List<PlanProgress> planProgresList = pr.getAllPlanProgress();

        // A null or empty progress list gives a null page view. The window starts at the first
        // entry's started_on and ends now.
        if (planProgresList == null || planProgresList.size() == 0) return null;
        long start = planProgresList.get(0).started_on;
        long end = System.currentTimeMillis();

        // First get the user's answers to the questions about intolerance
        Answer answers = new AnswerTable().getLatestAnswer(AppSettings.getUserId(), 12);
        // Each flag stays false when no Answer exists for 12, so only high scores can then produce
        // a card.
        boolean dairyAnswer = false, wheatAnswer = false, fruitAnswer = false;
        if (answers != null){
            // The stored answer text is lower-cased in the root locale and split on commas. Each
            // item must equal a lower-cased option string exactly.
            List<String> answerList = Arrays.asList(answers.answer.toLowerCase(Locale.ROOT).split(","));
            dairyAnswer = answerList.contains(getString(R.string.question_food_intolerance_dairy).toLowerCase(Locale.ROOT));
            // Bread, pasta, or garlic and onions each set the wheat flag used for the inulin card.
            wheatAnswer = answerList.contains(getString(R.string.question_food_intolerance_bread).toLowerCase(Locale.ROOT)) ||
                    answerList.contains(getString(R.string.question_food_intolerance_pasta).toLowerCase(Locale.ROOT)) ||
                    answerList.contains(getString(R.string.question_food_intolerance_garlic_onions).toLowerCase(Locale.ROOT));
            fruitAnswer = answerList.contains(getString(R.string.question_food_intolerance_fruit).toLowerCase(Locale.ROOT));
        }

        // Second get all of the scores of the tests
        ChallengeResultStore foodResults = new ChallengeResultStore();
        // Scores are keyed by integer. The values under -12, -10, -8 and -7 feed the lactose,
        // fructose, sorbitol and inulin cards, and getOrDefault with null simply yields null for a
        // missing key.
        Map<Integer, Float> foodScores = foodResults.getFoodResults();

        // Determine whether it is high or low
        Float lactose = foodScores.getOrDefault(-12, null);
        Float fructose = foodScores.getOrDefault(-10, null);
        Float sorbitol = foodScores.getOrDefault(-8, null);
        Float inulin = foodScores.getOrDefault(-7, null);

        if (lactose == null){
            lactoseCard.setVisibility(View.GONE);
        } else {
            // High means above 40, the same cut as the discovery page. There are four cases:
            // suspected but not high, high but not suspected, both, and neither, which hides the
            // card.
            boolean lactoseHigh = lactose > 40f;

            if (dairyAnswer && !lactoseHigh){
                lactoseText.setText(getString(R.string.end_of_plan_findings_suspected_no_symptoms, getString(R.string.food_search_category_dairy), getString(R.string.lactose), ""));
            } else if (!dairyAnswer && lactoseHigh){
                lactoseText.setText(getString(R.string.end_of_plan_findings_no_suspect_symptoms_with_brackets, getString(R.string.food_search_category_dairy), getString(R.string.lactose), getString(R.string.end_of_plan_findings_no_suspect_extra_dairy)));
            } else if (dairyAnswer && lactoseHigh){
                lactoseText.setText(getString(R.string.end_of_plan_findings_suspect_and_problem, getString(R.string.food_search_category_dairy), getString(R.string.lactose), ""));
            } else {
                lactoseCard.setVisibility(View.GONE);
            }
        }

        if (inulin == null){
            inulinCard.setVisibility(View.GONE);
        } else {
            // Same four cases as lactose, driven by the wheat flag and using the bread option's
            // label.
            boolean inulinHigh = inulin > 40f;

            if (wheatAnswer && !inulinHigh){
                inulinText.setText(getString(R.string.end_of_plan_findings_suspected_no_symptoms, getString(R.string.question_food_intolerance_bread), getString(R.string.inulin), getString(R.string.end_of_plan_findings_inulin_extra_foods)));
            } else if (!wheatAnswer && inulinHigh){
                inulinText.setText(getString(R.string.end_of_plan_findings_no_suspect_symptoms_with_brackets, getString(R.string.question_food_intolerance_bread), getString(R.string.inulin), getString(R.string.end_of_plan_findings_no_suspect_extra_inulin)));
            } else if (wheatAnswer && inulinHigh){
                inulinText.setText(getString(R.string.end_of_plan_findings_suspect_and_problem, getString(R.string.question_food_intolerance_bread), getString(R.string.inulin), getString(R.string.end_of_plan_findings_inulin_extra_foods)));
            } else {
                inulinCard.setVisibility(View.GONE);
            }
        }

        // The fruit card needs both fructose and sorbitol scores; if either is missing the card is
        // hidden.
        if (fructose == null || sorbitol == null){
            fructoseCard.setVisibility(View.GONE);
        } else {
            boolean fructoseHigh = fructose > 40f;
            boolean sorbitolHigh = sorbitol > 40f;

            // When fruit was suspected, every combination produces a sentence: both low, both
            // high, or one high with the other named as an extra.
            if (fruitAnswer){
                if (!fructoseHigh && !sorbitolHigh){
                    fructoseText.setText(getString(R.string.end_of_plan_findings_suspected_no_symptoms,
                            getString(R.string.question_food_intolerance_fruit),
                            getString(R.string.end_of_plan_findings_fodmap_and_fodmap, getString(R.string.fructose), getString(R.string.sorbitol)), ""));
                } else if (fructoseHigh && sorbitolHigh){
                    fructoseText.setText(getString(R.string.end_of_plan_findings_suspect_and_problem, getString(R.string.question_food_intolerance_fruit),
                            getString(R.string.end_of_plan_findings_fodmap_and_fodmap, getString(R.string.fructose), getString(R.string.sorbitol)), ""));
                } else if (fructoseHigh){
                    fructoseText.setText(getString(R.string.end_of_plan_findings_suspect_and_problem, getString(R.string.question_food_intolerance_fruit), getString(R.string.fructose),
                            getString(R.string.end_of_plan_findings_fruit_extra_fodmaps, getString(R.string.sorbitol))));
                } else if (sorbitolHigh){
                    fructoseText.setText(getString(R.string.end_of_plan_findings_suspect_and_problem, getString(R.string.question_food_intolerance_fruit), getString(R.string.sorbitol),
                            getString(R.string.end_of_plan_findings_fruit_extra_fodmaps, getString(R.string.fructose))));
                }
            } else {
                // When fruit was not suspected, only high results are mentioned, and the card is
                // hidden when neither is high.
                if (fructoseHigh && sorbitolHigh){
                    fructoseText.setText(getString(R.string.end_of_plan_findings_no_suspect_symptoms_with_extras, getString(R.string.question_food_intolerance_fruit),
                            getString(R.string.end_of_plan_findings_fodmap_and_fodmap, getString(R.string.fructose), getString(R.string.sorbitol)), ""));
                } else if (fructoseHigh){
                    fructoseText.setText(getString(R.string.end_of_plan_findings_no_suspect_symptoms_with_extras, getString(R.string.question_food_intolerance_fruit),
                            getString(R.string.fructose), getString(R.string.end_of_plan_findings_fruit_extra_fodmaps, getString(R.string.sorbitol))));
                } else if (sorbitolHigh){
                    fructoseText.setText(getString(R.string.end_of_plan_findings_no_suspect_symptoms_with_extras, getString(R.string.question_food_intolerance_fruit),
                            getString(R.string.sorbitol), getString(R.string.end_of_plan_findings_fruit_extra_fodmaps, getString(R.string.fructose))));
                } else {
                    fructoseCard.setVisibility(View.GONE);
                }
            }
        }

        SymptomLogDao symptomLogDao = new SymptomLogDao();
        // get(0) and get(1) are the two series passed to AppUtils.correlate, which returns two
        // numbers.
        List<List<Float>> symptoms_sleep = symptomLogDao.getSymptomSleepPairs(AppSettings.getUserId(), start, end);
        try {
            float[] coorelations = AppUtils.correlate(symptoms_sleep.get(0), symptoms_sleep.get(1));
            // The sleep sentence is used only when the first number's magnitude is above 0.5 and
            // the second's above 0.3. For example, -0.6 and 0.4 pass, and 0.6 and 0.2 show the
            // no-effect text.
            if (Math.abs(coorelations[0]) > 0.5d && Math.abs(coorelations[1]) > 0.3d){
                // A positive first number picks the word lower and a negative one higher; the
                // stress check below maps them the other way round.
                sleepText.setText(getString(R.string.end_of_plan_sleep_and_symptoms_text, coorelations[0] > 0 ? "lower" : "higher"));
            } else {
                sleepText.setText(R.string.end_of_plan_findings_sleep_no_effect);
            }
        } catch (AssertionError a){
            // An AssertionError from correlate hides the sleep card instead of showing either
            // text.
            sleepCard.setVisibility(View.GONE);
        }

        List<List<Float>> symptoms_stress = symptomLogDao.getSymptomStressPairs(AppSettings.getUserId(), start, end);
        try {
            // Uses the same thresholds and the same AssertionError handling as sleep, here hiding
            // the stress card.
            float[] coorelations = AppUtils.correlate(symptoms_stress.get(0), symptoms_stress.get(1));
            if (Math.abs(coorelations[0]) > 0.5d && Math.abs(coorelations[1]) > 0.3d){
                stressText.setText(getString(R.string.end_of_plan_stress_and_symptoms_text, coorelations[0] > 0 ? "higher" : "lower"));
            } else {
                stressText.setText(R.string.end_of_plan_findings_stress_no_effect);
            }
        } catch (AssertionError a){
            stressCard.setVisibility(View.GONE);
        }


        return root;
    }

    /**
     * Get the average score of the fermentation tests between two points in time.
     * Tests are keyed by their creation time, and the average is divided by 10.
     * If no tests are taken in the period, -1 will be returned.
     *
     * @param start Start of the period
     * @param end End of the period
     * @return The average score divided by 10, or -1 if no tests were taken
     */
    private float getAverageFermentationScore(long start, long end) {
        BreathLogRepo fermentationRepository = new BreathLogRepo();
        // Keying by test creation time means two tests with the same timestamp count once, and the
        // later one in the list overwrites the earlier.
        Map<Long, Float> fermScore =
                new LinkedHashMap<>();
        List<FermentationScore> fermData =
                fermentationRepository.getFermentationScores(AppSettings.getUserId(), start, end);


        for (FermentationScore score : fermData)
            fermScore.put(score.getTest_created_on(), score.getFermentation_score());
        // An empty map, with no tests in the window, returns the -1 value that callers compare
        // against.
        if (fermScore.size() == 0) return -1f;
        float avgScore = 0f;
        for (float score : fermScore.values())
            avgScore += score;
        // Dividing by the count times 10 both averages and scales, so scores of 40 and 60 give 100
        // / 20 = 5.0.
        avgScore /= (fermScore.size() * 10);
        return avgScore;
    }

    /**
     * Serves as the upload callback; requireActivity throws IllegalStateException if the fragment
     * is no longer attached when it runs.
     */
    private void finishActivity(boolean created) {
        requireActivity().finish();
    }
}
