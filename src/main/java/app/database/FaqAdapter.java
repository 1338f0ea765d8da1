/*
 * Shows help topics as collapsible cards, each with a question title, an answer and, at six fixed
 * positions, a button that opens a logging tutorial. setItems must supply the list before binding.
 * onBindViewHolder then fills each card, restores its open or closed state from the arrow icon
 * stored on the topic, and asks PlanRepository whether tutorial controls may appear. A card click
 * flips that icon between down and up and shows or hides the answer. The tutorial button goes
 * through one of the private start methods, which log an analytics event, adjust shared
 * preferences and launch an activity.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.DataTypes.PlanProgress;
import com.prirovo.pressdemo.DataTypes.PlanState;
import com.prirovo.pressdemo.LogTutorials.TutorialIntroActivity;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import java.util.List;

import app.charts.AnalyticsLogger;

import app.challenge.HelpTopic;
import com.prirovo.pressdemo.AppUtils;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {

    /**
     * Set only by setItems and read directly by getItemCount and onBindViewHolder, so it must be
     * set before the adapter is attached.
     */
    private List<HelpTopic> items;
    /**
     * Supplies the resources for the link colour and the arrow drawables.
     */
    private final MainActivity activity;
    /**
     * While true, every bind forces its topic back to the down arrow, so all cards start
     * collapsed. The first card click sets it false for the life of the adapter. After that, binds
     * keep whatever icon the HelpTopic holds, so an opened card stays open when it is scrolled out
     * and back.
     */
    private boolean bindCollapsed = true;

    public FaqAdapter(MainActivity activity) {
        this.activity = activity;
    }


    /**
     * Looks up the card's child views once per inflated row, so binds don't repeat findViewById.
     */
    public static class FaqViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout card;
        TextView title;
        ImageButton arrow;
        TextView answer;
        TextView tutorialLabel;
        AppCompatButton tutorialButton;

        public FaqViewHolder(View itemView) {
            super(itemView);

            card = itemView.findViewById(R.id.rl_FAQ_card);
            title = itemView.findViewById(R.id.tvCard_title);
            arrow = itemView.findViewById(R.id.ibArrow);
            answer = itemView.findViewById(R.id.tvAnswer);
            tutorialLabel = itemView.findViewById(R.id.tvTutorial);
            tutorialButton = itemView.findViewById(R.id.btnTutorial);
        }
    }


    /**
     * Stores the reference without copying it or sending a change notification; a caller that
     * replaces the list on an attached adapter has to notify the adapter itself.
     */
    public void setItems(List<HelpTopic> items) {
        this.items = items;
    }


    @NonNull
    @Override
    public FaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to its parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_faq_list, parent, false);

        TextView tv = view.findViewById(R.id.tvAnswer);
        // Done once per created view rather than on every bind; it makes links inside the answer
        // text clickable.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setLinkTextColor(activity.getResources().getColor(R.color.textColorOnPrimary2));

        return new FaqViewHolder(view);
    }


    @SuppressLint({"UseCompatLoadingForDrawables", "NonConstantResourceId"})
    @Override
    public void onBindViewHolder(@NonNull FaqViewHolder holder, int position) {

        HelpTopic topic = items.get(position);

        holder.title.setText(topic.getQuestionResId());
        holder.answer.setText(topic.getAnswerResId());

        // Only positions 0, 1, 2, 10, 11 and 12 get a tutorial label. Other positions keep
        // whatever text the recycled view last held, but the label is hidden for them below.
        if (position == 0) {
            holder.tutorialLabel.setText(R.string.DT_1);
        } else if (position == 1) {
            holder.tutorialLabel.setText(R.string.DT_2);
        } else if (position == 2) {
            holder.tutorialLabel.setText(R.string.DT_3);
        } else if (position == 10) {
            holder.tutorialLabel.setText(R.string.DT_11);
        } else if (position == 11) {
            holder.tutorialLabel.setText(R.string.DT_12);
        } else if (position == 12) {
            holder.tutorialLabel.setText(R.string.DT_13);
        }

        // The icon id doubles as the card's open state: down means collapsed, up means expanded.
        if (bindCollapsed)
            topic.setIconResId(R.drawable.ic_arrow_down);

        holder.arrow.setImageDrawable(activity.getResources().getDrawable(topic.getIconResId()));
        // Padding is in pixels, 16 on the left, top and right and 8 at the bottom, and is
        // reapplied after every drawable change.
        holder.arrow.setPadding(16, 16, 16, 8);

        boolean isLogging = false;
        boolean isPaused = false;

        // check if a plan is active
        PlanRepository planRepository = new PlanRepository();
        // A new repository is created and queried on every bind. Only the first PlanProgress row
        // is used, and its started_on selects the PlanState.
        List<PlanProgress> planProgresses = planRepository.getAllPlanProgress();

        if (planProgresses.size() > 0) {

            PlanState planState = planRepository.getPlanStateByStartedOn(planProgresses.get(0).started_on);

            if (planState != null) {
                // Example: a state that is neither completed nor paused gives isLogging true and
                // isPaused false. A paused one gives false and true. A completed, unpaused one
                // gives false for both, so no tutorial is offered.
                isLogging = !planState.is_completed && !planState.is_paused;
                isPaused = planState.is_paused;
            }
        }

        // A collapsed card hides the answer and both tutorial views, whatever the plan state.
        if (topic.getIconResId() == R.drawable.ic_arrow_down) {
            holder.answer.setVisibility(View.GONE);
            holder.tutorialLabel.setVisibility(View.GONE);
            holder.tutorialButton.setVisibility(View.GONE);

        } else {
            // An expanded card, such as one restored after recycling, shows the tutorial only at
            // the six tutorial positions and only while a plan is logging or paused. In that case
            // the button dispatches through startTutorialAt.
            if ((position == 0 || position == 1 || position == 2 || position == 10 || position == 11 || position == 12) && (isLogging || isPaused)){

                SharedPreferences bindPreferences = PreferenceManager.getDefaultSharedPreferences(holder.itemView.getContext());
                holder.tutorialButton.setOnClickListener(v -> startTutorialAt(position, bindPreferences, v));
                holder.answer.setVisibility(View.VISIBLE);
                holder.tutorialLabel.setVisibility(View.VISIBLE);
                holder.tutorialButton.setVisibility(View.VISIBLE);

            } else {
                holder.answer.setVisibility(View.VISIBLE);
                holder.tutorialLabel.setVisibility(View.GONE);
                holder.tutorialButton.setVisibility(View.GONE);
            }
        }

        // Copies are needed because isLogging and isPaused are reassigned above, so the lambda
        // can't capture them.
        boolean planLogging = isLogging;
        boolean planPaused = isPaused;

        // The listener captures this bind's position, topic and plan flags. It reads the icon at
        // click time to decide whether to expand or collapse.
        holder.card.setOnClickListener(v -> {

            bindCollapsed = false;

            if (topic.getIconResId() == R.drawable.ic_arrow_down){
                topic.setIconResId(R.drawable.ic_arrow_up);
                holder.arrow.setImageDrawable(activity.getResources().getDrawable(topic.getIconResId()));
                holder.arrow.setPadding(16, 16, 16, 8);
                holder.answer.setVisibility(View.VISIBLE);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());
                // With no plan that is logging or paused, the tutorial views stay as the bind left
                // them, which for a collapsed card is hidden.
                if (planLogging || planPaused){
                    if (position == 0) {
                        holder.tutorialLabel.setVisibility(View.VISIBLE);
                        holder.tutorialButton.setVisibility(View.VISIBLE);
                        holder.tutorialButton.setOnClickListener(button ->
                                startMealLogTutorial(preferences, button));
                    } else if (position == 1) {
                        holder.tutorialLabel.setVisibility(View.VISIBLE);
                        holder.tutorialButton.setVisibility(View.VISIBLE);
                        holder.tutorialButton.setOnClickListener(button ->
                                startFoodTutorial(button));
                    } else if (position == 2) {
                        holder.tutorialLabel.setVisibility(View.VISIBLE);
                        holder.tutorialButton.setVisibility(View.VISIBLE);
                        holder.tutorialButton.setOnClickListener(button ->
                                startBreathTutorial(preferences, button));
                    } else if (position == 10) {
                        holder.tutorialLabel.setVisibility(View.VISIBLE);
                        holder.tutorialButton.setVisibility(View.VISIBLE);
                        holder.tutorialButton.setOnClickListener(button ->
                                startSymptomTutorial(preferences, button));
                    } else if (position == 11) {
                        holder.tutorialLabel.setVisibility(View.VISIBLE);
                        holder.tutorialButton.setVisibility(View.VISIBLE);
                        holder.tutorialButton.setOnClickListener(button ->
                                startStressTutorial(preferences, button));
                    } else if (position == 12) {
                        holder.tutorialLabel.setVisibility(View.VISIBLE);
                        holder.tutorialButton.setVisibility(View.VISIBLE);
                        holder.tutorialButton.setOnClickListener(button ->
                                startSleepTutorial(preferences, button));
                    } else {
                        holder.tutorialLabel.setVisibility(View.GONE);
                        holder.tutorialButton.setVisibility(View.GONE);
                    }
                }
            } else {
                // Collapsing hides the answer and the tutorial views at every position.
                topic.setIconResId(R.drawable.ic_arrow_down);
                holder.arrow.setImageDrawable(activity.getResources().getDrawable(topic.getIconResId()));
                holder.arrow.setPadding(16, 16, 16, 8);
                holder.answer.setVisibility(View.GONE);
                holder.tutorialLabel.setVisibility(View.GONE);
                holder.tutorialButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public int getItemCount() {
        // items starts null, so this throws if setItems was never called.
        return items.size();
    }

    /**
     * Maps the same six positions as the card click handler to their tutorial starters; any other
     * position does nothing.
     */
    private static void startTutorialAt(int position, SharedPreferences preferences, View v){
        if (position == 0) {
            startMealLogTutorial(preferences, v);
        } else if (position == 1) {
            startFoodTutorial(v);
        } else if (position == 2) {
            startBreathTutorial(preferences, v);
        } else if (position == 10) {
            startSymptomTutorial(preferences, v);
        } else if (position == 11) {
            startStressTutorial(preferences, v);
        } else if (position == 12) {
            startSleepTutorial(preferences, v);
        }
    }

    /**
     * Sets the meal log flow to start at page 1 and clears the tutorial flow flag, then opens the
     * intro screen in MealLogIntro mode. The intent is built with the application context, but
     * startActivity is called on the view's context.
     */
    private static void startMealLogTutorial(SharedPreferences preferences, View v){
        // Logging
        AnalyticsLogger.logEvent("pressed_meal_logging_tutorial_badge");

        // Start meal logging tutorial
        Intent intent = new Intent(v.getContext().getApplicationContext(), TutorialIntroActivity.class);
        intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.MealLogIntro.name());

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so both values are visible before the activity starts.
        preferences.edit().putInt("page number for log meal to start at", 1).apply();
        preferences.edit().putBoolean("tutorial flow boolean", false).apply();

        v.getContext().startActivity(intent);
    }

    /**
     * Unlike the other starters, this one logs no analytics event and writes no preferences; it
     * only opens the intro screen in FoodSectionIntro mode.
     */
    private static void startFoodTutorial(View v){
        Intent intent = new Intent(v.getContext(), TutorialIntroActivity.class);
        intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.FoodSectionIntro.name());
        v.getContext().startActivity(intent);

    }

    /**
     * Clears the device intro tutorial flag and hands off to AppUtils.startBreathTest with false,
     * instead of opening TutorialIntroActivity.
     */
    private static void startBreathTutorial(SharedPreferences preferences, View v){
        // Logging
        AnalyticsLogger.logEvent("pressed_breath_logging_tutorial_badge");

        preferences.edit().putBoolean("device intro tutorial", false).apply();

        // Start breath logging screen.
        AppUtils.startBreathTest(v.getContext(), false);
    }

    /**
     * Clears the tutorial flow flag and opens the intro screen in SymptomLogIntro mode, without
     * the tutorial start extra that the stress and sleep starters add.
     */
    private static void startSymptomTutorial(SharedPreferences preferences, View v){
        // Logging
        AnalyticsLogger.logEvent("pressed_symptom_logging_tutorial_badge");

        // Start symptom logging tutorial
        Intent symptomIntent = new Intent(v.getContext().getApplicationContext(),TutorialIntroActivity.class);
        symptomIntent.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.SymptomLogIntro.name());

        preferences.edit().putBoolean("tutorial flow boolean", false).apply();

        v.getContext().startActivity(symptomIntent);

    }

    /**
     * Matches the sleep starter except for the screen type: both put tutorial start as 1 in the
     * intent and clear the tutorial flow flag.
     */
    private static void startStressTutorial(SharedPreferences preferences, View v){
        // Logging
        AnalyticsLogger.logEvent("pressed_stress_logging_tutorial_badge");

        // Start manual stress logging tutorial
        Intent intent = new Intent(v.getContext().getApplicationContext(), TutorialIntroActivity.class);
        intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.StressLogIntro.name());

        intent.putExtra("tutorial start", 1);
        preferences.edit().putBoolean("tutorial flow boolean", false).apply();

        v.getContext().startActivity(intent);
    }

    /**
     * Logs the badge press and then opens the intro screen in SleepLogIntro mode.
     */
    private static void startSleepTutorial(SharedPreferences preferences, View v){
        // Logging
        AnalyticsLogger.logEvent("pressed_sleep_logging_tutorial_badge");

        // Start sleep logging tutorial
        Intent intent = new Intent(v.getContext().getApplicationContext(), TutorialIntroActivity.class);
        intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialIntroActivity.TutorialScreenType.SleepLogIntro.name());

        intent.putExtra("tutorial start", 1);
        preferences.edit().putBoolean("tutorial flow boolean", false).apply();

        v.getContext().startActivity(intent);
    }
}
