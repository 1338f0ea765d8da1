/*
 * Turns logged meal contents and single foods into FODMAP amounts, threshold-relative scores and
 * weighted totals for charts. Food rows come from FoodSearchAdapter. Each item is converted to
 * grams by toGrams when isConvertible allows it, and its per-100 g values are scaled into a
 * MealResult. limitScore turns each amount into a score relative to that type's low threshold, and
 * ScoreMath.combine merges the seven scores. Weighted totals multiply amounts by per-type scale
 * factors and scoreScale; the penalized variants also scale inulin, fructose, sorbitol and lactose
 * by a factor read from the adapter's challenge results. Type codes 1, 2, 3, 4, 6, 7 and 8 stand
 * for fructose, lactose, sorbitol, inulin, mannitol, FOS and GOS throughout, and totalFor,
 * averageFor and scoreFor treat 0 as all types together.
 */
package app.charts;

import com.prirovo.pressdemo.DataTypes.ContentResult;
import com.prirovo.pressdemo.DataTypes.Food;
import com.prirovo.pressdemo.DataTypes.Meal;
import com.prirovo.pressdemo.DataTypes.MealContent;
import com.prirovo.pressdemo.DataTypes.MealLog;

import app.database.FoodSearchAdapter;
import app.database.MealDao;

import kotlin.collections.CollectionsKt;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Instances hold no state besides the constant scoreScale. The static scoreMath is shared by every
 * instance and by combinedScore.
 */
public final class FodmapCalculator {
    /**
     * Single shared combiner used by every scoring path here and by the static combinedScore.
     */
    public static final ScoreMath scoreMath = new ScoreMath(null);
    /**
     * Constant multiplier applied to every weighted, penalized and breakdown value before it is
     * returned, so all of those outputs share one scale.
     */
    private final float scoreScale = 7.4074073F;
    /**
     * Mutable accumulator for one food item or a whole meal. It holds raw FODMAP and macro amounts
     * in grams, their weighted totals and daily-value fractions, plus the per-type score fields
     * inherited from ContentResult. Amounts start at zero, and the builders below add to them.
     */
    public static final class MealResult extends ContentResult {
        private long mealId;
        /**
         * Label strings default to empty and their setters reject null, which is why loadMeal maps
         * a null sub label to an empty string.
         */
        private String label = "";
        private String subLabel = "";
        private float grams;
        private float carbs;
        private float protein;
        private float fat;
        private float energy;
        private float inulin;
        private float lactose;
        private float sorbitol;
        private float fructose;
        private float mannitol;
        private float gos;
        private float fos;
        /**
         * Weighted sum of all seven amounts times scoreScale, as produced by weightedTotal.
         */
        private float fodmapTotal;
        /**
         * Same as fodmapTotal, but with the challenge-result penalty applied to four of the types,
         * as produced by penalizedTotal.
         */
        private float fodmapAdjusted;
        /**
         * Macro amounts divided by fixed daily reference values, so 1.0 means the full reference
         * amount.
         */
        private float carbsDaily;
        private float proteinDaily;
        private float fatDaily;
        private float energyDaily;
        /**
         * Set when any item's food was not found or its unit could not be converted. Such an item
         * adds nothing to the sums.
         */
        private boolean missing;
        /**
         * Number of servings in the food's natural unit; only fromFood sets it.
         */
        private float servingCount;
        private String unitLabel = "";

        public final long getMealId() {
            return mealId;
        }

        public final void setMealId(long value) {
            mealId = value;
        }

        public final String getLabel() {
            return label;
        }

        public final void setLabel(String value) {
            Intrinsics.checkNotNullParameter(value, "<set-?>");
            label = value;
        }

        public final String getSubLabel() {
            return subLabel;
        }

        public final void setSubLabel(String value) {
            Intrinsics.checkNotNullParameter(value, "<set-?>");
            subLabel = value;
        }

        public final float getGrams() {
            return grams;
        }

        public final void setGrams(float value) {
            grams = value;
        }

        public final float getCarbs() {
            return carbs;
        }

        public final void setCarbs(float value) {
            carbs = value;
        }

        public final float getProtein() {
            return protein;
        }

        public final void setProtein(float value) {
            protein = value;
        }

        public final float getFat() {
            return fat;
        }

        public final void setFat(float value) {
            fat = value;
        }

        public final float getEnergy() {
            return energy;
        }

        public final void setEnergy(float value) {
            energy = value;
        }

        public final float getInulin() {
            return inulin;
        }

        public final void setInulin(float value) {
            inulin = value;
        }

        public final float getLactose() {
            return lactose;
        }

        public final void setLactose(float value) {
            lactose = value;
        }

        public final float getSorbitol() {
            return sorbitol;
        }

        public final void setSorbitol(float value) {
            sorbitol = value;
        }

        public final float getFructose() {
            return fructose;
        }

        public final void setFructose(float value) {
            fructose = value;
        }

        public final float getMannitol() {
            return mannitol;
        }

        public final void setMannitol(float value) {
            mannitol = value;
        }

        public final float getGos() {
            return gos;
        }

        public final void setGos(float value) {
            gos = value;
        }

        public final float getFos() {
            return fos;
        }

        public final void setFos(float value) {
            fos = value;
        }

        public final float getFodmapTotal() {
            return fodmapTotal;
        }

        public final void setFodmapTotal(float value) {
            fodmapTotal = value;
        }

        public final float getFodmapAdjusted() {
            return fodmapAdjusted;
        }

        public final void setFodmapAdjusted(float value) {
            fodmapAdjusted = value;
        }

        public final void setProteinDaily(float proteinDaily) {
            this.proteinDaily = proteinDaily;
        }

        public final void setCarbsDaily(float carbsDaily) {
            this.carbsDaily = carbsDaily;
        }

        public final void setFatDaily(float fatDaily) {
            this.fatDaily = fatDaily;
        }

        public final void setEnergyDaily(float energyDaily) {
            this.energyDaily = energyDaily;
        }

        public final boolean isMissing() {
            return missing;
        }

        public final void setMissing(boolean value) {
            missing = value;
        }

        public final void setServingCount(float value) {
            servingCount = value;
        }

        public final void setUnitLabel(String value) {
            Intrinsics.checkNotNullParameter(value, "<set-?>");
            unitLabel = value;
        }
    }

    /**
     * Display copy of a MealResult's per-type scores after scaling by scoreScale, filled by
     * breakdownFor.
     */
    public static final class PercentageBreakdown {
        private float inulin;
        private float fructose;
        private float sorbitol;
        private float lactose;
        private float total;
        private float mannitol;
        private float gos;
        private float fos;

        public final float getInulin() {
            return inulin;
        }

        public final float getFructose() {
            return fructose;
        }

        public final float getSorbitol() {
            return sorbitol;
        }

        public final float getLactose() {
            return lactose;
        }

        public final void setInulin(float value) {
            inulin = value;
        }

        public final void setFructose(float value) {
            fructose = value;
        }

        public final void setSorbitol(float value) {
            sorbitol = value;
        }

        public final void setLactose(float value) {
            lactose = value;
        }

        public final float getTotal() {
            return total;
        }

        public final void setTotal(float value) {
            total = value;
        }

        public final float getMannitol() {
            return mannitol;
        }

        public final void setMannitol(float value) {
            mannitol = value;
        }

        public final float getGos() {
            return gos;
        }

        public final void setGos(float value) {
            gos = value;
        }

        public final float getFos() {
            return fos;
        }

        public final void setFos(float value) {
            fos = value;
        }
    }

    /**
     * Units 2, 3, 7 and 8 convert without food data. Unit 1 also needs the food to have a natural
     * unit, because toGrams divides by serving_natural for it. Any other unit id is rejected, and
     * callers then mark the item missing.
     */
    private final boolean isConvertible(int unitsId, boolean hasNatural) {
        return (unitsId == 2) || (unitsId == 7) || (unitsId == 8) || (unitsId == 3) || ((unitsId == 1) && hasNatural);
    }

    /**
     * Maps an amount onto a scale where reaching the threshold scores 0.8 and each further
     * threshold's worth adds 0.2. With threshold 2: 1 g gives 0.8*0.5 = 0.4, 2 g gives 0.8, 4 g
     * gives 0.8 + 0.2*2/2 = 1.0, and 12 g gives 1.8. The two branches meet at the threshold. A
     * zero threshold makes the float division give Infinity or NaN.
     */
    private final float limitScore(float grams, float threshold) {
        float limit_score = 0.8F;
        // Computed on every call, but used only when grams exceeds the threshold.
        float excess_ratio = ((grams - threshold) * 0.2f) / threshold;
        return (grams > threshold) ? (limit_score + excess_ratio) : (limit_score *= grams / threshold);
    }

    /**
     * Unit 1 counts natural units, so the amount is scaled by serving_si grams per serving_natural
     * units. For example, 2 units with serving_si 30 and serving_natural 1 give 60 g. Units 7 and
     * 8 multiply by fixed per-unit factors, and every other unit returns the amount unchanged.
     */
    private final float toGrams(MealContent item, float servingSi, float servingNatural) {
        if (item.units_id == 1) {
            return item.amount * servingSi / servingNatural;
        }

        if (item.units_id == 7) {
            return item.amount * 28.3495F;
        }

        if (item.units_id == 8) {
            return item.amount * 29.5735F;
        }

        return item.amount;
    }

    /**
     * Builds a MealResult for a single content item and fills exactly one per-type score, chosen
     * by type. The amounts go into a fresh result, so it holds only this item. Unlike aggregate,
     * it fills no macros, totals or daily values.
     */
    public final MealResult resultFor(MealContent item, FoodSearchAdapter fa, int type) {
        Intrinsics.checkNotNullParameter(item, "mealContents");
        Intrinsics.checkNotNullParameter(fa, "fa");

        MealResult meal = new MealResult();
        Food food = fa.getFoodById(item.fid);
        // An unknown food or an unconvertible unit leaves every amount at zero and only flags the
        // result as missing.
        if ((food != null) && isConvertible(item.units_id, food.hasNaturalUnit())) {

            float grams = toGrams(item, food.serving_si, food.serving_natural);
            meal.setGrams(meal.getGrams() + grams);
            meal.setInulin(meal.getInulin() + (food.inulin * grams / 100));
            meal.setLactose(meal.getLactose() + (food.lactose * grams / 100));
            meal.setSorbitol(meal.getSorbitol() + (food.sorbitol * grams / 100));
            meal.setFructose(meal.getFructose() + (food.excess_fructose * grams / 100));
            meal.setMannitol(meal.getMannitol() + (food.mannitol * grams / 100));
            meal.setGos(meal.getGos() + (food.gos * grams / 100));
            meal.setFos(meal.getFos() + (food.fos * grams / 100));
            meal.setLabel(food.label);
            meal.setSubLabel(food.sub_label);
        } else {
            meal.setMissing(true);
        }

        // Only the chosen type's percentage is computed here. Any code not listed, including 0,
        // takes the default branch, which combines the seven percentage fields as a new MealResult
        // holds them, since this call assigned none of them.
        switch (type) {
            case 4:
                meal.inulin_percentage = limitScore(meal.getInulin(), FoodSearchAdapter.getLowThreshold(4));
                break;
            case 1:
                meal.fructose_percentage = limitScore(meal.getFructose(), FoodSearchAdapter.getLowThreshold(1));
                break;
            case 3:
                meal.sorbitol_percentage = limitScore(meal.getSorbitol(), FoodSearchAdapter.getLowThreshold(3));
                break;
            case 2:
                meal.lactose_percentage = limitScore(meal.getLactose(), FoodSearchAdapter.getLowThreshold(2));
                break;
            case 6:
                meal.mannitol_percentage = limitScore(meal.getMannitol(), FoodSearchAdapter.getLowThreshold(6));
                break;
            case 8:
                meal.gos_percentage = limitScore(meal.getGos(), FoodSearchAdapter.getLowThreshold(8));
                break;
            case 7:
                meal.fos_percentage = limitScore(meal.getFos(), FoodSearchAdapter.getLowThreshold(7));
                break;
            default:
                meal.total_percentage = scoreMath.combine(CollectionsKt.listOf(
                        meal.inulin_percentage,
                        meal.fructose_percentage,
                        meal.lactose_percentage,
                        meal.sorbitol_percentage,
                        meal.mannitol_percentage,
                        meal.gos_percentage,
                        meal.fos_percentage
                ));
        }

        return meal;
    }

    /**
     * Scores a food at a given weight without building a MealResult. Each type's per-100 g value
     * is scaled to the weight and scored against its low threshold, then the seven scores are
     * combined. The computation matches totalFodmap, but this method also returns each part.
     */
    public final ContentResult contentResultFor(Food food, float grams) {
        Intrinsics.checkNotNullParameter(food, "food");

        ContentResult result = new ContentResult();
        result.inulin_percentage = limitScore(food.inulin * grams / 100, FoodSearchAdapter.getLowThreshold(4));
        result.fructose_percentage = limitScore(food.excess_fructose * grams / 100, FoodSearchAdapter.getLowThreshold(1));
        result.lactose_percentage = limitScore(food.lactose * grams / 100, FoodSearchAdapter.getLowThreshold(2));
        result.sorbitol_percentage = limitScore(food.sorbitol * grams / 100, FoodSearchAdapter.getLowThreshold(3));
        result.mannitol_percentage = limitScore(food.mannitol * grams / 100, FoodSearchAdapter.getLowThreshold(6));
        result.gos_percentage = limitScore(food.gos * grams / 100, FoodSearchAdapter.getLowThreshold(8));
        result.fos_percentage = limitScore(food.fos * grams / 100, FoodSearchAdapter.getLowThreshold(7));
        result.total_percentage = scoreMath.combine(CollectionsKt.listOf(
                result.inulin_percentage,
                result.fructose_percentage,
                result.lactose_percentage,
                result.sorbitol_percentage,
                result.mannitol_percentage,
                result.gos_percentage,
                result.fos_percentage
        ));
        return result;
    }

    /**
     * Sums each type across all meals and returns the (type code, grams) entry with the largest
     * sum. On an empty list every sum is 0.
     */
    public final Map.Entry<Integer, Float> maxContributor(List<MealResult> mealResults) {
        Intrinsics.checkNotNullParameter(mealResults, "mealResults");

        // HashMap iteration order decides which entry is seen first, and that entry wins ties
        // because the comparison below is strict.
        Map<Integer, Float> fodmapMap = new HashMap<>();
        float inulin_total = 0;
        float lactose_total = 0;
        float sorbitol_total = 0;
        float fructose_total = 0;
        float mannitol_total = 0;
        float gos_total = 0;
        float fos_total = 0;
        for (MealResult result : mealResults) {
            inulin_total += result.getInulin();
            lactose_total += result.getLactose();
            sorbitol_total += result.getSorbitol();
            fructose_total += result.getFructose();
            mannitol_total += result.getMannitol();
            gos_total += result.getGos();
            fos_total += result.getFos();
        }

        fodmapMap.put(4, inulin_total);
        fodmapMap.put(2, lactose_total);
        fodmapMap.put(3, sorbitol_total);
        fodmapMap.put(1, fructose_total);
        fodmapMap.put(6, mannitol_total);
        fodmapMap.put(8, gos_total);
        fodmapMap.put(7, fos_total);

        // Starts null, but the first of the seven entries always replaces it, so the returned
        // entry is never null.
        Map.Entry<Integer, Float> largestFodmap = null;
        for (Map.Entry<Integer, Float> fodmapItem : fodmapMap.entrySet()) {
            if (largestFodmap == null || Float.compare(fodmapItem.getValue(), largestFodmap.getValue()) > 0) {
                largestFodmap = fodmapItem;
            }

        }

        return largestFodmap;
    }

    /**
     * Sums amounts in grams across meals and returns one type's sum, or all seven added together
     * for type 0; any other code yields 0. No weighting or threshold is applied.
     */
    public final float totalFor(List<MealResult> mealResults, int type) {
        Intrinsics.checkNotNullParameter(mealResults, "mealResults");

        float inulin_total = 0;
        float lactose_total = 0;
        float sorbitol_total = 0;
        float fructose_total = 0;
        float mannitol_total = 0;
        float gos_total = 0;
        float fos_total = 0;

        for (MealResult result : mealResults) {
            inulin_total += result.getInulin();
            lactose_total += result.getLactose();
            sorbitol_total += result.getSorbitol();
            fructose_total += result.getFructose();
            mannitol_total += result.getMannitol();
            gos_total += result.getGos();
            fos_total += result.getFos();
        }

        switch (type) {
            case 4:
                return inulin_total;
            case 1:
                return fructose_total;
            case 3:
                return sorbitol_total;
            case 2:
                return lactose_total;
            case 6:
                return mannitol_total;
            case 8:
                return gos_total;
            case 7:
                return fos_total;
            case 0:
                return inulin_total + fructose_total + lactose_total + sorbitol_total + mannitol_total + gos_total + fos_total;
            default:
                return 0.0f;
        }
    }

    /**
     * Static access to the shared combiner for callers that have no instance.
     */
    public static final float combinedScore(List<Float> percentages) {
        return scoreMath.combine(percentages);
    }

    /*
    The score is the greater of:
    - Twice the average of the percentages.
    - The highest individual percentage value.
     */
    public static final class ScoreMath {
        private ScoreMath() {
        }

        /**
         * The marker argument is ignored; this constructor exists so the static field can create
         * the single instance.
         */
        public ScoreMath(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Example: scores [0.4, 0.8, 0, 0, 0, 0, 0] sum to 1.2 and average about 0.171, which
         * doubles to 0.343, so the max of 0.8 wins. Seven equal scores of 0.5 give 1.0 from the
         * doubled average. An empty list divides 0 by 0, and Collections.max then throws
         * NoSuchElementException. A null element fails while being unboxed into the float sum.
         */
        public final float combine(List<Float> percentages) {
            Intrinsics.checkNotNullParameter(percentages, "percentages");

            float sum = percentages.stream().reduce(0.0f,
                    (total, value) -> (sum(total, value)));

            // The size counts every entry, including zero scores, so many zero types pull the
            // average down and the single max usually decides.
            float avg = sum / percentages.size();

            Float max = Collections.max(percentages);
            Intrinsics.checkNotNullExpressionValue(max, "max");
            return Math.max((float) (2 * avg), max);
        }

        private static final Float sum(float a, float b) {
            return a + b;
        }

    }

    /**
     * Chart weight of one type for a meal: the amount times that type's scale factor times
     * scoreScale. TOTAL uses the penalized sum of all seven types instead. A new adapter is
     * created and challenge results are fetched on every call, though only the TOTAL branch reads
     * them.
     */
    public final float weightFor(MealResult meal, ChartStyler.FodmapType fodmap) {
        Intrinsics.checkNotNullParameter(meal, "meal");
        Intrinsics.checkNotNullParameter(fodmap, "fodmap");

        FoodSearchAdapter fa = new FoodSearchAdapter(false);
        LinkedHashMap<Integer, Float> latestMap = fa.getChallengeResults();
        Intrinsics.checkNotNullExpressionValue(latestMap, "fa.fetchLatestFodmapResult()");

        switch (fodmap) {
            case INULIN:
                return meal.getInulin() * FodmapUiUtilsKt.scaleFactor(4) * scoreScale;
            case FRUCTOSE:
                return meal.getFructose() * FodmapUiUtilsKt.scaleFactor(1) * scoreScale;
            case SORBITOL:
                return meal.getSorbitol() * FodmapUiUtilsKt.scaleFactor(3) * scoreScale;
            case LACTOSE:
                return meal.getLactose() * FodmapUiUtilsKt.scaleFactor(2) * scoreScale;
            case MANNITOL:
                return meal.getMannitol() * FodmapUiUtilsKt.scaleFactor(6) * scoreScale;
            case GOS:
                return meal.getGos() * FodmapUiUtilsKt.scaleFactor(8) * scoreScale;
            case FOS:
                return meal.getFos() * FodmapUiUtilsKt.scaleFactor(7) * scoreScale;
            case TOTAL:
                return penalizedTotal(meal, fa, latestMap) * scoreScale;
        }

        // Reached only when the enum value matches none of the cases above.
        throw new NoWhenBranchMatchedException();
    }

    /**
     * Unpenalized sum of each amount times its type's scale factor; callers multiply the result by
     * scoreScale.
     */
    private float weightedTotal(MealResult result) {
        return 0.0f +
                (result.getInulin() * FodmapUiUtilsKt.scaleFactor(4)) +
                (result.getFructose() * FodmapUiUtilsKt.scaleFactor(1)) +
                (result.getSorbitol() * FodmapUiUtilsKt.scaleFactor(3)) +
                (result.getLactose() * FodmapUiUtilsKt.scaleFactor(2)) +
                (result.getMannitol() * FodmapUiUtilsKt.scaleFactor(6)) +
                (result.getFos() * FodmapUiUtilsKt.scaleFactor(7)) +
                (result.getGos() * FodmapUiUtilsKt.scaleFactor(8));
    }

    /**
     * Like weightedTotal, but inulin, fructose, sorbitol and lactose are multiplied by
     * penaltyFactor of the challenge result stored under keys -7, -10, -8 and -9 respectively.
     * Mannitol, FOS and GOS are never penalized. The fa parameter is not read here.
     */
    private float penalizedTotal(MealResult result, FoodSearchAdapter fa,
                                 LinkedHashMap<Integer, Float> latestMap) {
        return 0.0f +
                (result.getInulin() * FodmapUiUtilsKt.scaleFactor(4) * penaltyFactor(latestMap.get(-7))) +
                (result.getFructose() * FodmapUiUtilsKt.scaleFactor(1) * penaltyFactor(latestMap.get(-10))) +
                (result.getSorbitol() * FodmapUiUtilsKt.scaleFactor(3) * penaltyFactor(latestMap.get(-8))) +
                (result.getLactose() * FodmapUiUtilsKt.scaleFactor(2) * penaltyFactor(latestMap.get(-9))) +
                (result.getMannitol() * FodmapUiUtilsKt.scaleFactor(6)) +
                (result.getFos() * FodmapUiUtilsKt.scaleFactor(7)) +
                (result.getGos() * FodmapUiUtilsKt.scaleFactor(8));
    }

    /**
     * Maps a challenge severity s to the multiplier 0.2 + 0.02*s, with s capped at 40 and a
     * missing entry treated as 40. A missing or high result therefore gives 1.0, severity 10 gives
     * 0.4 and severity 0 gives 0.2. There is no lower cap, so a negative severity gives a
     * multiplier below 0.2.
     */
    private float penaltyFactor(Float severity) {
        float severityValue = (severity != null) ? severity : 40.0f;
        severityValue = Math.min(severityValue, 40.0f);
        float penaltyRatio = (float) (0.2 + 0.02 * severityValue);
        return penaltyRatio;
    }

    /**
     * Returns -1 for custom foods (a non-zero custom_food_created_on) and for foods that are not
     * found or whose unit cannot be converted. Otherwise it returns the combined threshold score
     * of the item's weight. It uses its own adapter, built with false, rather than one passed in.
     */
    public final float contentScore(MealContent item) {
        Intrinsics.checkNotNull(item);
        float grams = -1.0f;
        if (item.custom_food_created_on != 0L) {
            return -1.0f;
        }

        FoodSearchAdapter fa = new FoodSearchAdapter(false);
        Food food = fa.getFoodById(item.fid);
        if ((food != null) && isConvertible(item.units_id, food.hasNaturalUnit())) {
            grams = toGrams(item, food.serving_si, food.serving_natural);
        } else {
            return -1.0f;
        }

        // The food and grams are known to be valid here, because every failing case has already
        // returned -1.
        float totalScore = totalFodmap(food, grams);
        return totalScore;
    }

    /**
     * Scores each type's amount at this weight against its low threshold and combines the seven
     * scores, in the same way as contentResultFor.
     */
    private float totalFodmap(Food food, float grams) {
        float inulin_grav = limitScore(food.inulin * grams / 100, FoodSearchAdapter.getLowThreshold(4));
        float fructose_grav = limitScore(food.excess_fructose * grams / 100, FoodSearchAdapter.getLowThreshold(1));
        float lactose_grav = limitScore(food.lactose * grams / 100, FoodSearchAdapter.getLowThreshold(2));
        float sorbitol_grav = limitScore(food.sorbitol * grams / 100, FoodSearchAdapter.getLowThreshold(3));
        float mannitol_grav = limitScore(food.mannitol * grams / 100, FoodSearchAdapter.getLowThreshold(6));
        float gos_grav = limitScore(food.gos * grams / 100, FoodSearchAdapter.getLowThreshold(8));
        float fos_grav = limitScore(food.fos * grams / 100, FoodSearchAdapter.getLowThreshold(7));

        return scoreMath.combine(CollectionsKt.listOf(
                inulin_grav,
                fructose_grav,
                lactose_grav,
                sorbitol_grav,
                mannitol_grav,
                gos_grav,
                fos_grav
        ));
    }

    /**
     * Same per-type weight as weightByType, but inulin, fructose, sorbitol and lactose also get
     * the penalty factor from the adapter's challenge results. Unknown codes, including 0, return
     * 0.
     */
    public final float penalizedByType(MealResult meal, FoodSearchAdapter fa, int type) {
        Intrinsics.checkNotNullParameter(meal, "meal");
        Intrinsics.checkNotNullParameter(fa, "fa");

        LinkedHashMap<Integer, Float> latestMap = fa.getChallengeResults();
        Intrinsics.checkNotNullExpressionValue(latestMap, "fa.fetchLatestFodmapResult()");

        switch (type) {
            case 4:
                return meal.getInulin() * FodmapUiUtilsKt.scaleFactor(4) * penaltyFactor(latestMap.get(-7)) * scoreScale;
            case 1:
                return meal.getFructose() * FodmapUiUtilsKt.scaleFactor(1) * penaltyFactor(latestMap.get(-10)) * scoreScale;
            case 3:
                return meal.getSorbitol() * FodmapUiUtilsKt.scaleFactor(3) * penaltyFactor(latestMap.get(-8)) * scoreScale;
            case 2:
                return meal.getLactose() * FodmapUiUtilsKt.scaleFactor(2) * penaltyFactor(latestMap.get(-9)) * scoreScale;
            case 6:
                return meal.getMannitol() * FodmapUiUtilsKt.scaleFactor(6) * scoreScale;
            case 8:
                return meal.getGos() * FodmapUiUtilsKt.scaleFactor(8) * scoreScale;
            case 7:
                return meal.getFos() * FodmapUiUtilsKt.scaleFactor(7) * scoreScale;
            default:
                return 0.0f;
        }
    }

    /**
     * Unpenalized weight for one type code: the amount times its scale factor times scoreScale.
     * Unknown codes, including 0, return 0.
     */
    public final float weightByType(MealResult meal, int type) {
        Intrinsics.checkNotNullParameter(meal, "meal");

        switch (type) {
            case 4:
                return meal.getInulin() * FodmapUiUtilsKt.scaleFactor(4) * scoreScale;
            case 1:
                return meal.getFructose() * FodmapUiUtilsKt.scaleFactor(1) * scoreScale;
            case 3:
                return meal.getSorbitol() * FodmapUiUtilsKt.scaleFactor(3) * scoreScale;
            case 2:
                return meal.getLactose() * FodmapUiUtilsKt.scaleFactor(2) * scoreScale;
            case 6:
                return meal.getMannitol() * FodmapUiUtilsKt.scaleFactor(6) * scoreScale;
            case 8:
                return meal.getGos() * FodmapUiUtilsKt.scaleFactor(8) * scoreScale;
            case 7:
                return meal.getFos() * FodmapUiUtilsKt.scaleFactor(7) * scoreScale;
            default:
                return 0.0f;
        }
    }

    /**
     * Scales each per-type score by scoreScale for display.
     */
    public final PercentageBreakdown breakdownFor(MealResult mealResults) {
        Intrinsics.checkNotNullParameter(mealResults, "mealResults");

        PercentageBreakdown breakdown = new PercentageBreakdown();
        breakdown.setInulin(mealResults.inulin_percentage * scoreScale);
        breakdown.setFructose(mealResults.fructose_percentage * scoreScale);
        breakdown.setSorbitol(mealResults.sorbitol_percentage * scoreScale);
        breakdown.setLactose(mealResults.lactose_percentage * scoreScale);
        breakdown.setTotal(mealResults.total_percentage * scoreScale);
        breakdown.setMannitol(mealResults.mannitol_percentage * scoreScale);
        breakdown.setGos(mealResults.gos_percentage * scoreScale);
        breakdown.setFos(mealResults.fos_percentage * scoreScale);
        // Replaces the scaled total set above with the meal's fodmapTotal. aggregate, fromFood and
        // scaleToServing have already multiplied that value by scoreScale.
        breakdown.setTotal(mealResults.getFodmapTotal());
        return breakdown;
    }

    /**
     * Main meal builder. It converts each content item to grams, adds its FODMAP and macro amounts
     * per 100 g, and then derives totals, scores and daily fractions from the sums. Those derived
     * steps read the summed amounts, so they must follow the loop. An empty list gives all zeros
     * with missing left false.
     */
    public final MealResult aggregate(List<? extends MealContent> mealContents, FoodSearchAdapter fa) {
        Intrinsics.checkNotNullParameter(mealContents, "mealContents");
        Intrinsics.checkNotNullParameter(fa, "fa");

        MealResult meal = new MealResult();
        // Fetched once up front, so penalizedTotal uses one snapshot of challenge results for the
        // whole meal.
        LinkedHashMap<Integer, Float> latestMap = fa.getChallengeResults();
        Intrinsics.checkNotNullExpressionValue(latestMap, "fa.fetchLatestFodmapResult()");

        for (MealContent content : mealContents) {
            Food food = fa.getFoodById(content.fid);
            if ((food != null) && isConvertible(content.units_id, food.hasNaturalUnit())) {

                // Per-100 g food values are scaled by grams/100. For example, 0.5 g lactose per
                // 100 g at 60 g adds 0.3 g.
                float grams = toGrams(content, food.serving_si, food.serving_natural);
                meal.setGrams(meal.getGrams() + grams);
                meal.setInulin(meal.getInulin() + (food.inulin * grams / 100));
                meal.setLactose(meal.getLactose() + (food.lactose * grams / 100));
                meal.setSorbitol(meal.getSorbitol() + (food.sorbitol * grams / 100));
                meal.setFructose(meal.getFructose() + (food.excess_fructose * grams / 100));
                meal.setMannitol(meal.getMannitol() + (food.mannitol * grams / 100));
                meal.setGos(meal.getGos() + (food.gos * grams / 100));
                meal.setFos(meal.getFos() + (food.fos * grams / 100));

                meal.setProtein(meal.getProtein() + (food.protein * grams / 100));
                meal.setCarbs(meal.getCarbs() + (food.carbs * grams / 100));
                meal.setFat(meal.getFat() + (food.fat * grams / 100));
                meal.setEnergy(meal.getEnergy() + (food.energy * grams / 100));
            } else {
                meal.setMissing(true);
            }
        }

        // fodmapTotal and fodmapAdjusted are both multiplied by scoreScale, so they share units
        // with weightFor and penalizedByType.
        meal.setFodmapTotal(weightedTotal(meal) * scoreScale);
        meal.setFodmapAdjusted(penalizedTotal(meal, fa, latestMap) * scoreScale);

        // Scores use the summed meal amounts rather than per-item scores, so two small items can
        // together cross a threshold.
        meal.inulin_percentage = limitScore(meal.getInulin(), FoodSearchAdapter.getLowThreshold(4));
        meal.fructose_percentage = limitScore(meal.getFructose(), FoodSearchAdapter.getLowThreshold(1));
        meal.lactose_percentage = limitScore(meal.getLactose(), FoodSearchAdapter.getLowThreshold(2));
        meal.sorbitol_percentage = limitScore(meal.getSorbitol(), FoodSearchAdapter.getLowThreshold(3));
        meal.mannitol_percentage = limitScore(meal.getMannitol(), FoodSearchAdapter.getLowThreshold(6));
        meal.gos_percentage = limitScore(meal.getGos(), FoodSearchAdapter.getLowThreshold(8));
        meal.fos_percentage = limitScore(meal.getFos(), FoodSearchAdapter.getLowThreshold(7));
        meal.total_percentage = scoreMath.combine(CollectionsKt.listOf(
                meal.inulin_percentage,
                meal.fructose_percentage,
                meal.lactose_percentage,
                meal.sorbitol_percentage,
                meal.mannitol_percentage,
                meal.gos_percentage,
                meal.fos_percentage
        ));

        //For percentage calcs - set DR daily values for macros
        meal.setProteinDaily(meal.getProtein() / 50);
        // Example: 130 g of carbs gives 130/260 = 0.5 of the daily value.
        meal.setCarbsDaily(meal.getCarbs() / 260);
        meal.setFatDaily(meal.getFat() / 70);
        meal.setEnergyDaily(meal.getEnergy() / 2000);
        return meal;
    }

    /**
     * Looks the id up first as a saved Meal, then as a MealLog, and otherwise returns an empty
     * result. In every case mealId is set to the requested id. Labels are copied only for a saved
     * Meal. Each call creates its own MealDao and, through fromContents, its own adapter.
     */
    public final MealResult loadMeal(long mealId, int uid) {
        MealDao ma = new MealDao();
        MealResult meal;
        Meal mealById = ma.findMealByLoggedOn(mealId, uid);
        if (mealById == null) {
            MealLog mealLogByLoggedOn = ma.getMealLogByLoggedOn(mealId, uid);
            if (mealLogByLoggedOn == null) {
                meal = new MealResult();
            } else {
                // A meal log's contents are keyed by the log's created_on time.
                List<MealContent> mealContents = ma.getMealContents(mealLogByLoggedOn.created_on, uid);
                Intrinsics.checkNotNullExpressionValue(mealContents, "ma.fetchMealContents(mealLog.created_on, uid)");
                meal = fromContents(mealContents);
            }
        } else {
            // A saved meal's contents are keyed by meal_created_on.
            List<MealContent> mealContents = ma.getMealContents(mealById.meal_created_on, uid);
            Intrinsics.checkNotNullExpressionValue(mealContents, "ma.fetchMealContents(meal.meal_created_on, uid)");
            meal = fromContents(mealContents);
            meal.setLabel(mealById.label);
            if (mealById.sub_label == null) {
                meal.setSubLabel("");
            } else {
                meal.setSubLabel(mealById.sub_label);
            }
        }
        meal.setMealId(mealId);
        return meal;
    }

    /**
     * Builds a result for one default serving of a food. food.serving is used directly as grams,
     * with no unit conversion, and servingCount is serving divided by serving_natural, so a zero
     * serving_natural yields Infinity or NaN. The remaining total, score and daily-value steps
     * match aggregate.
     */
    public final MealResult fromFood(Food food, FoodSearchAdapter fa) {
        Intrinsics.checkNotNullParameter(food, "food");
        Intrinsics.checkNotNullParameter(fa, "fa");

        MealResult meal = new MealResult();
        LinkedHashMap<Integer, Float> latestMap = fa.getChallengeResults();
        Intrinsics.checkNotNullExpressionValue(latestMap, "fa.fetchLatestFodmapResult()");

        meal.setGrams(meal.getGrams() + food.serving);
        meal.setServingCount(food.serving / food.serving_natural);
        // Falls back to the label Unit when the food has no natural-unit label.
        meal.setUnitLabel(food.nu_label != null ? food.nu_label : "Unit");
        meal.setInulin(meal.getInulin() + (food.inulin * food.serving / 100));
        meal.setLactose(meal.getLactose() + (food.lactose * food.serving / 100));
        meal.setSorbitol(meal.getSorbitol() + (food.sorbitol * food.serving / 100));
        meal.setFructose(meal.getFructose() + (food.excess_fructose * food.serving / 100));
        meal.setMannitol(meal.getMannitol() + (food.mannitol * food.serving / 100));
        meal.setGos(meal.getGos() + (food.gos * food.serving / 100));
        meal.setFos(meal.getFos() + (food.fos * food.serving / 100));

        meal.setProtein(meal.getProtein() + (food.protein * food.serving / 100f));
        meal.setCarbs(meal.getCarbs() + (food.carbs * food.serving / 100f));
        meal.setFat(meal.getFat() + (food.fat * food.serving / 100f));
        meal.setEnergy(meal.getEnergy() + (food.energy * food.serving / 100f));

        meal.setFodmapTotal(weightedTotal(meal) * scoreScale);
        meal.setFodmapAdjusted(penalizedTotal(meal, fa, latestMap) * scoreScale);

        meal.inulin_percentage = limitScore(meal.getInulin(), FoodSearchAdapter.getLowThreshold(4));
        meal.fructose_percentage = limitScore(meal.getFructose(), FoodSearchAdapter.getLowThreshold(1));
        meal.lactose_percentage = limitScore(meal.getLactose(), FoodSearchAdapter.getLowThreshold(2));
        meal.sorbitol_percentage = limitScore(meal.getSorbitol(), FoodSearchAdapter.getLowThreshold(3));
        meal.mannitol_percentage = limitScore(meal.getMannitol(), FoodSearchAdapter.getLowThreshold(6));
        meal.gos_percentage = limitScore(meal.getGos(), FoodSearchAdapter.getLowThreshold(8));
        meal.fos_percentage = limitScore(meal.getFos(), FoodSearchAdapter.getLowThreshold(7));
        meal.total_percentage = scoreMath.combine(CollectionsKt.listOf(
                meal.inulin_percentage,
                meal.fructose_percentage,
                meal.lactose_percentage,
                meal.sorbitol_percentage,
                meal.mannitol_percentage,
                meal.gos_percentage,
                meal.fos_percentage
        ));

        //For percentage calcs - set DR daily values for macros
        meal.setProteinDaily(meal.getProtein() / 50);
        meal.setCarbsDaily(meal.getCarbs() / 260);
        meal.setFatDaily(meal.getFat() / 70);
        meal.setEnergyDaily(meal.getEnergy() / 2000);
        return meal;
    }

    /**
     * Convenience entry point that supplies a new adapter built with false.
     */
    public final MealResult fromContents(List<? extends MealContent> mealContents) {
        Intrinsics.checkNotNullParameter(mealContents, "mealContents");

        FoodSearchAdapter fa = new FoodSearchAdapter(false);
        return aggregate(mealContents, fa);
    }

    /**
     * Rescales an existing result in place to desiredGrams and recomputes every derived value. The
     * same object is returned, so any caller still holding it sees the change. Example: scaling
     * 200 g to 50 g gives a scale of 0.25, so 0.8 g fructose becomes 0.2 g.
     */
    public final MealResult scaleToServing(MealResult result, float desiredGrams, FoodSearchAdapter fa) {
        Intrinsics.checkNotNullParameter(result, "result");
        Intrinsics.checkNotNullParameter(fa, "fa");

        LinkedHashMap<Integer, Float> latestMap = fa.getChallengeResults();
        Intrinsics.checkNotNullExpressionValue(latestMap, "fa.fetchLatestFodmapResult()");

        float scale = 0.0f;
        // A zero-gram result keeps scale 0, so every amount becomes zero while grams still becomes
        // desiredGrams.
        if (!(result.getGrams() == 0.0f)) {
            scale = desiredGrams / result.getGrams();
        }

        result.setGrams(desiredGrams);
        result.setInulin(result.getInulin() * scale);
        result.setLactose(result.getLactose() * scale);
        result.setSorbitol(result.getSorbitol() * scale);
        result.setFructose(result.getFructose() * scale);
        result.setMannitol(result.getMannitol() * scale);
        result.setGos(result.getGos() * scale);
        result.setFos(result.getFos() * scale);

        result.setProtein(result.getProtein() * scale);
        result.setCarbs(result.getCarbs() * scale);
        result.setFat(result.getFat() * scale);
        result.setEnergy(result.getEnergy() * scale);

        // Totals and scores must be recomputed after the amounts change, because they were derived
        // from the old amounts.
        result.setFodmapTotal(weightedTotal(result) * scoreScale);
        result.setFodmapAdjusted(penalizedTotal(result, fa, latestMap) * scoreScale);

        result.inulin_percentage = limitScore(result.getInulin(), FoodSearchAdapter.getLowThreshold(4));
        result.fructose_percentage = limitScore(result.getFructose(), FoodSearchAdapter.getLowThreshold(1));
        result.lactose_percentage = limitScore(result.getLactose(), FoodSearchAdapter.getLowThreshold(2));
        result.sorbitol_percentage = limitScore(result.getSorbitol(), FoodSearchAdapter.getLowThreshold(3));
        result.mannitol_percentage = limitScore(result.getMannitol(), FoodSearchAdapter.getLowThreshold(6));
        result.gos_percentage = limitScore(result.getGos(), FoodSearchAdapter.getLowThreshold(8));
        result.fos_percentage = limitScore(result.getFos(), FoodSearchAdapter.getLowThreshold(7));
        result.total_percentage = scoreMath.combine(CollectionsKt.listOf(
                result.inulin_percentage,
                result.fructose_percentage,
                result.lactose_percentage,
                result.sorbitol_percentage,
                result.mannitol_percentage,
                result.gos_percentage,
                result.fos_percentage
        ));

        // Labels, mealId and the missing flag are left unchanged.
        result.setProteinDaily(result.getProtein() / 50);
        result.setCarbsDaily(result.getCarbs() / 260);
        result.setFatDaily(result.getFat() / 70);
        result.setEnergyDaily(result.getEnergy() / 2000);
        return result;
    }

    /**
     * Sums each type over all meals and divides the sum by that type's high threshold. Despite the
     * name, the sum is not divided by the number of meals. Type 0 combines the seven ratios with
     * ScoreMath. Unknown codes and an empty list return 0.
     */
    public final float averageFor(List<MealResult> mealResults, int type) {
        Intrinsics.checkNotNullParameter(mealResults, "mealResults");

        if (mealResults.isEmpty()) {
            return 0.0f;
        }
        float inulin_total = 0;
        float lactose_total = 0;
        float sorbitol_total = 0;
        float fructose_total = 0;
        float mannitol_total = 0;
        float gos_total = 0;
        float fos_total = 0;

        for (MealResult result : mealResults) {
            inulin_total += result.getInulin();
            lactose_total += result.getLactose();
            sorbitol_total += result.getSorbitol();
            fructose_total += result.getFructose();
            mannitol_total += result.getMannitol();
            gos_total += result.getGos();
            fos_total += result.getFos();
        }

        switch (type) {
            case 4:
                // Example: 3 g of inulin in total against a high threshold of 6 gives 0.5.
                return inulin_total / FoodSearchAdapter.getHighThreshold(4);
            case 1:
                return fructose_total / FoodSearchAdapter.getHighThreshold(1);
            case 3:
                return sorbitol_total / FoodSearchAdapter.getHighThreshold(3);
            case 2:
                return lactose_total / FoodSearchAdapter.getHighThreshold(2);
            case 6:
                return mannitol_total / FoodSearchAdapter.getHighThreshold(6);
            case 8:
                return gos_total / FoodSearchAdapter.getHighThreshold(8);
            case 7:
                return fos_total / FoodSearchAdapter.getHighThreshold(7);
            case 0:
                return scoreMath.combine(CollectionsKt.listOf(
                        inulin_total / FoodSearchAdapter.getHighThreshold(4),
                        fructose_total / FoodSearchAdapter.getHighThreshold(1),
                        lactose_total / FoodSearchAdapter.getHighThreshold(2),
                        sorbitol_total / FoodSearchAdapter.getHighThreshold(3),
                        mannitol_total / FoodSearchAdapter.getHighThreshold(6),
                        gos_total / FoodSearchAdapter.getHighThreshold(8),
                        fos_total / FoodSearchAdapter.getHighThreshold(7)));
            default:
                return 0.0f;
        }
    }

    // Default-argument entry points: bit 2 of the mask selects type 0 (all FODMAPs).
    public static float averageFor$default(FodmapCalculator calculator, List list, int type, int mask, Object marker) {
        // Any mask with that bit set forces type 0 and ignores the given type; otherwise the type
        // passes through unchanged.
        return calculator.averageFor(list, (mask & 2) != 0 ? 0 : type);
    }

    public static float scoreFor$default(FodmapCalculator calculator, List list, int type, int mask, Object marker) {
        return calculator.scoreFor(list, (mask & 2) != 0 ? 0 : type);
    }

    /**
     * Always requests type 0, the combined score of all seven threshold ratios.
     */
    public final float averageTotal(List<MealResult> mealResults) {
        Intrinsics.checkNotNullParameter(mealResults, "mealResults");
        return averageFor$default(this, mealResults, 0, 2, null);
    }

    /**
     * For type 0, sums each meal's precomputed fodmapAdjusted. Only aggregate, fromFood,
     * scaleToServing or the setter fill that value, so a result from resultFor contributes 0.
     * Other types sum per-meal ratios of amount to high threshold, and typeContribution weights
     * that sum. Empty lists return 0.
     */
    public final float scoreFor(List<MealResult> mealResults, int type) {
        Intrinsics.checkNotNullParameter(mealResults, "mealResults");
        if (mealResults.isEmpty()) {
            return 0.0f;
        }
        double totalScore = 0.0f;
        if (type == 0) {
            for (MealResult meal : mealResults) {
                totalScore += meal.getFodmapAdjusted();
            }
            return (float) totalScore;
        }

        double totalOfRatiosAverage = 0.0f;
        for (MealResult mealResult : mealResults) {
            double ratio = 0.0f;
            // An unlisted type leaves the ratio at 0, and typeContribution also returns 0 for it.
            switch (type) {
                case 4:
                    ratio = mealResult.getInulin() / FoodSearchAdapter.getHighThreshold(4);
                    break;
                case 1:
                    ratio = mealResult.getFructose() / FoodSearchAdapter.getHighThreshold(1);
                    break;
                case 3:
                    ratio = mealResult.getSorbitol() / FoodSearchAdapter.getHighThreshold(3);
                    break;
                case 2:
                    ratio = mealResult.getLactose() / FoodSearchAdapter.getHighThreshold(2);
                    break;
                case 6:
                    ratio = mealResult.getMannitol() / FoodSearchAdapter.getHighThreshold(6);
                    break;
                case 8:
                    ratio = mealResult.getGos() / FoodSearchAdapter.getHighThreshold(8);
                    break;
                case 7:
                    ratio = mealResult.getFos() / FoodSearchAdapter.getHighThreshold(7);
                    break;
            }

            totalOfRatiosAverage += ratio;
        }

        // A new adapter built with false supplies the challenge results for the penalty.
        return typeContribution(totalOfRatiosAverage, new FoodSearchAdapter(false), type);
    }

    /**
     * Weights a summed ratio the same way penalizedByType weights an amount: scale factor, then
     * the penalty for the four challenged types, then scoreScale. The product is computed in
     * double and narrowed to float.
     */
    private float typeContribution(double totalOfRatiosAverage, FoodSearchAdapter fa, int type) {
        LinkedHashMap<Integer, Float> latestMap = fa.getChallengeResults();
        Intrinsics.checkNotNullExpressionValue(latestMap, "fa.fetchLatestFodmapResult()");

        switch (type) {
            case 4:
                return (float) (totalOfRatiosAverage * FodmapUiUtilsKt.scaleFactor(4) * penaltyFactor(latestMap.get(-7)) * scoreScale);
            case 1:
                return (float) (totalOfRatiosAverage * FodmapUiUtilsKt.scaleFactor(1) * penaltyFactor(latestMap.get(-10)) * scoreScale);
            case 3:
                return (float) (totalOfRatiosAverage * FodmapUiUtilsKt.scaleFactor(3) * penaltyFactor(latestMap.get(-8)) * scoreScale);
            case 2:
                return (float) (totalOfRatiosAverage * FodmapUiUtilsKt.scaleFactor(2) * penaltyFactor(latestMap.get(-9)) * scoreScale);
            case 6:
                return (float) (totalOfRatiosAverage * FodmapUiUtilsKt.scaleFactor(6) * scoreScale);
            case 8:
                return (float) (totalOfRatiosAverage * FodmapUiUtilsKt.scaleFactor(8) * scoreScale);
            case 7:
                return (float) (totalOfRatiosAverage * FodmapUiUtilsKt.scaleFactor(7) * scoreScale);
        }
        return 0.0f;
    }


}
