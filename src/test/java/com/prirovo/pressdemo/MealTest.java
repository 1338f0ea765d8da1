/*
 * Robolectric tests drive meal logging and the food library through real clicks and typed text,
 * then check the results in three places: the screens, the device database read through MealDao,
 * and the backend reached by HTTP form posts to a local server. startHub launches the hub and
 * waits until the user's foods have downloaded. openMealLog walks the log sheet to MealLogActivity
 * and saves the started intent in the static mealLogIntent, so it must run before any
 * receiveResult that passes mealLogIntent back to the hub. Work on background threads is awaited
 * with eventually and waitFor, which keep advancing the main looper until a condition holds.
 */
package com.prirovo.pressdemo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovo.pressdemo.Barcode.BarcodeCaptureActivity;
import com.prirovo.pressdemo.Barcode.IngredientsScannerActivity;
import com.prirovo.pressdemo.Barcode.UnknownProductFragment;
import com.prirovo.pressdemo.DataTypes.MealContent;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.DataTypes.MealWrapper;
import com.prirovo.pressdemo.Dialogs.MealOverviewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.charts.FodmapCalculator;
import app.servings.BarcodeServingsFragment;
import app.servings.IngredientCheckFragment;
import app.servings.NameEntryFragment;
import app.servings.PredictionResultDialog;
import app.database.MealDao;
import start.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Meal logging from the hub's log sheet: foods found by search, their amounts, the saved meal with its FODMAP
 * load, its upload to the backend stand-in, editing it, and the checks the screen makes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MealTest extends SignedInUserTest {

    /**
     * Sends the fields as a form-encoded POST and returns the reply body as text. Keys go in as
     * they are and values are URL-encoded as UTF-8, so {script_name=get_meals, user_email=a@b}
     * yields "script_name=get_meals&user_email=a%40b". Map.of has no fixed iteration order, so the
     * pair order can vary from run to run.
     */
    static String post(Map<String, String> fields) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            // The '&' goes only between pairs, so the body never starts with one.
            if (body.length() > 0) body.append('&');
            body.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/").openConnection();
        // Asking for output makes HttpURLConnection send a POST rather than a GET.
        c.setDoOutput(true);
        // The body must be written and closed before the reply is read, because getInputStream
        // sends the request and waits for the answer.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an HTTP error status, so a failing call ends the
        // test instead of returning an error page.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Lets the main looper and the background tasks (downloads, uploads) run until the condition holds. */
    static boolean eventually(java.util.function.BooleanSupplier condition) {
        // The condition is checked before each round, so if it already holds no time passes.
        // Otherwise there are at most 200 rounds, each running 50 ms of main-looper tasks and then
        // sleeping 25 ms of real time so background threads can finish. The limit is about 10 s of
        // looper time and 5 s of real sleep.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked exception, so callers and their lambdas need
                // no throws clause.
                throw new IllegalStateException(e);
            }
        }
        // A last idle runs tasks posted by the work that has just made the condition true. The
        // condition is then read once more and returned instead of asserted, so a caller can add
        // its own failure message.
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /**
     * Unlike eventually, a timeout here fails the test at once.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        assertTrue(eventually(condition));
    }

    /** The hub as the log-in screen opens it: the user's foods and data download first. */
    static MainActivity startHub() {
        Intent launcher = Screens.launcherIntent().putExtra("just logged in", true);
        Activity screen = Screens.start(launcher);
        // Fails if the launcher sends the user to any screen other than the hub.
        assertTrue(screen instanceof MainActivity);
        // Food 101 turning up in the device's food store shows that the download has finished. The
        // first test later uses this food's FODMAP values.
        waitFor(() -> new app.database.FoodSearchAdapter(false).getFoodById(101) != null);
        return (MainActivity) screen;
    }

    /** The log sheet's meal tile opens the meal log for a result (request code 1). */
    static Intent mealLogIntent;

    /**
     * Robolectric only records activities started for a result and does not launch them, so the
     * test takes the recorded intent and builds the meal log from it. The intent is kept in
     * mealLogIntent so the hub can later be handed the meal log's result for the same request.
     */
    static MealLogActivity openMealLog(MainActivity hub) {
        hub.findViewById(R.id.nav_log).performClick();
        // One second of looper time lets the sheet appear before the fragment with its tag is
        // looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DialogFragment sheet = (DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("LogMenuSheet");
        sheet.getDialog().findViewById(R.id.meal_layout).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // This call takes the recorded entry off the queue, so a second call would return the next
        // started activity.
        Intent started = shadowOf(hub).getNextStartedActivityForResult().intent;
        mealLogIntent = started;
        assertEquals(MealLogActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views and listeners are ready to use.
        return Robolectric.buildActivity(MealLogActivity.class, started).setup().get();
    }

    /** Types the query in the meal log's search box and presses search. */
    static void search(MealLogActivity log, String query) {
        EditText search = log.findViewById(R.id.et_meal_search);
        search.setText(query);
        // Calls the box's editor-action listener the same way the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Types the query, presses search and taps the row that shows the label. */
    static void searchAndPick(MealLogActivity log, String query, String label) {
        search(log, query);
        RecyclerView list = log.findViewById(R.id.rv_meal_search);
        // Robolectric lays nothing out by itself. Measuring and laying out the list at a fixed
        // 1080×1920 makes it bind rows, so getChildCount counts the rows that fit in that height,
        // and only those rows are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The first row whose texts contain the label is tapped, on its rlViewWrapper view.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Screens.texts(row).contains(label)) {
                row.findViewById(R.id.rlViewWrapper).performClick();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return;
            }
        }
        // The error message lists every text the list showed, so a missing food can be diagnosed.
        throw new AssertionError(label + " not in " + Screens.texts(list));
    }

    /** The edit icon of a chosen food opens its amount dialog: types the amount and saves. */
    static void changeAmount(MealLogActivity log, String label, String amount) {
        RecyclerView chosen = log.findViewById(R.id.rv_selected_foods);
        chosen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        chosen.layout(0, 0, 1080, 1920);
        // Unlike searchAndPick, this loop keeps the last matching row, not the first.
        View row = null;
        for (int i = 0; i < chosen.getChildCount(); i++) {
            if (Screens.texts(chosen.getChildAt(i)).contains(label)) row = chosen.getChildAt(i);
        }
        assertNotNull(label + " not in " + Screens.texts(chosen), row);
        row.findViewById(R.id.iv_edit).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DialogFragment dialog = null;
        // Only the activity's own fragments are searched. If several AddComponentDialogs are
        // present, the last one is used.
        for (Fragment f : log.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.dialogs.AddComponentDialog) dialog = (DialogFragment) f;
        }
        assertNotNull(dialog);
        ((EditText) dialog.getView().findViewById(R.id.et_quantity)).setText(amount);
        // With an amount of "0" the dialog does not save. The first test checks that a toast is
        // shown instead.
        dialog.getView().findViewById(R.id.button_submit).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Searches a food the library lacks and adds it by the list's "add a new ingredient" row, named as searched. */
    static void addCustomFood(MealLogActivity log, String name, String amount) {
        search(log, name);
        View add = log.findViewById(R.id.tvAddIngredients);
        // Both the visibility check and the positive height are needed: the row has to be shown
        // and also laid out.
        assertTrue(add.isShown() && add.getHeight() > 0);
        add.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Uses find, which also searches nested fragment managers, because this dialog may be
        // hosted below the activity's own fragments.
        View dialog = find(log.getSupportFragmentManager(), app.dialogs.AddComponentDialog.class).getView();
        ((EditText) dialog.findViewById(R.id.et_quantity)).setText(amount);
        dialog.findViewById(R.id.button_submit).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void mealOfTwoSearchedFoodsIsSavedUploadedAndEdited() throws IOException {
        MainActivity hub = startHub();
        MealLogActivity log = openMealLog(hub);

        // Logging with no food chosen is refused and only shows a toast.
        log.findViewById(R.id.btn_log_meal).performClick();
        assertEquals(log.getString(R.string.toast_no_food_selected), ShadowToast.getTextOfLatestToast());

        // Two foods come from the library and a third is added as the user's own food, with 45 g.
        searchAndPick(log, "Apple", "Apple");
        searchAndPick(log, "Rice", "Rice");
        addCustomFood(log, "Oat cookie", "45");
        // Typed without pressing search, only the foods on the device are looked through: nothing stays loading.
        ((EditText) log.findViewById(R.id.et_meal_search)).setText("Rice");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, log.findViewById(R.id.food_search_loading_container).getVisibility());
        // First an amount of zero is tried, which is rejected with a toast. Then 200 g is saved.
        changeAmount(log, "Apple", "0");
        assertEquals(log.getString(R.string.toast_cannot_be_zero), ShadowToast.getTextOfLatestToast());
        changeAmount(log, "Apple", "200");
        log.findViewById(R.id.btn_log_meal).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // A successful log replaces the meal log's form with the meal overview in the same frame.
        assertTrue(log.getSupportFragmentManager().findFragmentById(R.id.meal_log_fragment_frame)
                instanceof MealOverviewFragment);
        MealLog logged = newestLog();
        List<MealContent> contents = new MealDao().getMealContents(logged.created_on, uid);
        // Three contents: apple, rice and the custom cookie.
        assertEquals(3, contents.size());
        // The custom food is in the meal as the user's own (f_created_ms), and in its upload.
        MealContent cookie = contents.stream().filter(c -> c.custom_food_created_on > 0).findFirst().get();
        assertEquals(45f, cookie.amount, 0.01f);
        // Waits until the server's meal_contents rows include one that carries the cookie's
        // creation time.
        waitFor(() -> serverRows("meal_contents").asList().stream().anyMatch(row ->
                row.getAsJsonObject().get("custom_food_created_on").getAsLong() == cookie.custom_food_created_on));
        // 200 g of apple (101: 2.9 g excess fructose and 0.55 g sorbitol per 100 g); rice has none.
        FodmapCalculator.MealResult load = new FodmapCalculator().fromContents(contents);
        // Excess fructose 2.9 g per 100 g × 200 g / 100 = 5.8 g. Sorbitol 0.55 × 2 = 1.1 g.
        assertEquals(5.8f, load.getFructose(), 0.01f);
        assertEquals(1.1f, load.getSorbitol(), 0.01f);

        // The server has to list exactly one meal log for the user, the one just saved.
        waitFor(() -> storedLogs().equals(List.of(logged.logged_on)));

        // Done on the overview returns to the hub, whose Today dashboard shows the meal.
        log.getSupportFragmentManager().findFragmentById(R.id.meal_log_fragment_frame).getView()
                .findViewById(R.id.btnDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(log).getResultCode());
        shadowOf(hub).receiveResult(mealLogIntent, Activity.RESULT_OK, shadowOf(log).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View mealWidget = find(hub.getSupportFragmentManager(), app.daldarix.MealWidgetFragment.class).getView();
        // The Today meal widget shows the meal's time as "at " followed by AppUtils.formatTime of
        // logged_on.
        assertEquals("at " + AppUtils.formatTime(logged.logged_on),
                ((android.widget.TextView) mealWidget.findViewById(R.id.widget_meal_time)).getText().toString());
        // Refreshed again, its chart still has the one meal's bar.
        hub.refreshTodayCards();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After a second refresh the first data set still has exactly one entry, so refreshing
        // does not add bars.
        assertEquals(1, ((com.github.mikephil.charting.charts.BarChart) mealWidget.findViewById(R.id.meal_chart))
                .getData().getDataSetByIndex(0).getEntryCount());

        // The meal's overview from the log history opens it for editing; saving replaces the log.
        MealWrapper wrapper = new MealWrapper(new MealDao().getMealByCreatedOn(logged.created_on, uid), logged,
                new ArrayList<>(contents), false, true);
        // Shows the overview on the hub with a back-stack entry, under the tag string given here.
        hub.showFragment(MealOverviewFragment.Companion.create(wrapper), "BreathTestScheduleFragment", true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        hub.findViewById(R.id.ivEditMeal).performClick();
        // The edit icon starts the meal log with a plain startActivity, so it is read with
        // getNextStartedActivity and not the for-result variant.
        Intent edit = shadowOf(hub).getNextStartedActivity();
        MealLogActivity editing = Robolectric.buildActivity(MealLogActivity.class, edit).setup().get();
        changeAmount(editing, "Apple", "100");
        editing.findViewById(R.id.btn_log_meal).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        MealLog edited = newestLog();
        // The edit is saved as a new log with a later logged_on, and the old logged_on no longer
        // exists on the device.
        assertTrue(edited.logged_on > logged.logged_on);
        assertTrue(new MealDao().getMealLogs(uid).stream().noneMatch(m -> m.logged_on == logged.logged_on));
        assertEquals(2.9f, new FodmapCalculator().fromContents(
                new MealDao().getMealContents(edited.created_on, uid)).getFructose(), 0.01f);
        // On timeout, the assertion message is the server's raw get_meals reply.
        assertTrue(storedMeals(), eventually(() -> storedLogs().equals(List.of(edited.logged_on))));
    }

    /** The fragment of the class hosted anywhere below the manager. */
    static <T extends Fragment> T find(androidx.fragment.app.FragmentManager fm, Class<T> cls) {
        // Searches depth first: each fragment is tested, then the child fragments of an added one
        // are searched before the next fragment is checked. Returns the first match, or null if
        // there is none.
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
            // Fragments that are not added are skipped, because their child fragments are not
            // searched.
            T child = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** The labels of the food library's rows, in list order. */
    static List<String> libraryLabels(FoodSearchFragment search) {
        // Idles one second so pending list updates reach the adapter. Labels are read from
        // displayedItems, so rows outside the visible area are counted too.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> labels = new ArrayList<>();
        for (app.database.FoodSuggestion item : search.foodAdapter.displayedItems) labels.add(item.getSuggestionLabel());
        return labels;
    }

    @Test
    public void foodLibraryFiltersAndSortsByFodmapAndMarksProblemFoods() {
        MainActivity hub = startHub();
        hub.findViewById(R.id.nav_food).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        FoodSearchFragment search = find(hub.getSupportFragmentManager(), FoodSearchFragment.class);
        assertNotNull(search);
        // The search draws its own bar: the action bar stays hidden each time the screen's menu is built.
        hub.getSupportActionBar().show();
        hub.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(hub.getSupportActionBar().isShowing());

        // Once the list has loaded, a search looks through every food, also those the list leaves out.
        FoodSearchFragment library = search;
        // Searching only covers the whole library after loading has finished, so the test waits
        // until the loading view is gone.
        waitFor(() -> library.loadingContainer.getVisibility() == View.GONE);
        EditText query = library.getView().findViewById(R.id.et_food_search);
        // Only text is typed here, with no search key. The library updates as the text changes.
        query.setText("garlic");
        waitFor(() -> libraryLabels(library).contains("Garlic"));
        // The close icon clears the search, also while no view holds the focus.
        library.searchIcon.performClick();
        waitFor(() -> !libraryLabels(library).contains("Garlic"));

        // A to Z, Z to A, then FODMAP content, highest first: the foods without FODMAPs come last.
        View sort = search.getView().findViewById(R.id.tv_sort_by_selected);
        // Two taps move the sort from A to Z, to Z to A, and then to FODMAP content.
        sort.performClick();
        sort.performClick();
        List<String> byFodmap = libraryLabels(search);
        // Compared as sets: the two foods without FODMAPs must be the last two, in either order.
        assertEquals(java.util.Set.of("Rice", "Carrot"),
                java.util.Set.copyOf(byFodmap.subList(byFodmap.size() - 2, byFodmap.size())));

        // The filter keeps the foods whose lactose level is in the range: milk alone.
        search.getView().findViewById(R.id.tv_filter).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        FoodFilterFragment filter = find(hub.getSupportFragmentManager(), FoodFilterFragment.class);
        // The lactose option is picked by its text, not by its position in the group.
        android.widget.RadioGroup components = filter.getView().findViewById(R.id.rg_fodmap_components);
        for (int i = 0; i < components.getChildCount(); i++) {
            android.widget.RadioButton option = (android.widget.RadioButton) components.getChildAt(i);
            if (option.getText().toString().equals(hub.getString(R.string.lactose))) option.performClick();
        }
        filter.getView().findViewById(R.id.btn_apply_filter_food).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The search fragment is looked up again after applying, not reused from the earlier
        // variable.
        search = find(hub.getSupportFragmentManager(), FoodSearchFragment.class);
        assertEquals(List.of("Milk"), libraryLabels(search));

        // Milk's detail marks it a problem food, which reaches the stand-in.
        RecyclerView list = search.getView().findViewById(R.id.food_search_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The filtered list has milk alone, so its first row opens the food detail dialog.
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        app.dialogs.FoodDetailDialog detail = find(hub.getSupportFragmentManager(), app.dialogs.FoodDetailDialog.class);
        assertNotNull(detail);
        detail.getDialog().findViewById(R.id.hitbox_problem_food).performClick();
        // Polls the server's problem foods until the reply text has fid 105 marked "t". The
        // IOException is wrapped because a BooleanSupplier cannot throw checked exceptions.
        waitFor(() -> {
            try {
                String rows = post(Map.of("script_name", "get_problem_foods", "user_email", email,
                        "user_password", "secret"));
                return rows.contains("\"fid\": 105") && rows.contains("\"is_problem\": \"t\"");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });

        // Reset and Apply show every food again.
        detail.getDialog().findViewById(R.id.iv_close).performClick();
        // Opens the filter again, then Reset and Apply are tapped in the same dialog.
        search.getView().findViewById(R.id.tv_filter).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View reset = find(hub.getSupportFragmentManager(), FoodFilterFragment.class).getView();
        reset.findViewById(R.id.text_reset_filter_food).performClick();
        reset.findViewById(R.id.btn_apply_filter_food).performClick();
        search = find(hub.getSupportFragmentManager(), FoodSearchFragment.class);
        // The full list is as long as the earlier FODMAP-sorted list, which was taken before any
        // filter.
        assertEquals(byFodmap.size(), libraryLabels(search).size());
        // With no filter set, the filter's label shows its default text again.
        assertEquals(hub.getString(R.string.food_filter),
                ((android.widget.TextView) search.getView().findViewById(R.id.tv_filter)).getText().toString());
    }

    /** The meal log's scanner icon opens the barcode scanner; the code is typed in by hand. */
    static BarcodeCaptureActivity typeBarcode(MealLogActivity log, String barcode) {
        // The scanner is started for a result. The test builds it from the recorded intent, and
        // IME_ACTION_DONE submits the typed code as if it had been scanned.
        log.findViewById(R.id.iv_meal_scanner).performClick();
        Intent scan = shadowOf(log).getNextStartedActivityForResult().intent;
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        EditText code = scanner.findViewById(R.id.manually_entered_barcode);
        code.setText(barcode);
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return scanner;
    }

    @Test
    public void theFoodWalkthroughsNextStepIsDroppedWhenTheScreenIsLeftFirst() {
        // The walkthrough is at its step 2, which the food library takes on half a second after it opens.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("User progress", 11).putInt("6wp walkthrough steps", 2).commit();
        // Opens the food library and leaves after only 100 ms, before the walkthrough step's half
        // second is up. Then two seconds pass.
        MainActivity hub = startHub();
        hub.findViewById(R.id.nav_food).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertNotNull(find(hub.getSupportFragmentManager(), FoodSearchFragment.class));
        hub.findViewById(R.id.nav_home).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // After that delay the food library is still not hosted on the hub.
        assertNull(find(hub.getSupportFragmentManager(), FoodSearchFragment.class));
    }

    @Test
    public void knownBarcodeAddsItsFoodToTheMeal() {
        MealLogActivity log = openMealLog(startHub());
        // The code typed in by hand: the stand-in's sourdough loaf (fid 9001).
        BarcodeCaptureActivity scanner = typeBarcode(log, "2000000000015");
        // The barcode lookup runs off the main thread, so the test waits for the result dialog.
        waitFor(() -> find(scanner.getSupportFragmentManager(), PredictionResultDialog.class) != null);
        PredictionResultDialog found = find(scanner.getSupportFragmentManager(), PredictionResultDialog.class);
        assertTrue(Screens.texts(found.getView()).contains("Sourdough loaf"));
        found.getView().findViewById(R.id.prediction_add_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View servings = find(scanner.getSupportFragmentManager(), BarcodeServingsFragment.class).getView();
        EditText amount = servings.findViewById(R.id.barcode_serving_size);
        // The serving amount starts filled in. This value becomes the amount expected in the saved
        // meal.
        float grams = Float.parseFloat(amount.getText().toString());
        // Twenty times the amount is no longer low in FODMAPs; back to the first amount, it is again.
        android.widget.TextView level = servings.findViewById(R.id.tv_fodmap_level);
        String low = level.getText().toString();
        // The cast applies to grams before the multiplication, so a prefilled 37.5 becomes 37 × 20
        // = 740. Any fraction is dropped.
        amount.setText(String.valueOf((int) grams * 20));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotEquals(low, level.getText().toString());
        // Goes back to the whole-number part of the first amount. The FODMAP level text must match
        // the first reading again.
        amount.setText(String.valueOf((int) grams));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(low, level.getText().toString());
        servings.findViewById(R.id.barcode_proceed_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Proceeding finishes the scanner and ends its part of the flow.
        assertTrue(scanner.isFinishing());

        // The scanner's own start intent serves as the request when its result is handed back to
        // the meal log.
        shadowOf(log).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        log.findViewById(R.id.btn_log_meal).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The newest meal's first content has to be the scanned food, with the prefilled amount.
        MealContent bread = new MealDao().getMealContents(newestLog().created_on, uid).get(0);
        assertEquals(9001, bread.fid);
        assertEquals(grams, bread.amount, 0.01f);
    }

    /** The camera photographs a label with these lines, as a JPEG where the capture asks. */
    static void photographLabel(Activity activity, Intent shot, String... lines) throws IOException {
        // Draws each line centred at x = 600 on a white 1200×600 bitmap, with baselines 70 px
        // apart starting at 260: the first line at 260, the second at 330.
        android.graphics.Bitmap label = android.graphics.Bitmap.createBitmap(1200, 600, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(label);
        canvas.drawColor(android.graphics.Color.WHITE);
        android.graphics.Paint ink = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        ink.setTextSize(44);
        ink.setTextAlign(android.graphics.Paint.Align.CENTER);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 600, 260 + 70 * i, ink);
        // Writes the JPEG, at quality 95, to the URI that the capture intent names in
        // EXTRA_OUTPUT, through the content resolver.
        android.net.Uri target = shot.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(target)) {
            label.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    @Test
    public void unknownProductsLabelTextGivesAPredictedFoodInTheMeal() throws Exception {
        // Robolectric has no graphics driver (EGL) for the cropper to ask its largest texture size: it is given the
        // size that the cropper takes when a driver doesn't answer.
        java.lang.reflect.Field textureSize = com.canhub.cropper.BitmapUtils.class.getDeclaredField("mMaxTextureSize");
        textureSize.setAccessible(true);
        textureSize.setInt(null, 2048);
        BarcodeCaptureActivity scanner = typeBarcode(openMealLog(startHub()), "4006381333931");
        // The lookup runs off the main thread. For this code the unknown-product screen appears.
        waitFor(() -> find(scanner.getSupportFragmentManager(), UnknownProductFragment.class) != null);
        find(scanner.getSupportFragmentManager(), UnknownProductFragment.class).getView()
                .findViewById(R.id.unknown_product_yes_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View name = find(scanner.getSupportFragmentManager(), NameEntryFragment.class).getView();
        ((EditText) name.findViewById(R.id.product_name_edit_text)).setText("Granola bites");
        ((EditText) name.findViewById(R.id.serving_size_edit_text)).setText("40");
        // Proceeding with a name and a 40 g serving starts the ingredient label scanner, which is
        // then built from the recorded intent.
        name.findViewById(R.id.ingredient_scanner_name_proceed_button).performClick();

        // The label scan opens the cropper on the camera; the label's photo, cropped, goes to the text recognition.
        IngredientsScannerActivity label = Robolectric.buildActivity(IngredientsScannerActivity.class,
                shadowOf(scanner).getNextStartedActivity()).setup().get();
        // The label screen starts the cropper for a result, and the cropper in turn starts the
        // camera for a result.
        Intent crop = shadowOf(label).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        Intent shot = shadowOf(cropper).getNextStartedActivityForResult().intent;
        photographLabel(cropper, shot, "Ingredients: Apple (50%), Rice.", "Packed in a factory");
        // The camera result carries no data. The photo is already at the output URI.
        shadowOf(cropper).receiveResult(shot, Activity.RESULT_OK, null);
        CropImageView image = cropper.findViewById(com.canhub.cropper.R.id.cropImageView);
        // Crop is tapped only once the image is loaded and has a crop rectangle.
        waitFor(() -> image.getImageUri() != null && image.getCropRect() != null);
        cropper.findViewById(com.canhub.cropper.R.id.crop_image_menu_crop).performClick();
        // Cropping runs in the background, and the cropper finishes when it is done.
        waitFor(cropper::isFinishing);
        shadowOf(label).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitFor(() -> find(label.getSupportFragmentManager(), IngredientCheckFragment.class) != null);
        View check = find(label.getSupportFragmentManager(), IngredientCheckFragment.class).getView();
        // The check screen lists the recognised ingredients one per line. It leaves out the
        // "Ingredients:" heading, the percentage and the second printed line.
        assertEquals("Apple\nRice", ((EditText) check.findViewById(R.id.ingredients_edit_text)).getText().toString());
        check.findViewById(R.id.ingredients_scanner_proceed_button).performClick();

        // The meal log sends the ingredients to the prediction and adds the predicted food to the meal.
        MealLogActivity meal = Robolectric.buildActivity(MealLogActivity.class,
                shadowOf(label).getNextStartedActivity()).setup().get();
        // The prediction request runs in the background, so the test waits for the servings
        // screen.
        waitFor(() -> find(meal.getSupportFragmentManager(), BarcodeServingsFragment.class) != null);
        View servings = find(meal.getSupportFragmentManager(), BarcodeServingsFragment.class).getView();
        // The reply's contents are per 100 g: the amount starts there, and the FODMAPs of its apple are listed.
        assertEquals("100", ((EditText) servings.findViewById(R.id.barcode_serving_size)).getText().toString());
        // At least one FODMAP row is listed for the predicted food.
        assertTrue(((RecyclerView) servings.findViewById(R.id.rv_fodmap_points)).getAdapter().getItemCount() > 0);
        ((EditText) servings.findViewById(R.id.barcode_serving_size)).setText("40");
        // The amount is changed from the suggested 100 to the 40 typed as the serving before the
        // food is added.
        servings.findViewById(R.id.barcode_proceed_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        meal.findViewById(R.id.btn_log_meal).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<MealContent> contents = new MealDao().getMealContents(newestLog().created_on, uid);
        // One content, stored as a food that carries the product name typed earlier.
        assertEquals(1, contents.size());
        assertEquals("Granola bites", new app.database.FoodSearchAdapter(false).getFoodById(contents.get(0).fid).label);
        // Half apple: the apple's excess fructose (2.9 g per 100 g) gives the product some.
        assertTrue(new FodmapCalculator().fromContents(contents).getFructose() > 0);
    }

    @Test
    public void mealDeletedFromTodaysMealListIsGoneOnTheDeviceOnTodayAndOnTheStandIn() {
        MainActivity hub = startHub();
        MealLogActivity log = openMealLog(hub);
        searchAndPick(log, "Rice", "Rice");
        log.findViewById(R.id.btn_log_meal).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MealLog logged = newestLog();
        // Waits until the server holds the new meal log before deleting it.
        waitFor(() -> serverRows("meal_logs").size() == 1);
        log.getSupportFragmentManager().findFragmentById(R.id.meal_log_fragment_frame).getView()
                .findViewById(R.id.btnDone).performClick();
        shadowOf(hub).receiveResult(mealLogIntent, Activity.RESULT_OK, shadowOf(log).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // This text identifies the meal on Today. The test checks it is there now and gone at the
        // end.
        String mealTime = "at " + AppUtils.formatTime(logged.logged_on);
        assertTrue(Screens.texts(find(hub.getSupportFragmentManager(), app.daldarix.MealWidgetFragment.class).getView())
                .contains(mealTime));

        // The Today meal widget's title lists the day's meals; the cross of the meal's row deletes it.
        find(hub.getSupportFragmentManager(), app.daldarix.MealWidgetFragment.class).getView()
                .findViewById(R.id.widget_title).performClick();
        // Tapping the widget title opens the day's meal list in the hub's content frame.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Fragment list = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView rows = list.getView().findViewById(R.id.rv_log_list);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.cancel_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, rows.getAdapter().getItemCount());
        assertTrue(new MealDao().getMealLogs(uid).isEmpty());
        waitFor(() -> serverRows("meal_logs").size() == 0);

        // The snackbar's undo brings it back, on the stand-in too; deleted again, it stays deleted.
        hub.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Undo restores the meal on the device, and the server gets it back too.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, new MealDao().getMealLogs(uid).size());
        waitFor(() -> serverRows("meal_logs").size() == 1);
        // The restored meal is again the list's first row. Deleting it a second time also empties
        // the device and the server.
        rows.getChildAt(0).findViewById(R.id.cancel_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(new MealDao().getMealLogs(uid).isEmpty());
        waitFor(() -> serverRows("meal_logs").size() == 0);

        // Back leaves the meal list and returns to Today.
        hub.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Back on Today, the meal widget shows no meal.
        assertTrue(!Screens.texts(find(hub.getSupportFragmentManager(), app.daldarix.MealWidgetFragment.class).getView())
                .contains(mealTime));
    }

    /** The camera writes a picture where the capture that the activity started asks, and answers OK. */
    static byte[] takePicture(Activity activity) throws IOException {
        // Takes the next started-for-result intent, which should be the capture. It then writes an
        // 8×8 all-black PNG made with the JVM's ImageIO.
        Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream picture = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", picture);
        // The capture's content URI names the file under the provider's external_files root.
        android.net.Uri target = shot.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // Turns the content URI path into a file: "/external_files/a.png" becomes a.png under the
        // activity's external files directory.
        java.nio.file.Files.write(new java.io.File(activity.getExternalFilesDir(null),
                target.getPath().substring("/external_files/".length())).toPath(), picture.toByteArray());
        // Answers OK with no data, because the picture is already in the file. The bytes are
        // returned so the saved copy can be compared.
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return picture.toByteArray();
    }

    @Test
    public void photoTakenForAMealIsKeptWithItAndUploaded() throws IOException {
        MainActivity hub = startHub();
        MealLogActivity log = openMealLog(hub);
        // The camera app, played here: installed and allowed.
        android.app.Application application = RuntimeEnvironment.getApplication();
        // Grants the camera permission and registers an activity for ACTION_IMAGE_CAPTURE, so the
        // app finds a camera to start.
        shadowOf(application).grantPermissions(android.Manifest.permission.CAMERA);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The photo icon opens a two-choice dialog. The left choice leads to the camera.
        log.findViewById(R.id.iv_meal_photo).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        find(log.getSupportFragmentManager(), app.dialogs.DualSelectionDialog.class).getView()
                .findViewById(R.id.label_left).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        byte[] picture = takePicture(log);

        searchAndPick(log, "Rice", "Rice");
        log.findViewById(R.id.btn_log_meal).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MealLog logged = newestLog();
        // The log stores a photo name that resolves under the app's files directory. That file
        // must match the camera's bytes exactly.
        assertNotNull(logged.photo);
        assertTrue(java.util.Arrays.equals(picture,
                java.nio.file.Files.readAllBytes(new java.io.File(log.getFilesDir(), logged.photo).toPath())));
        // Waits until the server's only meal log carries the same photo name.
        waitFor(() -> serverRows("meal_logs").size() == 1
                && logged.photo.equals(serverRows("meal_logs").get(0).getAsJsonObject().get("photo").getAsString()));

        // Back on Today, the meal's details (from the meal widget's list) take a photo not yet logged: Today's
        // photo card shows it.
        log.getSupportFragmentManager().findFragmentById(R.id.meal_log_fragment_frame).getView()
                .findViewById(R.id.btnDone).performClick();
        shadowOf(hub).receiveResult(mealLogIntent, Activity.RESULT_OK, shadowOf(log).getResultIntent());
        // The hub, paused under the meal log, is in front again.
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming the hub runs its resume logic, as happens when it returns to the
        // front.
        instrumentation.callActivityOnPause(hub);
        instrumentation.callActivityOnResume(hub);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        find(hub.getSupportFragmentManager(), app.daldarix.MealWidgetFragment.class).getView()
                .findViewById(R.id.widget_title).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView rows = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()
                .findViewById(R.id.rv_log_list);
        // The first row of the meal list opens that meal's details on the hub.
        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Adds a photo from the details through the same two-choice dialog and the camera.
        hub.findViewById(R.id.ic_add_photo).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        find(hub.getSupportFragmentManager(), app.dialogs.DualSelectionDialog.class).getView()
                .findViewById(R.id.label_left).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        takePicture(hub);
        hub.findViewById(R.id.nav_home).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After going home, the photo card eventually shows an image.
        android.widget.ImageView card = hub.findViewById(R.id.iv_da_quick_log);
        waitFor(() -> card.getDrawable() != null);
    }

    /** The meal logged last (the app keeps one database per process, so earlier tests' meals stay in it). */
    private MealLog newestLog() {
        // The list must not be empty, so that get() below always has a value. The meal with the
        // largest logged_on is picked.
        List<MealLog> logs = new MealDao().getMealLogs(uid);
        assertTrue(!logs.isEmpty());
        return logs.stream().max(java.util.Comparator.comparingLong(m -> m.logged_on)).get();
    }

    /** The logged_on of each meal log the stand-in holds for the user. */
    private List<Long> storedLogs() {
        // Parses the server's get_meals reply and collects each meal_logs row's logged_on, in the
        // order the server lists them.
        List<Long> out = new ArrayList<>();
        JsonParser.parseString(storedMeals()).getAsJsonObject().getAsJsonArray("meal_logs")
                .forEach(row -> out.add(row.getAsJsonObject().get("logged_on").getAsLong()));
        return out;
    }

    private String storedMeals() {
        try {
            // Wraps IOException so that callers, including lambdas and assertion messages, can
            // call this without a throws clause.
            return post(Map.of("script_name", "get_meals", "user_email", email, "user_password", "secret"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
