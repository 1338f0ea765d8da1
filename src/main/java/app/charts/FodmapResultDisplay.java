/*
 * Turns a food's or combo's FODMAP results into a card summary held in public fields: plain and
 * HTML text, a color and icon resource, a highlight flag and the user's problem-food flag. Each
 * constructor looks up the problem-food record and computes the content result with
 * FodmapCalculator when none is given, then calls buildResultText. That method picks a FODMAP
 * level from the meal total and lets a problem-food record decide the rest. Without such a record,
 * it derives a fermentation level from the per-type percentages and the user's carryover
 * percentages.
 */
package app.charts;

import com.prirovo.pressdemo.DataTypes.Combo;
import com.prirovo.pressdemo.DataTypes.ContentResult;
import com.prirovo.pressdemo.DataTypes.Food;
import com.prirovo.pressdemo.DataTypes.MealContent;
import com.prirovo.pressdemo.DataTypes.ProblemFood;
import com.prirovo.pressdemo.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import app.database.FoodSearchAdapter;

/**
 * Human-readable FODMAP summary for a result card.
 */
public class FodmapResultDisplay {
    /**
     * These defaults stay whenever buildResultText does not overwrite them, for example iconRes
     * for the unknown-response outcomes.
     */
    public int colorRes = R.color.mealPrimary; //mealPrimary for low FODMAP
    public boolean highlighted = false;

    public String summary = "";
    public String summaryHtml = "";
    public int iconRes = R.drawable.ic_find_your_foods_blue;
    /**
     * Stays -1 when the food or combo has no problem-food record; otherwise it copies that
     * record's is_problem value.
     */
    public int problemFlag = -1;

    /**
     * Above 0.8, the result is 4 when carryover exceeds 40 and 3 when carryover is negative.
     * Between 0.8*2/3 (about 0.533) and 0.8, the same cases give 2 and 1. Every other case is 0,
     * so 0.9 with carryover 20 counts as low.
     */
    private int fermentationLevel(float colonPercentage, float carryover_percent) {
        //0 = low, 1/3 = unknown response, 2 = medium, 4 = high fermentation
        if (colonPercentage > 0.8f) {
            if (carryover_percent > 40)
                return 4; //high
            if (carryover_percent < 0)
                return 3; //unknowm
        }
        else if (colonPercentage > 0.8f*2/3) {
            if (carryover_percent > 40)
                return 2; //medium
            if (carryover_percent < 0)
                return 1; //unknowm
        }

        return 0;
    }

    /**
     * Returns 1 when carryover is negative or above 40 and 0 within 0..40, so multiplying a
     * percentage by it drops types whose carryover lies in 0..40 from the combined score.
     */
    private int rangeFlag(float carryover_percent) {
        if (carryover_percent < 0 || carryover_percent > 40)
            return 1;

        return 0;
    }

    private void buildResultText(ContentResult foodResultData, LinkedHashMap<Integer, Float> carryover_percentages,
                                 ProblemFood problemFood, FodmapCalculator.MealResult result) {

        // Level 0 is a rounded meal total of 5 or less, 1 is 6 to 20 and 2 is above 20, as graded
        // by scoreLevel.
        int totalLevel = scoreLevel(result, 0);
        if (totalLevel == 2) {//high
            summary = "This food contains high FODMAP ";
            summaryHtml = "This food contains <b>high FODMAP</b> ";
        }
        else if (totalLevel ==  1) {//some
            summary = "This food contains some FODMAP ";
            summaryHtml = "This food contains <b>some FODMAP</b> ";
        }
        else {
            summary = "This food is low FODMAP  ";
            summaryHtml = "This food is <b>low FODMAP</b> ";
        }

        // is_problem 1 ends the method with the red color and problem icon. The joining word is
        // "but" only when the level is low.
        if (problemFood != null && problemFood.is_problem == 1) {
            highlighted = true;
            colorRes = R.color.resultHigh;
            if (totalLevel == 0)
                summary += "but ";
            else
                summary += "and ";

            summary += "is a problem food for you";

            if (totalLevel == 0)
                summaryHtml += "but ";
            else
                summaryHtml += "and ";

            summaryHtml += "is a <b>problem food</b> for you";

            iconRes = R.drawable.ic_food_problem;
            return;
        }
        // is_problem 0 ends the method with the meal color and fine icon. The joining word is
        // "but" only when the level is high.
        if (problemFood != null && problemFood.is_problem == 0) {
            highlighted = true;
            colorRes = R.color.mealPrimary;
            if (totalLevel == 2)
                summary += "but ";
            else
                summary += "and ";

            summary += "is generally fine for you";

            if (totalLevel == 2)
                summaryHtml += "but ";
            else
                summaryHtml += "and ";

            summaryHtml += "is generally <b>fine for you</b>";

            iconRes = R.drawable.ic_food_fine;
            return;

        }

        // A low total without a problem-food record keeps just the opening sentence and skips the
        // fermentation analysis.
        if (totalLevel == 0) {
            highlighted = true;
            colorRes = R.color.mealPrimary;
            iconRes = R.drawable.ic_dialog_meal;
            return;
        }

        // carryover keys: -10 fructose, -9 lactose, -8 sorbitol, -7 inulin
        float overallRiskPercentage = FodmapCalculator.combinedScore(Arrays.asList(new Float[]{

                rangeFlag(carryover_percentages.containsKey(-7)? carryover_percentages.get(-7) : -1f) * foodResultData.inulin_percentage,
                rangeFlag(carryover_percentages.containsKey(-10)? carryover_percentages.get(-10) : -1f) * foodResultData.fructose_percentage,
                rangeFlag(carryover_percentages.containsKey(-9)? carryover_percentages.get(-9) : -1f) * foodResultData.lactose_percentage,
                rangeFlag(carryover_percentages.containsKey(-8)? carryover_percentages.get(-8) : -1f) * foodResultData.sorbitol_percentage,
                foodResultData.mannitol_percentage,
                foodResultData.gos_percentage,
                foodResultData.fos_percentage
        }));

        // overallRiskPercentage, computed just above, counts fructose, lactose, sorbitol and
        // inulin only when rangeFlag gives 1 for their carryover, while mannitol, GOS and FOS
        // always count.
        int fermentation;

        // The fermentation level is the highest fermentationLevel over all seven types. A type
        // with no carryover entry is passed -1 and so can reach only 3 or 1.
        if (carryover_percentages.containsKey(-10))
            fermentation = Math.max(0, fermentationLevel(foodResultData.fructose_percentage, carryover_percentages.get(-10)));
        else
            fermentation = Math.max(0, fermentationLevel(foodResultData.fructose_percentage, -1f));

        if (carryover_percentages.containsKey(-9))
            fermentation = Math.max(fermentation, fermentationLevel(foodResultData.lactose_percentage, carryover_percentages.get(-9)));
        else
            fermentation = Math.max(fermentation, fermentationLevel(foodResultData.lactose_percentage, -1f));

        if (carryover_percentages.containsKey(-8))
            fermentation = Math.max(fermentation, fermentationLevel(foodResultData.sorbitol_percentage, carryover_percentages.get(-8)));
        else
            fermentation = Math.max(fermentation, fermentationLevel(foodResultData.sorbitol_percentage, -1f));

        if (carryover_percentages.containsKey(-7))
            fermentation = Math.max(fermentation, fermentationLevel(foodResultData.inulin_percentage, carryover_percentages.get(-7)));
        else
            fermentation = Math.max(fermentation, fermentationLevel(foodResultData.inulin_percentage, -1f));


        // FOS, GOS and mannitol are always passed -1, so they can raise the level only to 3 or 1.
        fermentation = Math.max(fermentation, fermentationLevel(foodResultData.fos_percentage, -1f));
        fermentation = Math.max(fermentation, fermentationLevel(foodResultData.gos_percentage, -1f));
        fermentation = Math.max(fermentation, fermentationLevel(foodResultData.mannitol_percentage, -1f));

        // The combined score caps the level: above 0.8 it stays, above about 0.533 it is capped at
        // 2, and lower scores force 0. For example, a fructose percentage of 0.85 with carryover
        // 60 gives 4, which reads as high fermentation at a combined score of 0.9 and as medium at
        // 0.7.
        if (overallRiskPercentage > 0.8f) {
            //high fodmap
        } else if (overallRiskPercentage > 0.8f*2/3f) {
            //medium fodmap
            fermentation = Math.min(2, fermentation);
        } else {
            fermentation = 0;
        }

        if (fermentation == 4) {
            highlighted = true;
            colorRes = R.color.resultHigh;
            iconRes = R.drawable.ic_discovery_small;
            summary += "and gives you high fermentation.";
            summaryHtml += "and gives you <b>high fermentation</b>.";
        }
        else if (fermentation == 3) {
            // The unknown-response outcomes leave iconRes at its default and do not highlight the
            // card.
            highlighted = false;
            colorRes = R.color.resultHigh;
            summary += "but your personal response is unknown.";
            summaryHtml += "but your personal response is unknown.";
        }
        else if (fermentation == 2) {
            highlighted = true;
            colorRes  = R.color.resultMed;
            iconRes = R.drawable.ic_discovery_small;
            summary += "and gives you medium fermentation.";
            summaryHtml += "and gives you <b>medium fermentation</b>.";
        }
        else if (fermentation == 1) {
            highlighted = false;
            colorRes = R.color.resultMed;
            summary += "but your personal response is unknown.";
            summaryHtml += "but your personal response is unknown.";
        }
        else {//0 means low
            highlighted = true;
            colorRes = R.color.mealPrimary;
            iconRes = R.drawable.ic_discovery_small;
            summary += "but gives you low fermentation.";
            summaryHtml += "but gives you <b>low fermentation</b>.";
        }
    }

    /**
     * Picks the percentage for a type id: 1 fructose, 2 lactose, 3 sorbitol, 4 inulin, 6 mannitol,
     * 7 FOS, 8 GOS, and total_percentage for any other id. Above 0.8 it grades 2, above 0.8*2/3
     * (about 0.533) 1, else 0.
     */
    public static int percentageLevel(ContentResult foodResultData, int fodmapId) {
        float percentageCheck = foodResultData.total_percentage;
        switch (fodmapId) {
            case 1:
                percentageCheck = foodResultData.fructose_percentage;
                break;
            case 2:
                percentageCheck = foodResultData.lactose_percentage;
                break;
            case 3:
                percentageCheck = foodResultData.sorbitol_percentage;
                break;
            case 4:
                percentageCheck = foodResultData.inulin_percentage;
                break;
            case 6:
                percentageCheck = foodResultData.mannitol_percentage;
                break;
            case 7:
                percentageCheck = foodResultData.fos_percentage;
                break;
            case 8:
                percentageCheck = foodResultData.gos_percentage;
                break;
        }

        if (percentageCheck > 0.8f)
            return 2; //high

        if (percentageCheck > 0.8f*2/3)
            return 1; //medium

        return 0;
    }

    /**
     * Grades a rounded weight: the meal total for id 0 or any unlisted id, otherwise
     * FodmapCalculator.weightByType for that type. Above 20 is 2 and above 5 is 1, so Math.round
     * sends 20.4 to 20 (level 1) and 20.5 to 21 (level 2).
     */
    public static int scoreLevel(FodmapCalculator.MealResult result, int fodmapId) {
        FodmapCalculator calculator = new FodmapCalculator();
        int valueCheck = Math.round(result.getFodmapTotal());
        switch (fodmapId) {
            case 1:
                valueCheck = Math.round(calculator.weightByType(result, 1));
                break;
            case 2:
                valueCheck = Math.round(calculator.weightByType(result, 2));
                break;
            case 3:
                valueCheck = Math.round(calculator.weightByType(result, 3));
                break;
            case 4:
                valueCheck = Math.round(calculator.weightByType(result, 4));
                break;
            case 6:
                valueCheck = Math.round(calculator.weightByType(result, 6));
                break;
            case 7:
                valueCheck = Math.round(calculator.weightByType(result, 7));
                break;
            case 8:
                valueCheck = Math.round(calculator.weightByType(result, 8));
                break;
        }

        if (valueCheck > 20) //high
            return 2;

        if (valueCheck > 5) //medium
            return 1;

        return 0;
    }

    /**
     * Builds the text summary of a content result for a food.
     */
    public FodmapResultDisplay(Food food, ContentResult contentResult, LinkedHashMap<Integer, Float> carryover_percentages,
                               FoodSearchAdapter foodSearchAdapter, FodmapCalculator.MealResult result) {
        // The food id is narrowed to int for the problem-food lookup.
        ProblemFood problemFood = foodSearchAdapter.getProblemFoodByFood((int)food.fid);
        if (problemFood != null)
            problemFlag = problemFood.is_problem;

        // Without a precomputed result, the food's content is calculated for its own serving.
        if (contentResult == null) {
            ContentResult foodResultData = new FodmapCalculator().contentResultFor(food, food.serving);
            buildResultText(foodResultData, carryover_percentages, problemFood, result);
        }
        else
            buildResultText(contentResult, carryover_percentages, problemFood, result);
    }

    public FodmapResultDisplay(Combo combo, ContentResult contentResult, LinkedHashMap<Integer, Float> carryover_percentages,
                               FoodSearchAdapter foodSearchAdapter, FodmapCalculator.MealResult result) {
        ProblemFood problemFood = foodSearchAdapter.getProblemFoodByCombo(combo.combo_created_on);
        if (problemFood != null)
            problemFlag = problemFood.is_problem;

        // Without a precomputed result, the combo is flattened with ComboMealContents at the
        // combo's own serving ratio, and its foods are aggregated into one content result.
        if (contentResult == null) {
            List<MealContent> contents = new ComboMealContents(combo, foodSearchAdapter).getAllMeals();

            ContentResult foodResultData =  new FodmapCalculator().aggregate(contents, foodSearchAdapter);
            buildResultText(foodResultData, carryover_percentages, problemFood, result);
        }
        else
            buildResultText(contentResult, carryover_percentages, problemFood, result);
    }
}
