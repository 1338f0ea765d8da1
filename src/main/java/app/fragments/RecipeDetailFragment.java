/*
 * Shows one recipe from the RecipeBundle stored in the fragment arguments under "recipe_bundle".
 * The screen holds the title, a high/medium/low FODMAP dot, an optional tip, an image, servings,
 * total time, seven per-FODMAP bars, an ingredient list and numbered method steps. onCreate must
 * run before onCreateView, because the view code reads recipeBundle. A collapsing app bar fades
 * the tip and moves the title into the toolbar once the image has scrolled away. Log meal opens
 * MealLogActivity for the recipe. An overlay prompt appears only for two exact preference values,
 * and its Okay button hides the overlay and leaves the screen.
 */
package app.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.charts.FodmapCalculator;
import app.database.FoodSearchAdapter;
import app.ui.adapters.IngredientAdapter;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomView.BarView;
import com.prirovo.pressdemo.DataTypes.RecipeBundle;
import com.prirovo.pressdemo.DataTypes.RecipeContent;
import com.prirovo.pressdemo.DataTypes.RecipeStep;
import com.prirovo.pressdemo.MealLogActivity;
import com.prirovo.pressdemo.R;
import com.google.android.material.appbar.AppBarLayout;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.text.Regex;

public final class RecipeDetailFragment extends Fragment {
    /**
     * Never null between onCreate and onDestroy. A missing argument or key yields an empty
     * RecipeBundle.
     */
    private RecipeBundle recipeBundle;
    /**
     * Assigned in onCreateView. showResetPrompt and the Okay handler need it set first.
     */
    private LinearLayout promptLayout;
    /**
     * The only Companion instance, since its constructor is private. It holds the factory used by
     * newInstance.
     */
    public static final Companion Companion = new Companion();

    // Fades the info text while collapsing and moves the title into the toolbar once the image is scrolled away
    private static final void onAppBarOffsetChanged(TextView recipeInfoText, ImageView recipeExtraInfoIcon, ImageView recipeImage, Toolbar toolbar, TextView recipeTitle, TextView recipeFodmapDot, AppBarLayout appBarLayout, int verticalOffset) {
        // Alpha runs from 1 when fully expanded to 0 when fully collapsed. With a scroll range of
        // 300, an offset of 0 gives 1.0, -150 gives 0.5 and -300 gives 0.
        float alpha = (float)(appBarLayout.getTotalScrollRange() + verticalOffset) / (float)appBarLayout.getTotalScrollRange();
        recipeInfoText.setAlpha(alpha);
        recipeExtraInfoIcon.setAlpha(alpha);
        // verticalOffset is negative while collapsing. With a 400 px image, an offset of -401
        // switches to the toolbar title, while -400 keeps the header title.
        if (-verticalOffset > recipeImage.getHeight()) {
            toolbar.setVisibility(View.VISIBLE);
            recipeTitle.setVisibility(View.INVISIBLE);
            recipeFodmapDot.setVisibility(View.INVISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            recipeTitle.setVisibility(View.VISIBLE);
            recipeFodmapDot.setVisibility(View.VISIBLE);
        }

    }

    private static final void onBackClicked(RecipeDetailFragment fragment, View v) {
        fragment.requireActivity().onBackPressed();
    }

    /**
     * Passes the recipe's combo_created_on as the key, while ingredients and steps below are
     * loaded by recipe_created_on.
     */
    private static final void logMealClicked(RecipeDetailFragment fragment, View v) {
        Intent intent = new Intent(fragment.getActivity(), MealLogActivity.class);
        intent.putExtra("is_recipe_log", true);
        intent.putExtra("recipe_combo_created_on", fragment.recipeBundle.recipe.combo_created_on);
        fragment.startActivity(intent);
    }

    /**
     * Hides the overlay before going back, so it is not left visible if back handling keeps this
     * fragment.
     */
    private static final void onPromptOkayClicked(RecipeDetailFragment fragment, View v) {
        fragment.promptLayout.setVisibility(View.GONE);
        fragment.requireActivity().onBackPressed();
    }

    /**
     * Makes the overlay visible and sizes two frames from measured heights. The focus frame is the
     * FODMAP container height plus 30 dp, and the footer is the whole view's height plus 100 dp.
     */
    public final void showResetPrompt(View view) {
        this.promptLayout.setVisibility(View.VISIBLE);
        FrameLayout promptFooter = (FrameLayout)view.findViewById(R.id.prompt_footer);
        FrameLayout promptFocus = (FrameLayout)view.findViewById(R.id.prompt_focus);
        LinearLayout foodItemFodmapGroup = (LinearLayout)view.findViewById(R.id.food_detail_fodmap_content_container);
        // measure(0, 0) passes UNSPECIFIED specs, so the measured height is the natural content
        // height, available even before layout.
        foodItemFodmapGroup.measure(0, 0);
        promptFocus.getLayoutParams().height = (int)((float)foodItemFodmapGroup.getMeasuredHeight() + AppUtils.dpToPx(this.requireContext(), 30.0F));
        view.measure(0, 0);
        promptFooter.getLayoutParams().height = (int)((float)view.getMeasuredHeight() + AppUtils.dpToPx(
                this.requireContext(), 100.0F));
        ImageView okayBtn = (ImageView) view.findViewById(R.id.okay_btn);
        // The Okay listener is attached only when the prompt is shown.
        okayBtn.setOnClickListener((v) -> onPromptOkayClicked(this, v));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, an empty bundle keeps the view code from seeing null.
        if (this.getArguments() == null) {
            this.recipeBundle = new RecipeBundle();
        } else {
            // getParcelable returns null when the key is absent, which the next check covers.
            this.recipeBundle = this.requireArguments().getParcelable("recipe_bundle");
            if (this.recipeBundle == null) {
                this.recipeBundle = new RecipeBundle();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recipe_detail,
                container, false);
        this.promptLayout = (LinearLayout) view.findViewById(R.id.reset_recipe_prompt_screen);
        // Hidden by default. showResetPrompt is the only path that makes it visible.
        this.promptLayout.setVisibility(View.GONE);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // Both preferences must match exactly. With the default 0, a fresh install never shows the
        // prompt.
        if (pref.getInt("User progress", 0) == 11 &&
                pref.getInt("6wp walkthrough steps", 0) == 3) {
            this.showResetPrompt(view);
        }

        TextView recipeTitle = (TextView) view.findViewById(R.id.recipe_detail_title);
        String rawText = this.recipeBundle.recipe.title;
        Regex newlineRegex = new Regex("\n");
        String separator = " ";
        // Each newline becomes a space, so "Lemon\nChicken" shows as "Lemon Chicken". The same
        // parsed title goes to the header, dummy and toolbar views.
        String recipeTitleParsed = newlineRegex.replace(rawText, separator);
        recipeTitle.setText(recipeTitleParsed);

        TextView foodItemNameDummy = (TextView) view.findViewById(R.id.recipe_detail_title_dummy);
        rawText = this.recipeBundle.recipe.title;
        newlineRegex = new Regex("\n");
        separator = " ";
        recipeTitleParsed = newlineRegex.replace(rawText, separator);
        foodItemNameDummy.setText(recipeTitleParsed);


        Toolbar toolbar = (Toolbar) view.findViewById(R.id.recipe_detail_toolbar);
        TextView foodItemNameToolbar = (TextView) view.findViewById(R.id.recipe_detail_title_toolbar);
        rawText = this.recipeBundle.recipe.title;
        newlineRegex = new Regex("\n");
        separator = " ";
        recipeTitleParsed = newlineRegex.replace(rawText, separator);
        foodItemNameToolbar.setText(recipeTitleParsed);

        TextView recipeFodmapDotToolbar = (TextView) view.findViewById(R.id.recipe_detail_fodmap_dot_toolbar);

        FodmapCalculator calculator = new FodmapCalculator();
        final FoodSearchAdapter foodSearchAdapter = new FoodSearchAdapter(false);
        TextView recipeFodmapDot = (TextView) view.findViewById(R.id.recipe_detail_fodmap_dot);
        // Strict thresholds on total_percentage: 0.9 shows high, 0.6 shows medium, and 0.5 or
        // exactly 0.53333336 shows low. The header dot and toolbar dot always get the same label
        // and background.
        if (this.recipeBundle.getContentResult(calculator, foodSearchAdapter).total_percentage > 0.8F) {
            recipeFodmapDot.setText(R.string.high_label);
            recipeFodmapDot.setBackground(ResourcesCompat.getDrawable(view.getResources(), R.drawable.rounded_fodmap_high, null));
            recipeFodmapDotToolbar.setText(R.string.high_label);
            recipeFodmapDotToolbar.setBackground(ResourcesCompat.getDrawable(view.getResources(), R.drawable.rounded_fodmap_high, null));
        } else {
            if (this.recipeBundle.getContentResult(calculator, foodSearchAdapter).total_percentage > 0.53333336F) {
                recipeFodmapDot.setText(R.string.medium_label);
                recipeFodmapDot.setBackground(ResourcesCompat.getDrawable(view.getResources(), R.drawable.rounded_fodmap_medium, null));
                recipeFodmapDotToolbar.setText(R.string.medium_label);
                recipeFodmapDotToolbar.setBackground(ResourcesCompat.getDrawable(view.getResources(), R.drawable.rounded_fodmap_medium, null));
            } else {
                recipeFodmapDot.setText(R.string.low_label);
                recipeFodmapDot.setBackground(ResourcesCompat.getDrawable(view.getResources(), R.drawable.rounded_fodmap_low, null));
                recipeFodmapDotToolbar.setText(R.string.low_label);
                recipeFodmapDotToolbar.setBackground(ResourcesCompat.getDrawable(view.getResources(), R.drawable.rounded_fodmap_low, null));
            }
        }

        TextView recipeInfoText = (TextView) view.findViewById(R.id.recipe_detail_info_text);
        TextView recipeInfoTextDummy = (TextView) view.findViewById(R.id.recipe_detail_info_text_dummy);
        ImageView recipeExtraInfoIcon = (ImageView) view.findViewById(R.id.recipe_detail_extra_info_icon);
        ImageView recipeExtraInfoIconDummy = (ImageView) view.findViewById(R.id.recipe_detail_extra_info_icon_dummy);
        String parsedInfoText;
        // With no tip, both the real and dummy text and icon are hidden, and the collapse listener
        // still fades the hidden views.
        if (this.recipeBundle.recipe.fact_or_tip != null) {
            rawText = this.recipeBundle.recipe.fact_or_tip;
            newlineRegex = new Regex("\n");
            separator = " ";
            parsedInfoText = newlineRegex.replace(rawText, separator);
            recipeInfoText.setText(parsedInfoText);

            rawText = this.recipeBundle.recipe.fact_or_tip;
            newlineRegex = new Regex("\n");
            separator = " ";
            parsedInfoText = newlineRegex.replace(rawText, separator);
            recipeInfoTextDummy.setText(parsedInfoText);

        } else {
            recipeInfoText.setVisibility(View.GONE);
            recipeExtraInfoIcon.setVisibility(View.GONE);
            recipeInfoTextDummy.setVisibility(View.GONE);
            recipeExtraInfoIconDummy.setVisibility(View.GONE);
        }
        ImageView recipeImage = (ImageView) view.findViewById(R.id.recipe_detail_image);
        // Without an image_url, a fixed default header image is loaded instead.
        if (this.recipeBundle.recipe.image_url != null) {
            Picasso.get().load(this.recipeBundle.recipe.image_url).into(recipeImage);
        } else {
            Picasso.get().load("https://images.example/recipe-header.jpg").into(recipeImage);
        }
        TextView recipeServingsView = (TextView) view.findViewById(R.id.recipe_serves);
        // Servings below 1 are clamped. 0 shows "1 serving", and 3 gets the plural "s" and shows
        // "3 servings".
        int recipeServings = Math.max(1, this.recipeBundle.recipe.servings);
        String recipeServingsFormat = "%d serving";
        recipeServingsFormat = recipeServingsFormat + (recipeServings > 1 ? "s" : "");
        // Index 0 of the single-element argument arrays, reused for the step numbers below.
        int offset = 0;
        Locale locale = Locale.US;
        Object[] formatArgs = new Object[1];
        formatArgs[offset] = recipeServings;
        // Locale.US keeps the digits in ASCII regardless of the device locale.
        String formatted = String.format(locale, recipeServingsFormat, Arrays.copyOf(formatArgs, 1));
        recipeServingsView.setText(formatted);

        TextView recipeTimeView = (TextView) view.findViewById(R.id.recipe_time_taken);
        int cookTime = this.recipeBundle.recipe.cook_time;
        // Total time is cook plus prep, so 20 and 15 display as "35 " followed by the minutes
        // string.
        int totalTime = cookTime + this.recipeBundle.recipe.prep_time;
        recipeTimeView.setText(totalTime + " " + this.requireActivity().getResources().getString(R.string.total_time_minutes));

        TextView recipeDifficulty = (TextView) view.findViewById(R.id.recipe_difficulty);
        recipeDifficulty.setText("-");

        BarView recipeFructoseBar = (BarView) view.findViewById(R.id.food_detail_fructose_bar);
        BarView recipeLactoseBar = (BarView) view.findViewById(R.id.food_detail_lactose_bar);
        BarView recipeSorbitolBar = (BarView) view.findViewById(R.id.food_detail_sorbitol_bar);
        BarView recipeFructanBar = (BarView) view.findViewById(R.id.food_detail_inulin_bar);
        BarView recipeMannitolBar = (BarView) view.findViewById(R.id.food_detail_mannitol_bar);
        BarView recipeGosBar = (BarView) view.findViewById(R.id.food_detail_gos_bar);
        BarView recipeFosBar = (BarView) view.findViewById(R.id.food_detail_fos_bar);

        // The bars use the no-argument getContentResult, unlike the rating dot, which passes the
        // calculator and adapter.
        recipeFructoseBar.setPercentage(this.recipeBundle.getContentResult().fructose_percentage);
        recipeLactoseBar.setPercentage(this.recipeBundle.getContentResult().lactose_percentage);
        recipeSorbitolBar.setPercentage(this.recipeBundle.getContentResult().sorbitol_percentage);
        // The fructan bar is fed inulin_percentage.
        recipeFructanBar.setPercentage(this.recipeBundle.getContentResult().inulin_percentage);
        recipeMannitolBar.setPercentage(this.recipeBundle.getContentResult().mannitol_percentage);
        recipeGosBar.setPercentage(this.recipeBundle.getContentResult().gos_percentage);
        recipeFosBar.setPercentage(this.recipeBundle.getContentResult().fos_percentage);

        RecyclerView recipeIngredients = (RecyclerView) view.findViewById(R.id.recipe_ingredients);
        recipeIngredients.setLayoutManager(new LinearLayoutManager(this.requireContext()));
        // Ingredients come from the database in the order getRecipeIngredients returns them.
        List<RecipeContent> ingredients = foodSearchAdapter.getRecipeIngredients(this.recipeBundle.recipe.recipe_created_on);
        recipeIngredients.setAdapter(new IngredientAdapter(ingredients));

        TextView recipeMethod = (TextView) view.findViewById(R.id.recipe_method);
        StringBuilder recipeMethodText = new StringBuilder();
        Iterator stepIterator = foodSearchAdapter.getRecipeSteps(this.recipeBundle.recipe.recipe_created_on).iterator();

        // Each step becomes "N. text" followed by a blank line, so step 2 with "Chop\nonions"
        // appends "2. Chop onions\n\n". The last step also leaves a trailing blank line.
        while(stepIterator.hasNext()) {
            RecipeStep recipeStep = (RecipeStep)stepIterator.next();
            Locale defaultLocale = Locale.getDefault();
            Object[] stepArgs = new Object[1];
            // step_number is cast to int, so any fractional part is dropped before formatting in
            // the default locale.
            stepArgs[offset] = (int)recipeStep.step_number;
            formatted = String.format(defaultLocale, "%d", Arrays.copyOf(stepArgs, 1));
            String step = formatted + ". ";
            recipeMethodText.append(step);

            rawText = recipeStep.step_text;
            newlineRegex = new Regex("\n");
            separator = " ";
            formatted = newlineRegex.replace(rawText, separator);
            recipeMethodText.append(formatted);
            recipeMethodText.append("\n\n");
        }

        String methodText = recipeMethodText.toString();
        recipeMethod.setText(methodText);

        ImageView bubbleBack = (ImageView) view.findViewById(R.id.back_arrow_bubble);
        bubbleBack.setOnClickListener((v) -> onBackClicked(this, v));
        // Raises the back bubble above its siblings so the collapsing header does not cover it.
        bubbleBack.bringToFront();


        AppCompatButton logMeal = (AppCompatButton) view.findViewById(R.id.button_log_meal);
        logMeal.setOnClickListener((v) -> logMealClicked(this, v));


        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar_layout);
        // The listener captures the views found above and runs on every offset change, including
        // the first layout.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (bar,  verticalOffset) ->
                onAppBarOffsetChanged(recipeInfoText, recipeExtraInfoIcon, recipeImage, toolbar, recipeTitle, recipeFodmapDot, bar, verticalOffset));


        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared on destroy. The next onCreate rebuilds it from the arguments.
        this.recipeBundle = null;
    }

    /**
     * Use this rather than the constructor so the bundle sits in the arguments, which the
     * framework restores when the fragment is recreated.
     */
    public static final Fragment newInstance(RecipeBundle recipeBundle) {
        return Companion.create(recipeBundle);
    }

    public static final class Companion {
        public final Fragment create(RecipeBundle recipeBundle) {
            Fragment fragment = new RecipeDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("recipe_bundle", recipeBundle);
            fragment.setArguments(bundle);
            return fragment;
        }

        /**
         * Private, so the static Companion field is the only instance.
         */
        private Companion() {
        }
    }
}
