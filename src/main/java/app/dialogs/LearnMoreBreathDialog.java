/*
 * Explains a breath test result by sorting it into one of eight ScoreCategory values and filling
 * the dialog's text views with the strings for that category. The category depends on three
 * things: the score, whether any meal is logged for the test time, and whether the test was taken
 * before 10:00. onCreateView restores the saved values, looks up the text views into fields, and
 * runs updateCategory and then bindCategoryViews. That order matters because binding reads both
 * the fields and the chosen category. The saved values survive recreation through
 * onSaveInstanceState.
 */
package app.dialogs;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.R;
import app.database.MealExpandableAdapter;

import java.util.Calendar;

import kotlin.text.StringsKt;

public final class LearnMoreBreathDialog extends DialogFragment {

    public static final Companion companion = new Companion();
    /**
     * The test time in epoch milliseconds. It is used both to look up meals and to find the hour
     * of the test.
     */
    private long timeMillis;
    /**
     * Compared only after dividing by 10 against the 3.4 and 6.7 thresholds.
     */
    private float score;
    private int mealRank;

    /**
     * Starts as HighScoreNoMeal and is always replaced by updateCategory before binding.
     */
    private ScoreCategory category;

    /**
     * Only the medium and high no-meal results have a separate morning variant. Low scores are
     * split only by meal.
     */
    public enum ScoreCategory {
        HighScoreNoMealMorning,
        HighScoreNoMeal,
        HighScoreWithMeal,
        MediumScoreNoMealMorning,
        MediumScoreNoMeal,
        MediumScoreWithMeal,
        LowScoreNoMeal,
        LowScoreWithMeal
    }

    /** Used by the framework when it restores the dialog; the values come back from the saved state. */
    public LearnMoreBreathDialog() {
        // With no saved state, timeMillis and score stay 0, so the score falls in the low band.
        this(0, 0, 0);
    }

    public LearnMoreBreathDialog(long timeMillis, float score, int mealRank) {
        this.timeMillis = timeMillis;
        this.score = score;
        this.mealRank = mealRank;
        this.category = ScoreCategory.HighScoreNoMeal;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView, or restored values fall back
        // to 0.
        outState.putLong("time", timeMillis);
        outState.putFloat("score", score);
        outState.putInt("meal rank", mealRank);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The restore runs before updateCategory, so a recreated dialog picks the same category as
        // before.
        if (savedInstanceState != null) {
            timeMillis = savedInstanceState.getLong("time");
            score = savedInstanceState.getFloat("score");
            mealRank = savedInstanceState.getInt("meal rank");
        }
        // The no-title feature has to be requested before the layout is inflated. The transparent
        // background lets the layout draw its own shape.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View view = inflater.inflate(R.layout.dialog_learn_more_breath, container, false);

        ImageView btn_close = view.findViewById(R.id.iv_close);
        // These are kept as fields because bindCategoryViews reads them later. Each may be null if
        // the layout lacks that id, which is why binding checks every one.
        whatDoesThisMeanTitleView = view.findViewById(R.id.tv_what_does_this_mean_title);
        whatThisMeanView = view.findViewById(R.id.tv_what_this_mean);
        whatIDoView = view.findViewById(R.id.tv_what_i_do);

        whatIDoTitleView = view.findViewById(R.id.tv_what_i_do_title);
        whatIDoTopView = view.findViewById(R.id.tv_what_i_do_top);
        whatIDoMidView = view.findViewById(R.id.tv_what_i_do_mid);
        whatIDoBottomView = view.findViewById(R.id.tv_what_i_do_bottom);


        TextView btn_ExplanationDialog = view.findViewById(R.id.tv_what_is_h2_ch4);
        // Wire up dynamic content
        updateCategory();
        // Must follow updateCategory, since it switches on the category that method sets.
        bindCategoryViews();


        btn_ExplanationDialog.setOnClickListener(v -> {
            ExplanationDialog newFragment = new ExplanationDialog();
            // The cast assumes the hosting activity is an AppCompatActivity.
            AppUtils.showDialog((AppCompatActivity) getActivity(), newFragment);

        });

        btn_close.setOnClickListener(v -> {
                dismiss();
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart, when the dialog window exists, to make the dialog span the full width
        // while its height follows the content.
        Window window = this.getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Worked example: a score of 50 gives 50 / 10 = 5.0. That is not below 3.4 but is below 6.7,
     * so it is medium. With no meal and a test at 08:30 (hour 8, below 10), the result is
     * MediumScoreNoMealMorning. A score of exactly 34 gives 3.4, which is not below 3.4, so it
     * counts as medium.
     */
    private void updateCategory() {
        // A meal counts as present when the adapter built for this test time has at least one
        // group.
        boolean hasMeal = new MealExpandableAdapter(getContext(), timeMillis).getGroupCount() > 0;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        // The hour comes from the device's default time zone. Hours 0 through 9 count as morning.
        boolean isMorning = cal.get(Calendar.HOUR_OF_DAY) < 10;

        if (score / 10 < (float) 3.4) {
            category = hasMeal ? ScoreCategory.LowScoreWithMeal :
                    ScoreCategory.LowScoreNoMeal;
        } else if (score / 10 < (float) 6.7)
            category = hasMeal ? ScoreCategory.MediumScoreWithMeal
                    : isMorning ? ScoreCategory.MediumScoreNoMealMorning : ScoreCategory.MediumScoreNoMeal;
        else
            category = hasMeal ? ScoreCategory.HighScoreWithMeal
                    : isMorning ? ScoreCategory.HighScoreNoMealMorning : ScoreCategory.HighScoreNoMeal;
    }

    private TextView whatThisMeanView;
    private TextView whatIDoTitleView;
    private TextView whatIDoView;
    private TextView whatIDoTopView;
    private TextView whatIDoMidView;
    private TextView whatIDoBottomView;
    private TextView whatDoesThisMeanTitleView;


    /**
     * The arrow-form switch never falls through, so exactly one case runs. Each view is
     * null-checked before use.
     */
    private void bindCategoryViews() {
        switch (category) {

            // The morning cases set text only and leave visibility as the layout defines it.
            case HighScoreNoMealMorning, MediumScoreNoMealMorning -> {
                if (whatThisMeanView != null) {
                    whatThisMeanView.setText(
                            (category == ScoreCategory.HighScoreNoMealMorning) ? R.string.high_score_no_meal_morning_what_this_mean : R.string.medium_score_no_meal_morning_what_this_mean
                    );
                }
                if (whatIDoView != null) {
                    whatIDoView.setText(getResources().getString((category == ScoreCategory.HighScoreNoMealMorning) ? R.string.high_score_no_meal_morning_what_i_do : R.string.medium_score_no_meal_morning_what_i_do));
                }
            }

        // Text and visibility are set for both views, so the same views show whatever the layout
        // had hidden.
        case HighScoreNoMeal, MediumScoreNoMeal -> {
            if (whatThisMeanView != null) {
                whatThisMeanView.setText(
                        (category == ScoreCategory.HighScoreNoMeal) ? R.string.high_score_no_meal_what_this_mean : R.string.medium_score_no_meal_what_this_mean
                );
            }
            if (whatIDoView != null) {
                whatIDoView.setText(getResources().getString((category == ScoreCategory.HighScoreNoMeal) ? R.string.high_score_no_meal_what_i_do : R.string.medium_score_no_meal_what_i_do));
                whatIDoView.setVisibility(View.VISIBLE);
            }
            if (whatThisMeanView != null) {
                whatThisMeanView.setVisibility(View.VISIBLE);
            }
        }
        case HighScoreWithMeal -> {
            if (whatThisMeanView != null) {
                whatThisMeanView.setText( R.string.high_score_with_meal_what_this_mean);
            }
            if (whatIDoView != null) {
                whatIDoView.setText(R.string.high_score_with_meal_what_i_do
                );
                whatIDoView.setVisibility(View.VISIBLE);
            }
            if (whatThisMeanView != null) {
                whatThisMeanView.setVisibility(View.VISIBLE);
            }
        }
        case MediumScoreWithMeal -> {
            if (whatThisMeanView != null) {
                whatThisMeanView.setText (R.string.medium_score_with_meal_what_this_mean);
            }

            if (whatIDoView != null) {
                whatIDoView.setText(R.string.medium_score_with_meal_what_i_do);
                whatIDoView.setVisibility(View.VISIBLE);
            }
            if (whatThisMeanView != null) {
                whatThisMeanView.setVisibility(View.VISIBLE);
            }
        }
            // Only whatIDoView stays visible. It receives the "what this mean" string, while the
            // other text views and the "what does this mean" title are hidden.
            case LowScoreNoMeal -> {
                if (whatIDoView != null) {
                    whatIDoView.setVisibility(View.VISIBLE);
                }
                if (whatThisMeanView != null) {
                    whatThisMeanView.setVisibility(View.GONE);
                }
                if (whatIDoTopView != null) {
                    whatIDoTopView.setVisibility(View.GONE);
                }
                if (whatIDoMidView != null) {
                    whatIDoMidView.setVisibility(View.GONE);
                }
                if (whatIDoBottomView != null) {
                    whatIDoBottomView.setVisibility(View.GONE);
                }
                if (whatDoesThisMeanTitleView != null) {
                    whatDoesThisMeanTitleView.setVisibility(View.GONE);
                }

                if (whatIDoView != null) {
                    whatIDoView.setText(getResources().getString(R.string.low_score_no_meal_what_this_mean));
                }

        }
        // The explanation is split into three views: a top line, a bulleted middle block built
        // below, and a closing line in whatIDoView. whatIDoBottomView is hidden.
        case LowScoreWithMeal ->{
            if (whatThisMeanView != null) {
                whatThisMeanView.setVisibility(View.GONE);
            }
            if (whatIDoTopView != null) {
                whatIDoTopView.setVisibility(View.VISIBLE);
            }
            if (whatIDoMidView != null) {
                whatIDoMidView.setVisibility(View.VISIBLE);
            }
            if (whatDoesThisMeanTitleView != null) {
                whatDoesThisMeanTitleView.setVisibility(View.GONE);
            }
            if (whatIDoBottomView != null) {
                whatIDoBottomView.setVisibility(View.GONE);
            }

            if (whatIDoTopView != null) {
                whatIDoTopView.setText(                    R.string.low_score_with_meal_what_this_mean_top
                );
            }

            String point1 = getResources().getString(R.string.low_score_with_meal_what_this_mean_mid_1);
            String point2 = getResources().getString(R.string.low_score_with_meal_what_this_mean_mid_2);
            String point3 = getResources().getString(R.string.low_score_with_meal_what_this_mean_mid_3);

            // trimIndent drops the leading and trailing blank lines and the shared indent, leaving
            // the three points joined by single newlines. For points "A", "B" and "C" the result
            // is "A\nB\nC", so point1 starts at index 0.
            String combined = StringsKt.trimIndent(
                    "\n                " + point1 + "\n                " +
                            point2 + "\n                " +
                            point3 + "\n                ");
            SpannableString bulletSpan = new SpannableString(combined);

            int bulletPadding = 20;


            // point1
            bulletSpan.setSpan(new BulletSpan(bulletPadding),
                    0,
                    point1.length() ,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // point2
            int point2Index = StringsKt.indexOf(combined, point2, 0, false);
            // indexOf returns the first match. The point2 bullet lands on the first place its text
            // appears in the combined string.
            bulletSpan.setSpan(new BulletSpan(bulletPadding),
                    point2Index,
                    point2Index + point2.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // point3
            int point3Index = StringsKt.indexOf(combined, point3, 0, false);
            // The third bullet is placed the same way, spanning point3's length from its first
            // match.
            bulletSpan.setSpan(new BulletSpan(bulletPadding),
                    point3Index,
                    point3Index + point3.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (whatIDoMidView != null) {
                whatIDoMidView.setText(bulletSpan);
            }
            if (whatIDoView != null) {
                whatIDoView.setText(
                R.string.low_score_with_meal_what_this_mean_bottom
                );
                // Left gravity aligns the closing line with the bulleted block above it.
                whatIDoView.setGravity(Gravity.LEFT);
            }

        }
        }
    }


    public static final class Companion {

        private Companion() {
        }
    }
}
