/*
 * Shows the result of a breath log. It reads a 0 to 100 score from the launching intent and places
 * it in a low, medium or high band, judged on the score divided by ten. It then sets the header
 * colour, graph tint, subtitle and body text for that band. A low score gives one screen, whose OK
 * button opens the breath-log tutorial outro. Medium and high scores take two steps: NEXT first
 * swaps in a second body text and shows the icon, and the same button is then bound again as OK to
 * open that outro.
 */
package com.prirovo.pressdemo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirovo.pressdemo.LogTutorials.TutorialOutroActivity;

/*
This activity is called to display the result of a 6WPBreath log

You can call it like this:

    Intent resultIntent = new Intent(this, LogBreath6WPExplanationActivity.class);
    // pass a float between 0-100 to say what the user scored; it is shown divided by 10
    resultIntent.putExtra("breath score", totalScore);
    startActivity(resultIntent);

* */


public class LogBreath6WPExplanationActivity extends androidx.appcompat.app.AppCompatActivity {

    private TextView bodyText;
    private TextView subtitleText;
    private ImageView iconImage;
    private RelativeLayout headerLayout;
    private ImageView topGraph;
    private ImageButton cancelButton;
    private Button nextButton;

    /**
     * Loaded in onCreate from the default shared preferences under the key "tutorial flow
     * boolean". It falls back to false when the key is absent, which overrides the initial true.
     */
    private boolean tutorialFlowEnabled = true;

    enum ScoreLevel {
        HighScore,
        MediumScore,
        LowScore
    }

    /**
     * Set only by determineScoreLevel, which onCreate calls before it picks a branch, so the field
     * is null until then.
     */
    ScoreLevel scoreLevel;
    float score = 0;

    /**
     * Starts the main screen on top of this one without finishing this activity, so this screen
     * stays in the back stack.
     */
    private void onCancelClicked(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * The low, medium and high outro handlers all start the same outro screen, passing the
     * BreathLogOutro constant's name() string under ARG_TUTORIAL_SCREEN_TYPE.
     */
    private void onLowScoreNextClicked(View view) {
        Intent intent = new Intent(CustomApplication.getAppContext(), TutorialOutroActivity.class);
        intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialOutroActivity.OutroScreen.BreathLogOutro.name());
        startActivity(intent);
    }

    private void onMediumScoreOutroClicked(View view) {
        Intent intent = new Intent(CustomApplication.getAppContext(), TutorialOutroActivity.class);
        intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialOutroActivity.OutroScreen.BreathLogOutro.name());
        startActivity(intent);
    }

    /**
     * This is the second step of the medium band. It replaces the first body text with the
     * follow-up and reveals the icon. It then binds next again, so the following tap opens the
     * outro instead of running this method a second time.
     */
    private void showMediumScoreNext(View view) {
        nextButton.setText("OK");
        iconImage.setVisibility(View.VISIBLE);
        bodyText.setText(R.string.log_breath_6wp_med_score_txt_2);
        nextButton.setOnClickListener((View v) -> {
            onMediumScoreOutroClicked(v);
        });
    }

    private void onHighScoreOutroClicked(View view) {
        Intent intent = new Intent(CustomApplication.getAppContext(), TutorialOutroActivity.class);
        intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialOutroActivity.OutroScreen.BreathLogOutro.name());
        startActivity(intent);
    }

    /**
     * This is the high-band twin of showMediumScoreNext, with the same order of steps: text, icon,
     * then a new listener that leads to the outro.
     */
    private void showHighScoreNext(View view) {
        nextButton.setText("OK");
        iconImage.setVisibility(View.VISIBLE);
        bodyText.setText(R.string.log_breath_6wp_high_score_txt_2);
        nextButton.setOnClickListener((View v) -> {
            onHighScoreOutroClicked(v);
        });
    }

    /**
     * The bands compare score/10 against 3.4 and 6.7. For example, 30 gives 3.0 (low), 50 gives
     * 5.0 (medium), and 67 gives 6.7, which is not below 6.7, so high. The missing-extra default
     * of -1 gives -0.1 and lands in low. NaN fails both comparisons and lands in high.
     */
    private void determineScoreLevel() {
        if (score / 10 < 3.4F) {
            scoreLevel = ScoreLevel.LowScore;
        }
        else if (score / 10 < 6.7F) {
            scoreLevel = ScoreLevel.MediumScore;
        }
        else {
            scoreLevel = ScoreLevel.HighScore;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_breath_explanation_6wp);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        tutorialFlowEnabled = settings.getBoolean("tutorial flow boolean", false);

        bodyText = (TextView) findViewById(R.id.fermentation_body);
        subtitleText = (TextView) findViewById(R.id.fermentation_subtitle);
        iconImage = (ImageView) findViewById(R.id.ic_12_hour_img);
        headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
        topGraph = (ImageView) findViewById(R.id.top_graph);
        cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        nextButton = (Button) findViewById(R.id.next_button);

        // Load data
        score = getIntent().getFloatExtra("breath score", -1);

        cancelButton.setOnClickListener((View v) -> {
            onCancelClicked(v);
        });
        // This must run after the score is read from the intent and before the branches below,
        // which test scoreLevel. A missing "breath score" extra leaves the score at -1.
        determineScoreLevel();

        // The subtitle is one decimal place of score/10 plus a trailing space, so 72 becomes "7.2
        // " before the band label is appended. String.format uses the default locale, so the
        // decimal separator follows it.
        String subtitle = String.format("%.1f ", score / 10);
        if (scoreLevel == ScoreLevel.LowScore) {
            nextButton.setText("OK");
            subtitle += getResources().getString(R.string.indicator_text_low);
            subtitleText.setText(subtitle);
            bodyText.setText(R.string.log_breath_6wp_low_score_txt);
            int resultLow = getResources().getColor(R.color.resultLow);
            headerLayout.setBackgroundColor(resultLow);
            // Wrapping the drawable lets the top graph take the same band colour as the header.
            androidx.core.graphics.drawable.DrawableCompat.setTint(androidx.core.graphics.drawable.DrawableCompat.wrap(topGraph.getDrawable()), resultLow);
            // The low band has no second step, so the icon stays hidden and OK goes straight to
            // the outro.
            iconImage.setVisibility(View.GONE);
            nextButton.setOnClickListener((View v) -> {
                onLowScoreNextClicked(v);
            });
        }
        else if (scoreLevel == ScoreLevel.MediumScore) {
            nextButton.setText("NEXT");
            subtitle += getResources().getString(R.string.indicator_text_medium);
            subtitleText.setText(subtitle);
            bodyText.setText(R.string.log_breath_6wp_med_score_txt_1);
            int resultMed = getResources().getColor(R.color.resultMed);
            headerLayout.setBackgroundColor(resultMed);
            androidx.core.graphics.drawable.DrawableCompat.setTint(androidx.core.graphics.drawable.DrawableCompat.wrap(topGraph.getDrawable()), resultMed);
            // The first tap only moves on to the second text; the outro comes on the next tap.
            nextButton.setOnClickListener((View v) -> {
                showMediumScoreNext(v);
            });
        }
        else if (scoreLevel == ScoreLevel.HighScore) {
            nextButton.setText("NEXT");
            subtitle += getResources().getString(R.string.indicator_text_high);
            subtitleText.setText(subtitle);
            bodyText.setText(R.string.log_breath_6wp_high_score_txt_1);
            int resultHigh = getResources().getColor(R.color.resultHigh);
            headerLayout.setBackgroundColor(resultHigh);
            androidx.core.graphics.drawable.DrawableCompat.setTint(androidx.core.graphics.drawable.DrawableCompat.wrap(topGraph.getDrawable()), resultHigh);
            nextButton.setOnClickListener((View v) -> {
                showHighScoreNext(v);
            });
        }

    }


}
