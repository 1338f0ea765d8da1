/*
 * Compares a FODMAP challenge result with a reference food for the same FODMAP type, both passed
 * in as fragment arguments. onCreate reads the type id and the result, and onCreateView binds the
 * views. onViewCreated then looks up the reference food, computes its total and adjusted FODMAP
 * amounts, animates two rings with them and fills the explanatory texts. onViewCreated uses the
 * views bound in onCreateView, so that order is required.
 */
package app.breath;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirovo.pressdemo.CustomView.PointRingView;
import com.prirovo.pressdemo.DataTypes.Food;
import com.prirovo.pressdemo.R;

import app.database.FoodSearchAdapter;

import app.charts.FodmapCalculator;
import app.charts.FodmapUiUtilsKt;

import kotlin.math.MathKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RdaComparisonFragment extends BaseFragment {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        /**
         * Both keys written here must match those onCreate reads; missing arguments leave the id
         * at 0 and the result at 0.
         */
        public final RdaComparisonFragment newInstance(int fodmapId, float fodmapResult) {
            RdaComparisonFragment fragment = new RdaComparisonFragment();
            Bundle args = new Bundle();
            args.putInt("ARG_FODMAP_ID", fodmapId);
            args.putFloat("ARG_FODMAP_RESULT", fodmapResult);
            fragment.setArguments(args);
            return fragment;
        }

        private Companion() { }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private int fodmapId;
    private float fodmapResult;
    private TextView comparisonTitleTextView;
    private TextView comparisonBodyTextView;
    private TextView comparisonSecondBodyTextView;
    private TextView comparisonSubTextView;
    private ConstraintLayout rdaRingView;
    private PointRingView progressFirstRDARing;
    private PointRingView progressSecondRDARing;

    private void resetRings() {
    }

    private void showFoodBreakdown(Food food) {
        // The resource takes the serving with a g suffix and the food label as its two format
        // arguments, and is then parsed as HTML.
        Spanned foodBreakdown = Html.fromHtml(
                getContext().getResources().getString(
                        R.string.rda_example_food_breakdown,
                        String.format(food.serving + "g"),
                        food.label
                ), Html.FROM_HTML_MODE_LEGACY
        );
        comparisonSubTextView.setText(foodBreakdown);
    }

    private void updateComparisonTexts() {
        // The result picks one of three sentences: above 40 is high, above 30 up to 40 is
        // moderate, and 30 or less is low. For example, 35 gives moderate and exactly 30 gives
        // low.
        int resDesc;
        if (fodmapResult > 40f) {
            resDesc = R.string.rda_challenge_result_description_high;
        } else if (fodmapResult > 30f) {
            resDesc = R.string.rda_challenge_result_description_moderate;
        } else {
            resDesc = R.string.rda_challenge_result_description_low;
        }
        // Both body texts insert the display name of the same FODMAP type into their resource
        // strings.
        Spanned body1 = Html.fromHtml(getContext().getResources().getString(R.string.rda_challenge_result_adjusted, FodmapUiUtilsKt.typeName(fodmapId)), Html.FROM_HTML_MODE_LEGACY);
        comparisonBodyTextView.setText(body1);
        Spanned body2 = Html.fromHtml(getContext().getResources().getString(resDesc, FodmapUiUtilsKt.typeName(fodmapId)), Html.FROM_HTML_MODE_LEGACY);
        comparisonSecondBodyTextView.setText(body2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            fodmapId = args.getInt("ARG_FODMAP_ID");
            fodmapResult = args.getFloat("ARG_FODMAP_RESULT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_p_f_rda_comparison, container, false);
        comparisonTitleTextView = v.findViewById(R.id.comparison_title);
        comparisonBodyTextView = v.findViewById(R.id.comparison_body1);
        comparisonSecondBodyTextView = v.findViewById(R.id.comparison_body2);
        comparisonSubTextView = v.findViewById(R.id.comparison_subtext);
        rdaRingView = v.findViewById(R.id.rda_ring_view);
        progressFirstRDARing = v.findViewById(R.id.ring_comparison_first_progress_bar);
        progressSecondRDARing = v.findViewById(R.id.ring_comparison_second_progress_bar);
        resetRings();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Starts at 0, so a type id outside the four handled below looks up food id 0.
        int referenceFoodId = 0;
        FoodSearchAdapter adapter = new FoodSearchAdapter(false);
        // Reference food for the FODMAP type
        if (fodmapId == -9) referenceFoodId = 698;
        else if (fodmapId == -8) referenceFoodId = 233;
        else if (fodmapId == -7) referenceFoodId = 667;
        else if (fodmapId == -10) referenceFoodId = 189;
        Food food = adapter.getFoodById(referenceFoodId);

        FodmapCalculator calculator = new FodmapCalculator();
        // Fails with an exception if the lookup finds no food, before the calculator would use it.
        Intrinsics.checkNotNull(food);
        FodmapCalculator.MealResult mealResult = calculator.fromFood(food, adapter);

        // Ring values are rounded to whole numbers, so 12.6 becomes 13; the first ring shows the
        // total and the second the adjusted amount.
        progressFirstRDARing.animateMealArc(MathKt.roundToInt(mealResult.getFodmapTotal()));
        progressSecondRDARing.animateMealArc(MathKt.roundToInt(mealResult.getFodmapAdjusted()));

        updateComparisonTexts();
        showFoodBreakdown(food);
        // The superclass call comes last, after every view has been filled.
        super.onViewCreated(view, savedInstanceState);
    }
}
