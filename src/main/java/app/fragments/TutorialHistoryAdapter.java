/*
 * Shows a list of tutorial summaries as rows with a title and a start button. Tapping start
 * matches the row's displayed title against the tutorial string resources, logs an analytics
 * event, updates preferences, and launches TutorialIntroActivity with the matching screen type. A
 * title that matches no resource does nothing. The list is stored as given, and the item count
 * follows its current size.
 */
package app.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.charts.AnalyticsLogger;

import com.prirovo.pressdemo.DataTypes.TutorialSummary;
import com.prirovo.pressdemo.LogTutorials.TutorialIntroActivity;
import com.prirovo.pressdemo.R;

import java.util.List;

public class TutorialHistoryAdapter extends RecyclerView.Adapter<TutorialHistoryAdapter.TutorialViewHolder> {
    /**
     * Held by reference; the adapter keeps no copy, so changes made elsewhere appear on the next
     * bind.
     */
    private final List<TutorialSummary> tutorials;

    /**
     * Caches the title and start-button views of one row so that binding does not look them up
     * again.
     */
    public static class TutorialViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView startButton;


        public TutorialViewHolder(View v) {
            super(v);

            titleView = v.findViewById(R.id.tutorial_title);
            startButton = v.findViewById(R.id.tutorial_start_button);
        }
    }

    public TutorialHistoryAdapter(List<TutorialSummary> tutorials) {
        this.tutorials = tutorials;
    }

    /**
     * Dispatch goes by the visible title text compared with string resources in the current
     * locale, so the row titles must come from those same resources. The first matching branch
     * wins.
     */
    private static void onTutorialClicked(TutorialViewHolder holder, View v) {
        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(v.getContext());
        String tutorialTitle = holder.titleView.getText().toString();
        if (v.getResources().getString(R.string.meal_tutorial).equals(tutorialTitle)) {
            AnalyticsLogger.logEvent("pressed_meal_logging_tutorial_badge");
            // The application context only names the target component. The launch itself goes
            // through the view's context.
            Intent intent = new Intent(v.getContext().getApplicationContext(), TutorialIntroActivity.class);
            intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE",
                    TutorialIntroActivity.TutorialScreenType.MealLogIntro.name());
            // Every branch sets the tutorial-tab flag, so the flag is set whichever tutorial is chosen.
            sf.edit().putBoolean(String.valueOf(ResourceMappings.DISABLED), true).apply();
            // The meal tutorial alone sets its starting page to 1.
            sf.edit().putInt("page number for log meal to start at", 1).apply();
            sf.edit().putBoolean("tutorial flow boolean", false).apply();
            v.getContext().startActivity(intent);
        } else if (v.getResources().getString(R.string.breath_tutorial).equals(tutorialTitle)) {
            AnalyticsLogger.logEvent("pressed_breath_logging_tutorial_badge");
            sf.edit().putBoolean(String.valueOf(ResourceMappings.DISABLED), true).apply();
            Intent intent = new Intent(v.getContext().getApplicationContext(), TutorialIntroActivity.class);
            intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE",
                    TutorialIntroActivity.TutorialScreenType.BreathLogIntro.name());
            // The breath tutorial alone sets user progress to 3, clears the device-intro flag, and
            // sets the intent action "BreathActivity".
            sf.edit().putInt("User progress", 3).apply();

            sf.edit().putBoolean("tutorial flow boolean", false).apply();
            sf.edit().putBoolean("device intro tutorial", false).apply();
            intent.setAction("BreathActivity");
            v.getContext().startActivity(intent);
        } else if (v.getResources().getString(R.string.symptom_tutorial).equals(tutorialTitle)) {
            AnalyticsLogger.logEvent("pressed_symptom_logging_tutorial_badge");
            Intent intent = new Intent(v.getContext().getApplicationContext(), TutorialIntroActivity.class);
            intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE",
                    TutorialIntroActivity.TutorialScreenType.SymptomLogIntro.name());
            sf.edit().putBoolean("tutorial flow boolean", false).apply();
            sf.edit().putBoolean(String.valueOf(ResourceMappings.DISABLED), true).apply();
            v.getContext().startActivity(intent);
        } else if (v.getResources().getString(R.string.sleep_tutorial).equals(tutorialTitle)) {
            AnalyticsLogger.logEvent("pressed_sleep_logging_tutorial_badge");
            Intent intent = new Intent(v.getContext().getApplicationContext(), TutorialIntroActivity.class);
            intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE",
                    TutorialIntroActivity.TutorialScreenType.SleepLogIntro.name());
            // The sleep tutorial alone adds a "tutorial start" extra of 1.
            intent.putExtra("tutorial start", 1);
            sf.edit().putBoolean("tutorial flow boolean", false).apply();
            sf.edit().putBoolean(String.valueOf(ResourceMappings.DISABLED), true).apply();
            v.getContext().startActivity(intent);
        } else if (v.getResources().getString(R.string.photo_tutorial).equals(tutorialTitle)) {
            AnalyticsLogger.logEvent("pressed_photo_logging_tutorial_badge");
            Intent intent = new Intent(v.getContext().getApplicationContext(), TutorialIntroActivity.class);
            intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE",
                    TutorialIntroActivity.TutorialScreenType.PhotoLoggingIntro.name());
            sf.edit().putBoolean(String.valueOf(ResourceMappings.DISABLED), true).apply();
            sf.edit().putBoolean("tutorial flow boolean", false).apply();
            v.getContext().startActivity(intent);
        } else if (v.getResources().getString(R.string.stress_tutorial).equals(tutorialTitle)) {
            AnalyticsLogger.logEvent("pressed_stress_logging_tutorial_badge");
            Intent intent = new Intent(v.getContext().getApplicationContext(), TutorialIntroActivity.class);
            intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE",
                    TutorialIntroActivity.TutorialScreenType.StressLogIntro.name());
            sf.edit().putBoolean(String.valueOf(ResourceMappings.DISABLED), true).apply();
            sf.edit().putBoolean("tutorial flow boolean", false).apply();
            v.getContext().startActivity(intent);
        } else if (v.getResources().getString(R.string.edit_meal_tutorial).equals(tutorialTitle)) {
            AnalyticsLogger.logEvent("pressed_suggested_meal_logging_tutorial_badge");
            Intent intent = new Intent(v.getContext().getApplicationContext(), TutorialIntroActivity.class);
            intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE",
                    TutorialIntroActivity.TutorialScreenType.EditMealsIntro.name());
            sf.edit().putBoolean(String.valueOf(ResourceMappings.DISABLED), true).apply();
            sf.edit().putBoolean("tutorial flow boolean", false).apply();
            v.getContext().startActivity(intent);
        } else if (v.getResources().getString(R.string.poop_tutorial).equals(tutorialTitle)) {
            AnalyticsLogger.logEvent("pressed_poop_logging_tutorial_badge");
            Intent intent = new Intent(v.getContext().getApplicationContext(), TutorialIntroActivity.class);
            intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE",
                    TutorialIntroActivity.TutorialScreenType.PoopLogIntro.name());
            sf.edit().putBoolean(String.valueOf(ResourceMappings.DISABLED), true).apply();
            sf.edit().putBoolean("tutorial flow boolean", false).apply();
            v.getContext().startActivity(intent);
        } else if (v.getResources().getString(R.string.food_tutorial).equals(tutorialTitle)) {
            AnalyticsLogger.logEvent("pressed_food_logging_tutorial_badge");
            // Unlike the other branches, the food tutorial builds its intent from the view's
            // context and leaves "tutorial flow boolean" unchanged.
            Intent intent = new Intent(v.getContext(), TutorialIntroActivity.class);
            intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE",
                    TutorialIntroActivity.TutorialScreenType.FoodSectionIntro.name());
            sf.edit().putBoolean(String.valueOf(ResourceMappings.DISABLED), true).apply();
            v.getContext().startActivity(intent);
        }
    }


    @Override
    public void onBindViewHolder(TutorialViewHolder holder, int position) {
        // The title comes from the item's name. onTutorialClicked later reads this text back to
        // decide which tutorial to start.
        TutorialSummary tutorial = tutorials.get(position);
        holder.titleView.setText(tutorial.name);
        // The listener reads the holder's title when it is clicked, so a recycled row starts the
        // tutorial it currently shows.
        holder.startButton.setOnClickListener((v) -> onTutorialClicked(holder, v));
    }

    @Override
    public TutorialViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_in_tutorial_history, parent, false);

        // Inflated without attaching to the parent, because the RecyclerView adds the row itself.
        return new TutorialViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // Returns the live size of the list held by this adapter.
        return tutorials.size();
    }
}
