package com.prirovo.pressdemo;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.prirovo.pressdemo.DataTypes.MealContent;
import com.prirovo.pressdemo.DataTypes.MealLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import app.database.MealDao;
import app.fragments.RecipeDetailFragment;
import app.fragments.RecipeFilterFragment;
import app.fragments.RecipeListFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Food screen's Recipes tab: the recipes the food download brings from the backend stand-in, narrowed by the
 * recipe filter, and one of them opened and logged as a meal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecipeTest extends SignedInUserTest {

    /** The recipe cards as laid out on a phone's screen. */
    static List<View> cards(RecipeListFragment recipes) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView list = recipes.getView().findViewById(R.id.recipe_rv);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) cards.add(list.getChildAt(i));
        return cards;
    }

    static List<String> titles(RecipeListFragment recipes) {
        List<String> titles = new ArrayList<>();
        for (View card : cards(recipes)) titles.add(((TextView) card.findViewById(R.id.recipe_title)).getText().toString());
        return titles;
    }

    @Test
    public void recipeFilterNarrowsTheListAndARecipeIsLoggedAsAMeal() {
        MainActivity hub = MealTest.startHub();
        hub.findViewById(R.id.nav_food).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((TabLayout) hub.findViewById(R.id.food_tab)).getTabAt(1).select();
        RecipeListFragment recipes = MealTest.find(hub.getSupportFragmentManager(), RecipeListFragment.class);
        assertEquals(List.of("Apple and almond crunch", "Banana toast", "Carrot and rice bowl", "Garlic mushroom soup"),
                titles(recipes));
        // A typed search is cleared by its close icon, also while no view holds the focus.
        android.widget.EditText search = recipes.getView().findViewById(R.id.et_recipe_search);
        search.setText("banana");
        recipes.searchIcon.performClick();
        assertEquals("", search.getText().toString());

        // The filter's Vegan category keeps the two vegan recipes.
        recipes.getView().findViewById(R.id.tv_filter_recipe).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View filter = MealTest.find(hub.getSupportFragmentManager(), RecipeFilterFragment.class).getView();
        filter.findViewById(R.id.rcv_vegan).performClick();
        filter.findViewById(R.id.btn_apply_filter_recipe).performClick();
        MealTest.waitFor(() -> titles(recipes).equals(List.of("Apple and almond crunch", "Carrot and rice bowl")));
        assertEquals(hub.getString(R.string.action_filter) + " (1)",
                ((TextView) recipes.getView().findViewById(R.id.tv_filter_recipe)).getText().toString());

        // The bowl's card opens its detail, with the numbered method; Log meal opens the meal log with the recipe.
        cards(recipes).get(1).findViewById(R.id.recipe_card).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View detail = MealTest.find(hub.getSupportFragmentManager(), RecipeDetailFragment.class).getView();
        assertEquals("1. Boil the rice.\n\n2. Stir the grated carrot through and top with the almonds.\n\n",
                ((TextView) detail.findViewById(R.id.recipe_method)).getText().toString());
        detail.findViewById(R.id.button_log_meal).performClick();
        Intent started = shadowOf(hub).getNextStartedActivity();
        MealLogActivity log = Robolectric.buildActivity(MealLogActivity.class, started).setup().get();
        MealTest.changeAmount(log, "Carrot and rice bowl", "1.5");
        log.findViewById(R.id.btn_log_meal).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // One and a half servings of the two-serving bowl: 225 g rice, 112.5 g carrot, 15 g almonds.
        List<MealLog> logs = new MealDao().getMealLogs(uid);
        assertEquals(1, logs.size());
        Map<Integer, Float> grams = new TreeMap<>();
        for (MealContent c : new MealDao().getMealContents(logs.get(0).created_on, uid)) grams.put(c.fid, c.amount);
        assertEquals(Map.of(107, 225f, 111, 15f, 112, 112.5f), grams);

        // The upload reaches the stand-in: the meal's foods and the recipe's combo log of one and a half servings.
        MealTest.waitFor(() -> serverRows("combo_logs").size() == 1 && serverRows("meal_contents").size() == 3);
        JsonArray combos = serverRows("combo_logs");
        assertEquals(1_640_000_000_000L, combos.get(0).getAsJsonObject().get("combo_created_on").getAsLong());
        assertEquals(logs.get(0).logged_on, combos.get(0).getAsJsonObject().get("logged_on").getAsLong());
        assertEquals(1.5f, combos.get(0).getAsJsonObject().get("amount").getAsFloat(), 0f);

        // Turned while the filter shows, the screen comes back without it, as the list it filters is rebuilt.
        recipes.getView().findViewById(R.id.tv_filter_recipe).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(null, MealTest.find(start.Screens.rotate(hub).getSupportFragmentManager(), RecipeFilterFragment.class));
    }
}
