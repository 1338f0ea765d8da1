/*
 * Backs a searchable food list on top of a local SQLite store: it loads foods and saved combos,
 * trims them by food group, FODMAP component range and problem status, sorts them, and binds each
 * row with a tinted traffic-light dot. updateVisibleItems is the central path: fetchFilteredFoods
 * and loadCombos feed it, isOutOfRange and the row models from getRowModel prune it, and the
 * result goes into displayedItems and into the FoodSuggestionFilter returned by getFilter.
 * Per-item FODMAP results and row models live in resultCache and rowCache, keyed by item id and
 * filled on first use, while the shared field currentTotals is overwritten by whichever scoring or
 * click method ran last. The database methods mostly open a connection, read or write one group of
 * tables (foods, custom foods, combos, recipes, problem foods, challenge results) and close it
 * again, and two of them hand a parameter map to upload task objects.
 */
package app.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.charts.AnalyticsLogger;
import app.charts.ComboMealContents;
import app.charts.FodmapCalculator;
import app.charts.FodmapResultDisplay;
import app.dialogs.FoodDetailDialog;
import upload.tasks.DataUpdateTask;
import upload.tasks.ProblemFoodUploadTask;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Combo;
import com.prirovo.pressdemo.DataTypes.ComboContent;
import com.prirovo.pressdemo.DataTypes.ContentResult;
import com.prirovo.pressdemo.DataTypes.CustomFood;
import com.prirovo.pressdemo.DataTypes.FilterComponent;
import com.prirovo.pressdemo.DataTypes.Fodmap;
import com.prirovo.pressdemo.DataTypes.Food;
import com.prirovo.pressdemo.DataTypes.FoodSynonym;
import com.prirovo.pressdemo.DataTypes.MealContent;
import com.prirovo.pressdemo.DataTypes.ProblemFood;
import com.prirovo.pressdemo.DataTypes.Recipe;
import com.prirovo.pressdemo.DataTypes.RecipeCategoryMappings;
import com.prirovo.pressdemo.DataTypes.RecipeContent;
import com.prirovo.pressdemo.DataTypes.RecipeStep;
import com.prirovo.pressdemo.DataTypes.RecipeTag;
import com.prirovo.pressdemo.DataTypes.RecipeTagMap;
import com.prirovo.pressdemo.DataTypes.Units;
import com.prirovo.pressdemo.FoodSearchAPI.FMFoodSearchAPI;
import com.prirovo.pressdemo.FoodSearchAPI.SearchResult.FMFood;
import com.prirovo.pressdemo.FoodSearchAPI.USDAFoodSearchAPI;
import com.prirovo.pressdemo.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializationContext;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;

// This adapter has three jobs:
//  1) Display a scrollable list of results with per item traffic light symbols
//  2) Notify larger view when an item has been selected
//  3) Cache two item lists and filtered copies of each based upon filter selection
// It also reads and writes the food, combo, recipe and problem food tables.
public class FoodSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Filterable
{
    /**
     * Shared helper from AppSettings; most database methods ask it for a connection and close that
     * connection themselves before returning.
     */
    private final DatabaseHelper dbHelper;
    /**
     * Returned as-is by fetchFilteredFoods when the group and component filter match the last
     * query and this field is non-null.
     */
    public List<? extends FoodSuggestion> foodCache;
    /**
     * Combos from loadCombos, loaded once by updateVisibleItems and appended to the list only when
     * no group and no component filter restrict it.
     */
    public List<? extends FoodSuggestion> comboCache;
    /**
     * Created lazily by getFilter; updateVisibleItems hands it each rebuilt list and re-runs its
     * last query.
     */
    public FoodSuggestionFilter searchFilter;
    private Retrofit appRetrofit;
    private Retrofit usdaRetrofit;
    /**
     * Both API interfaces are passed into every FoodSuggestionFilter that getFilter creates, so
     * text searches can reach the remote food services as well as the local list.
     */
    private FMFoodSearchAPI fmApi;
    private USDAFoodSearchAPI usdaApi;
    /**
     * Challenge results keyed by food id, loaded lazily from ChallengeResultStore on the first
     * bind or first status filter and passed into every row model.
     */
    LinkedHashMap<Integer, Float> thresholds;
    /**
     * Scratch result written by loadResult, isOutOfRange, computeFoodScore, computeComboScore and
     * combo clicks; for a combo with no cached result it keeps the previous value, so what a
     * reader sees depends on which of these ran last.
     */
    private FodmapCalculator.MealResult currentTotals;
    // Display and cache item rows as they become visible
    public List<FoodSuggestion> displayedItems = new ArrayList<>();
    /**
     * Per-item FODMAP totals keyed by item id, with combos stored under their creation time;
     * filled by getContentResult and read back by loadResult, computeComboScore and combo clicks.
     */
    public LinkedHashMap<Long, ContentResult> resultCache = new LinkedHashMap<>();
    /**
     * Row view models built once per item id by getRowModel; removeRowModel evicts one so its next
     * bind rebuilds it.
     */
    public LinkedHashMap<Long, FodmapResultDisplay> rowCache = new LinkedHashMap<>();
    private final FodmapCalculator calculator = new FodmapCalculator();
    /**
     * Seven component ids scored per food; computeFoodScore writes the rounded weight for
     * nutrientIds[i] into nutrientValues[i], so both arrays must stay the same length.
     */
    private final int[] nutrientIds = {1, 2, 3, 4, 6, 7, 8};
    private final int[] nutrientValues = new int[7];
    /**
     * Sum of nutrientValues from the last computeFoodScore call.
     */
    private int totalScore = 0;
    /**
     * Needed to show dialogs and to find the loading view; set through setActivity, and the click
     * and loading methods skip their UI step while it is null.
     */
    private AppCompatActivity activity;
    // Food group and FODMAP component filters
    public int groupId = -2;
    /**
     * FILTER_NONE keeps every row, FILTER_GOOD keeps rows whose problemFlag is 0, and any other
     * value keeps rows whose problemFlag is 1.
     */
    public int statusFilter = FILTER_NONE;
    public FilterComponent componentFilter = FilterComponent.getDefaultNone();
    // Set once a food detail dialog has been opened from this list
    public boolean dialogShowing = false;
    /**
     * When true, onBindViewHolder draws rows that are not highlighted as empty dots and tints
     * every dot with the row model's own colour instead of a score band.
     */
    private boolean highlightMode = false;
    private boolean pendingFlag = false;
    private int lastLoadedCount = 0;
    /**
     * Assigned after any initial load in the constructor, so it is still false while that load
     * runs.
     */
    public boolean metricUnits = false;
    /**
     * 3 matches none of the SORT_ constants, so compareItems falls to its default branch and sorts
     * by label ascending.
     */
    private int sortMode = 3;
    // Filter values of the last uncached foods query
    int cachedGroupId = -100;
    /**
     * Compared by reference in fetchFilteredFoods, so assigning a new FilterComponent with equal
     * fields still forces a new query.
     */
    FilterComponent cachedFilter = FilterComponent.getDefaultNone();

    /**
     * Both Retrofit clients and their API interfaces are built before any loading because
     * updateVisibleItems reaches getFilter, which passes both interfaces into the new filter;
     * building them later would hand the filter nulls.
     */
    public FoodSearchAdapter(boolean loadItems) {
        this.dbHelper = AppSettings.getDatabaseHelper();
        // The public food-data client uses Retrofit's default HTTP client and callback thread,
        // unlike the app client below.
        this.usdaRetrofit = new Retrofit.Builder()
                .baseUrl("https://api.nal.usda.gov/fdc/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        this.usdaApi = usdaRetrofit.create(USDAFoodSearchAPI.class);
        // Logs full request and response bodies of the app's own API calls.
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        logger.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(logger).build();
        this.appRetrofit = new Retrofit.Builder()
                .baseUrl(CustomApplication.getAppContext().getResources().getString(R.string.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                // search results fill the list, so they are handed on on the main thread
                .callbackExecutor(ContextCompat.getMainExecutor(CustomApplication.getAppContext()))
                .build();
        this.fmApi = appRetrofit.create(FMFoodSearchAPI.class);
        // When false, displayedItems stays empty until updateVisibleItems or applyFilters runs.
        if(loadItems) updateVisibleItems();
        metricUnits = !AppSettings.useImperialUnits();
    }


    /**
     * Foods are recomputed through the calculator on each call; combos are read from resultCache
     * through a Gson round trip, which yields a new MealResult built from the cached entry's
     * fields rather than the cached object. A combo with no cached entry returns whatever
     * currentTotals held before.
     */
    private FodmapCalculator.MealResult loadResult(FoodSuggestion item) {
        if(item instanceof Food) {
            currentTotals = calculator.fromFood((Food) item, this);
        } else {
            Combo combo = (Combo) item;
            if(resultCache.containsKey(combo.combo_created_on) ) {
                String resultJson = new Gson().toJson(resultCache.get(combo.combo_created_on));
                currentTotals = new Gson().fromJson(resultJson, FodmapCalculator.MealResult.class);
            }
        }
        return currentTotals;
    }

    /**
     * Maps one Food onto the foods table; epoch_ms is set to the current time rather than taken
     * from the item, and food_synonym is left unset for updateSynonym to fill later. Returns false
     * when insert reports -1.
     */
    private boolean insertFood(SQLiteDatabase db, Food item) {
        ContentValues row = new ContentValues();
        row.put("fid", (long) item.fid);
        row.put("epoch_ms", System.currentTimeMillis());
        row.put("fgid", item.fgid);
        row.put("display", item.display);
        row.put("label", item.label);
        row.put("sublabel", item.sub_label);
        row.put("nu_label", item.nu_label);
        row.put("svg_size", item.serving);
        row.put("svg_size_si", item.serving_si);
        row.put("svg_size_natural", item.serving_natural);
        row.put("cals", item.energy);
        row.put("protein", item.protein);
        row.put("fat", item.fat);
        row.put("carbs", item.carbs);
        row.put("xfruc", item.excess_fructose);
        row.put("lactose", item.lactose);
        row.put("sorbitol", item.sorbitol);
        row.put("mannitol", item.mannitol);
        row.put("inulin", item.inulin);
        row.put("fos", item.fos);
        row.put("gos", item.gos);
        row.put("number_of_logs", item.number_of_logs);
        long newRowId = db.insert("foods", null, row);
        return newRowId != -1;
    }


    /**
     * Case-insensitive label order with the sublabel as tiebreaker, e.g. "apple"/"raw" and
     * "Apple"/"Dried" tie on label, so "Dried" sorts before "raw".
     */
    private static int compareByLabel(FoodSuggestion f1, FoodSuggestion f2) {
        int labelOrder = f1.getSuggestionLabel().compareToIgnoreCase(f2.getSuggestionLabel());
        if (labelOrder == 0) {
            return f1.getSuggestionSubLabel().compareToIgnoreCase(f2.getSuggestionSubLabel());
        } else {
            return labelOrder;
        }
    }

    /**
     * Reads the item through holder.position, which onBindViewHolder sets, so the click acts on
     * the item last bound to that row.
     */
    private void onItemClick(FoodViewHolder holder, View v) {
        // Open details for food, scanned food or combo with FODMAP details
        FoodSuggestion item = displayedItems.get(holder.position);
        // Plain foods go to the detail dialog as their Gson JSON; the dialog is only shown when an
        // activity is set and it is not already added.
        if(item instanceof Food) {
            //detect the item's type here if its food or combo
            Food food = (Food) item;
            String foodJson = new Gson().toJson(food);
            FoodDetailDialog dialog =
                    FoodDetailDialog.newFoodInstanceWithListener(this, foodJson);
            if (activity != null && !dialog.isAdded()) {
                AppUtils.showDialog(activity, dialog);
                setDialogShowing(true);
            }
        } else if(item instanceof BrandNameProvider) {
            long createdMs = System.currentTimeMillis();
            FMFood fmFood = (FMFood) item;
            int svgSi = fmFood.getServing_si();
            if(svgSi == -1) svgSi = 100;
            Food food = new Food(fmFood.getFid(), createdMs, 27, 1, fmFood.getLabel(), fmFood.getSub_label(),
                    "" , "Serving", fmFood.getServing(), svgSi, 1,
                    0,0,0,0,
                    fmFood.getExcess_fructose(), fmFood.getLactose(), fmFood.getSorbitol(), fmFood.getMannitol(), fmFood.getInulin(),
                    fmFood.getFos(), fmFood.getGos(), 0);
            String foodJson = new Gson().toJson(food);
            FoodDetailDialog dialog =
                    FoodDetailDialog.newFoodInstanceWithListener(this, foodJson);
            if (activity != null && !dialog.isAdded()) {
                AppUtils.showDialog(activity, dialog);
            }
            // Unlike the plain food branch, the flag is set here even when no activity is
            // available to show the dialog.
            setDialogShowing(true);
            Log.e("FoodScanner", "send Barcode info for " + ((BrandNameProvider) item).getBrandNameData());
        } else {
            // Anything else is handled as a Combo, and its dialog opens only when resultCache
            // already holds its totals, which getRowModel fills when the row is bound;
            // currentTotals is refreshed from that cache first.
            Combo combo = (Combo) item;
            if(resultCache.containsKey(combo.combo_created_on)) {
                String comboJson = new Gson().toJson(combo);
                String resultJson = new Gson().toJson(resultCache.get(combo.combo_created_on));
                currentTotals = new Gson().fromJson(resultJson, FodmapCalculator.MealResult.class);
                FoodDetailDialog dialog =
                FoodDetailDialog.newComboInstanceWithListener(this, comboJson, resultJson);
                if (activity != null && !dialog.isAdded()) {
                    AppUtils.showDialog(activity, dialog);
                }
            }
        }

        // Both events are logged on every click, whether or not a dialog opened.
        AnalyticsLogger.logEvent("selected_food_from_searchlist");
        AnalyticsLogger.logEvent("opened_food_detail_dialog_from_food_search");
    }

    /**
     * Used with removeIf, so true drops the food. With minIndex and maxIndex both 0 only level 0
     * survives; otherwise a food survives when minIndex <= level <= maxIndex. Example: min_value 3
     * and max_value 7 give indices 1 and 1, so only level 1 stays. Overwrites currentTotals as a
     * side effect.
     */
    private boolean isOutOfRange(int minIndex, int maxIndex, Food item) {
        currentTotals = calculator.fromFood(item, this);
        int score = FodmapResultDisplay.scoreLevel(currentTotals, componentFilter.component_id);
        if(minIndex == maxIndex && maxIndex == 0) {
            // look for items with score > minIndex
            return score > minIndex;
        } else {
            // range of activities
            return score < minIndex || score > maxIndex;
        }
    }

    /**
     * SORT_ACTIVATION_US puts the highest total_percentage first; SORT_ACTIVATION_DS negates the
     * swapped comparison, which comes out lowest first. Label orders here are case-sensitive,
     * unlike compareByLabel, and the activation sorts fill resultCache for every compared item
     * through getContentResult.
     */
    private int compareItems(FoodSuggestion a, FoodSuggestion b) {
        switch(sortMode) {
            case SORT_ACTIVATION_US:
                return -Float.compare(getContentResult(a).total_percentage, getContentResult(b).total_percentage);
            case SORT_ACTIVATION_DS:
                return -Float.compare( getContentResult(b).total_percentage, getContentResult(a).total_percentage);
            case SORT_LABEL_DSC:
                return b.getSuggestionLabel().compareTo(a.getSuggestionLabel());
            default:
                // label ascending
                return a.getSuggestionLabel().compareTo(b.getSuggestionLabel());
        }
    }

    /**
     * Writes created_on plus at most one reference id, the first positive of fid, meal, combo and
     * custom food time in that order, so a record with several set sends only the first.
     * is_problem becomes 1 for any positive value, 0 for zero and JSON null for negatives, e.g. -1
     * sends null; the null is only written because uploadProblemFoods builds its Gson with
     * serializeNulls.
     */
    private static JsonElement serializeProblemFood(ProblemFood problemFood, Type type,
                                               JsonSerializationContext jsonSerializationContext) {
        JsonObject jo = new JsonObject();
        jo.addProperty("created_on", problemFood.created_on);
        if(problemFood.fid > 0) {
            jo.addProperty("fid", problemFood.fid);
        } else if(problemFood.meal_created_on > 0) {
            jo.addProperty("meal_created_on", problemFood.meal_created_on);
        } else if(problemFood.combo_created_on > 0) {
            jo.addProperty("combo_created_on", problemFood.combo_created_on);
        } else if(problemFood.custom_food_created_on > 0) {
            jo.addProperty("custom_food_created_on", problemFood.custom_food_created_on);
        }
        if(problemFood.is_problem > 0 ) {
            jo.addProperty("is_problem", 1 );
        } else if(problemFood.is_problem == 0) {
            jo.addProperty("is_problem", 0 );
        } else {
            jo.addProperty("is_problem", (Character) null );
        }
        return jo;
    }

    // get result chart values for entry
    // Values for the constrained views and results detail
    // dialog are cached for performance.
    private ContentResult getContentResult(FoodSuggestion item) {
        // Foods are computed at their stored serving; combos are expanded into meal contents by
        // ComboMealContents and totalled, and that MealResult is stored under combo_created_on.
        // The entry is then read back under item.getId().
        if(! resultCache.containsKey(item.getId()) ) {
            if(item instanceof Food ){
                Food food = (Food) item;
                resultCache.put(item.getId(),
                        new FodmapCalculator().contentResultFor(food, food.serving));
            } else {
                Combo combo = (Combo) item;
                List<MealContent> mealContent = new ComboMealContents(combo, this).getAllMeals();
                FodmapCalculator.MealResult mealResult = new FodmapCalculator().fromContents(mealContent);
                resultCache.put(combo.combo_created_on, mealResult);

            }

        }
        return  resultCache.get(item.getId());
    }
    // returns the row view model for a fooditem cached for performance.
    private FodmapResultDisplay getRowModel(FoodSuggestion item) {
        // Each row model gets the item's content result, the challenge thresholds and a fresh
        // loadResult; onBindViewHolder and updateVisibleItems both load thresholds before calling
        // here.
        if(! rowCache.containsKey(item.getId()) ) {
            if(item instanceof Food ){
                rowCache.put(item.getId(),new FodmapResultDisplay((Food) item,
                        getContentResult(item), thresholds, this, loadResult(item) ));
            } else {
                rowCache.put(item.getId(),new FodmapResultDisplay((Combo) item,
                        getContentResult(item), thresholds, this, loadResult(item) ));
            }
        }
        return rowCache.get(item.getId());
    }

    /**
     * Sums the rounded per-component weights of a food over the seven nutrientIds, e.g. weights
     * 2.4, 0.6 and five zeros round to 2, 1 and 0 and sum to 3. The array and totalScore are
     * shared fields, so each call replaces the previous food's values.
     */
    private int computeFoodScore(FoodSuggestion item) {
        currentTotals = calculator.fromFood((Food) item, this);
        for(int i=0; i< nutrientIds.length; i++) {
            int id = nutrientIds[i];
            int weight = Math.round(calculator.weightByType(currentTotals, id));
            nutrientValues[i] = weight;
        }
        totalScore = Arrays.stream(nutrientValues).sum();
        return totalScore;
    }

    /**
     * Rounds the combo's total FODMAP from its cached result; without a cache entry it scores
     * whatever currentTotals last held.
     */
    private int computeComboScore(FoodSuggestion item) {
        Combo combo = (Combo) item;
        if(resultCache.containsKey(combo.combo_created_on) ) {
            String resultJson = new Gson().toJson(resultCache.get(combo.combo_created_on));
            currentTotals = new Gson().fromJson(resultJson, FodmapCalculator.MealResult.class);
        }
        int score = Math.round(currentTotals.getFodmapTotal());
        return score;
    }

    /**
     * position is written by onBindViewHolder and read back by the click listener that
     * onCreateViewHolder attaches.
     */
    public class FoodViewHolder extends RecyclerView.ViewHolder {
        public TextView labelView;
        public TextView subLabelView;
        public ImageView trafficLightView;
        public int position;

        public FoodViewHolder(View view) {
            super(view);
            labelView = view.findViewById(R.id.food_search_item_label);
            subLabelView = view.findViewById(R.id.food_search_item_sub_label);
            trafficLightView = view.findViewById(R.id.food_search_item_traffic_light);
        }

    }

    /**
     * Writes the synonym label onto the foods row with the synonym's fid; no row changes when that
     * fid is absent, which is why insertFoods runs this only after inserting every food.
     */
    private boolean updateSynonym(SQLiteDatabase db, FoodSynonym item) {
        ContentValues row = new ContentValues();
        row.put("food_synonym", item.getLabel());
        long n = db.update(
                "foods",
                row,
                "fid = " + item.getFid(),
                null);
        return n != -1;
    }

    /**
     * Changes only svg_size for the given fid; entries already in resultCache and rowCache keep
     * the old serving until they are rebuilt.
     */
    public void updateServing(long fid, int serving) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("svg_size", serving);
        db.update("foods", row, "fid = ?", new String[] {String.valueOf(fid)});
        db.close();
    }

    /**
     * Returns null when no custom food has that creation time; the hidden flag is not checked, so
     * hidden entries are still found.
     */
    public MealContent loadCustomFood(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sqlCommand = String.format(
                "SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s",
                "f_created_ms",
                "label",
                "sublabel",
                "quantity",
                "un_id",
                "ean",
                "foods_custom",
                "f_created_ms",
                id
        );

        Cursor cursor = db.rawQuery(sqlCommand, null);
        MealContent foodItem = null;
        if (cursor.moveToFirst()) {
            foodItem = new MealContent(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getFloat(3),
                    cursor.getInt(4),
                    cursor.getLong(5)
            );
        }
        cursor.close();
        db.close();

        return foodItem;
    }
    /**
     * Returns null when no foods row has the fid.
     */
    public String getFoodLabel(int fid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(
                "SELECT %s FROM %s WHERE %s = %s",
                "label",
                "foods",
                "fid",
                fid);

        Cursor cursor = db.rawQuery(sql, null);
        String label = null;
        if (cursor.moveToFirst()) {
            label = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return label;
    }

    /**
     * Returns null when no foods row has the fid.
     */
    public String getFoodSublabel(int fid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(
                "SELECT %s FROM %s WHERE %s = %s",
                "sublabel",
                "foods",
                "fid",
                fid);

        Cursor cursor = db.rawQuery(sql, null);
        String sublabel = null;
        if (cursor.moveToFirst()) {
            sublabel = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return sublabel;
    }

    /**
     * Only foods with display > 0 are returned. groupId -2 adds no group condition and 13 widens
     * to groups 13, 10 and 3; any other value must match fgid exactly.
     */
    public List<Food> fetchFilteredFoods() {
        Log.i("FoodAdapter", "fetchFoodsSatisfyingFilters");
        // A cache hit needs the same group, the same FilterComponent object and a non-null
        // foodCache; the query itself never uses componentFilter, which isOutOfRange applies
        // afterwards in updateVisibleItems.
        if(cachedGroupId != groupId || cachedFilter != componentFilter || foodCache == null) {
            Log.i("FoodAdapter", "fetchFoodsSatisfyingFilters without cache");
            cachedGroupId = groupId;
            cachedFilter = componentFilter;
            String where_clause = String.format(" WHERE %s > 0",
                    "display");
            // Apply food group filter
            if(groupId != -2) {
                if(groupId == 13){
                    where_clause += String.format(" AND %s IN (%s, %s, %s)",
                            "fgid",
                            13,
                            10,
                            3
                    );
                } else {
                    where_clause += " AND fgid = " + groupId;
                }
            }
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = String.format(
                    "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, " +
                            "%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, " +
                            "%s, %s, %s, %S FROM %s%s",
                    "fid",
                    "epoch_ms",
                    "fgid",
                    "display",
                    "label",
                    "sublabel",
                    "food_synonym",
                    "nu_label",
                    "svg_size",
                    "svg_size_si",
                    "svg_size_natural",
                    "cals",
                    "protein",
                    "fat",
                    "carbs",
                    "xfruc",
                    "lactose",
                    "sorbitol",
                    "mannitol",
                    "inulin",
                    "fos",
                    "gos",
                    "number_of_logs",
                    "foods",
                    where_clause
            );
            // Column positions 0 to 22 follow the SELECT list above and must stay in the order of
            // the Food constructor arguments below.
            Cursor cursorVisibleFoods = db.rawQuery(sql, null);
            List<Food> foods = new ArrayList<>();
            while(cursorVisibleFoods.moveToNext()) {
                int fid = cursorVisibleFoods.getInt(0);
                foods.add(new Food(
                        fid,
                        cursorVisibleFoods.getLong(1),
                        cursorVisibleFoods.getInt(2),
                        cursorVisibleFoods.getInt(3),
                        cursorVisibleFoods.getString(4),
                        cursorVisibleFoods.getString(5),
                        cursorVisibleFoods.getString(6),
                        cursorVisibleFoods.getString(7),
                        cursorVisibleFoods.getInt(8),
                        cursorVisibleFoods.getFloat(9),
                        cursorVisibleFoods.getFloat(10),
                        cursorVisibleFoods.getFloat(11),
                        cursorVisibleFoods.getFloat(12),
                        cursorVisibleFoods.getFloat(13),
                        cursorVisibleFoods.getFloat(14),
                        cursorVisibleFoods.getFloat(15),
                        cursorVisibleFoods.getFloat(16),
                        cursorVisibleFoods.getFloat(17),
                        cursorVisibleFoods.getFloat(18),
                        cursorVisibleFoods.getFloat(19),
                        cursorVisibleFoods.getFloat(20),
                        cursorVisibleFoods.getFloat(21),
                        cursorVisibleFoods.getInt(22)
                ));
                // Add the synonym, if any, as its own Food item
                if(cursorVisibleFoods.getString(6) != null) {
                    // The copy swaps label and synonym, so the synonym is shown as the label and
                    // the original label sits in the synonym slot; both copies share the fid and
                    // every nutrient value, so a food with a synonym appears twice in the list.
                    foods.add(new Food(
                            fid,
                            cursorVisibleFoods.getLong(1),
                            cursorVisibleFoods.getInt(2),
                            cursorVisibleFoods.getInt(3),
                            cursorVisibleFoods.getString(6),
                            cursorVisibleFoods.getString(5),
                            cursorVisibleFoods.getString(4),
                            cursorVisibleFoods.getString(7),
                            cursorVisibleFoods.getInt(8),
                            cursorVisibleFoods.getFloat(9),
                            cursorVisibleFoods.getFloat(10),
                            cursorVisibleFoods.getFloat(11),
                            cursorVisibleFoods.getFloat(12),
                            cursorVisibleFoods.getFloat(13),
                            cursorVisibleFoods.getFloat(14),
                            cursorVisibleFoods.getFloat(15),
                            cursorVisibleFoods.getFloat(16),
                            cursorVisibleFoods.getFloat(17),
                            cursorVisibleFoods.getFloat(18),
                            cursorVisibleFoods.getFloat(19),
                            cursorVisibleFoods.getFloat(20),
                            cursorVisibleFoods.getFloat(21),
                            cursorVisibleFoods.getInt(22)
                    ));
                }
            }
            cursorVisibleFoods.close();
            db.close();
            return foods;
        } else {
            Log.i("FoodAdapter", "fetchFoodsSatisfyingFilters with cache");
            // The cached list object itself is returned, not a copy.
            return (List<Food>) foodCache;
        }
    }

    /**
     * Light Food objects holding only fid, label, sublabel and synonym, for rows with display > 0.
     */
    public List<Food> getDisplayedFoodRows() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(
                "SELECT %s, %s, %s , %s FROM %s WHERE %s > %s",
                "fid",
                "label",
                "sublabel",
                "food_synonym",
                "foods",
                "display",
                0
        );
        Cursor cursor = db.rawQuery(sql, null);

        List<Food> foods = new ArrayList<>();
        while(cursor.moveToNext()) {
            foods.add(new Food(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3)
            ));
        }

        cursor.close();
        db.close();
        return foods;
    }

    /**
     * Returns results for the current user whose food_id is negative, in challenge creation order;
     * when one food_id has several results, the later one overwrites the value but the key keeps
     * its first position in the LinkedHashMap.
     */
    public LinkedHashMap<Integer, Float> getChallengeResults() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(
                "SELECT %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %d AND %s < 0 ORDER BY %s",
                "food_id",
                "result",
                "challenge_results",
                "challenges",
                "challenge_created_on",
                "challenge_results",
                "uid",
                AppSettings.getUserId(),
                "food_id",
                "challenge_created_on"
        );
        Cursor cursor = db.rawQuery(sql, null);
        LinkedHashMap<Integer, Float> results = new LinkedHashMap<>();
        while(cursor.moveToNext()) {
            results.put(cursor.getInt(0), cursor.getFloat(1));
        }
        cursor.close();
        return results;
    }

    /**
     * Only rows with uploaded = 0, which are the ones uploadProblemFoods sends.
     */
    public List<ProblemFood> getProblemFoods() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(
                "SELECT %s,%s,%s,%s,%s,%s FROM %s WHERE %s = 0",
                "created_on",
                "fid",
                "meal_created_on",
                "combo_created_on",
                "custom_food_created_on",
                "is_problem",
                "problem_foods",
                "uploaded"
        );

        Cursor cursor = db.rawQuery(sql, null);
        List<ProblemFood> list = new ArrayList<>();
        while(cursor.moveToNext()) {
            list.add(new ProblemFood(
                    cursor.getLong(0),
                    cursor.getInt(1),
                    cursor.getLong(2),
                    cursor.getLong(3),
                    cursor.getLong(4),
                    cursor.getInt(5)
            ));
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Only the first positive id in the order fid, meal, combo, custom food is used; if none is
     * positive it returns null without querying. Of several matching rows the one with the newest
     * created_on is returned.
     */
    public ProblemFood findProblemFood(int fid, long mealId, long comboId, long customId){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String whereClause = "";
        if (fid > 0) {
            whereClause = "fid = " + fid;
        } else if (mealId > 0) {
            whereClause = "meal_created_on = " + mealId;
        } else if (comboId > 0) {
            whereClause = "combo_created_on = " + comboId;
        } else if(customId > 0) {
            whereClause = "custom_food_created_on = " + customId;
        } else {
           db.close();
           return null;
        }
        String query = String.format(
                "SELECT %s,%s,%s,%s,%s,%s FROM %s WHERE %s ORDER BY %s DESC",
                "created_on",
                "fid",
                "meal_created_on",
                "combo_created_on",
                "custom_food_created_on",
                "is_problem",
                "problem_foods",
                whereClause,
                "created_on"
        );

        Cursor cursor = db.rawQuery(query,null);
        ProblemFood problemFood = null;
        if( cursor.moveToFirst()) {
            problemFood = new ProblemFood(
                    cursor.getLong(0),
                    cursor.getInt(1),
                    cursor.getLong(2),
                    cursor.getLong(3),
                    cursor.getLong(4),
                    cursor.getInt(5)
            );
        }
        cursor.close();
        db.close();
        return problemFood;

    }

    /**
     * Filters the tag map to this recipe in a subquery, then joins the tag text by rtid; the
     * recipe title comes from the argument, not the database.
     */
    public List<RecipeCategoryMappings> getRecipeTagMappings(Recipe item) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(
                "SELECT rt.%s, %s, %s FROM (SELECT %s, %s FROM %s WHERE %s=%s) as rt JOIN %s ON rt.%s=%s.%s",
                "rtid",
                "recipe_created_on",
                "tag_text",
                "rtid",
                "recipe_created_on",
                "recipe_tag_map",
                "recipe_created_on",
                item.recipe_created_on,
                "recipe_tags",
                "rtid",
                "recipe_tags",
                "rtid"
        );

        Cursor cursor = db.rawQuery(sql, null);
        List<RecipeCategoryMappings> list = new ArrayList<>();
        while( cursor.moveToNext()) {
            list.add(new RecipeCategoryMappings(
                    cursor.getLong(1),
                    cursor.getInt(0),
                    item.title,
                    cursor.getString(2)
            ));
        }

        cursor.close();
        db.close();
        return list;

    }

    /**
     * Counts every foods row, including those with display 0.
     */
    public int countFoods() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(
                "SELECT COUNT(*) FROM %s",
                "foods"
        );

        Cursor cursor = db.rawQuery(sql, null);
        int count = 0;
        if(cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Pairs a foods column with the SharedPreferences key its maximum is saved under.
     */
    private class NutrientPref {
        public NutrientPref(String column, String prefKey) {
            this.column = column;
            this.prefKey = prefKey;
        }
        public String column;
        public String prefKey;
    }

    /**
     * Stores the largest value of each listed column under its key through one editor, applied
     * once after the loop; a connection is opened and closed per column. The key strings must
     * match whatever reads these preferences, spelling included.
     */
    public void saveNutrientMaxima() {
        NutrientPref []  nutrientPrefs = new NutrientPref [] {
                new NutrientPref("xfruc", "max excess fructose" ),
                new NutrientPref("lactose", "max lactose" ),
                new NutrientPref("sorbitol", "max sorbitol" ),
                new NutrientPref("mannitol", "max manntiol" ),
                new NutrientPref("inulin", "max inulin" ),
                new NutrientPref("fos", "max fos" ),
                new NutrientPref("gos", "max gos" ),
                new NutrientPref("protein", "max protein" ),
                new NutrientPref("carbs", "max carbs" ),
                new NutrientPref("fat", "max fat" ),
                new NutrientPref("cals", "max energy" )
        };
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        for(int i = 0; i < nutrientPrefs.length; ++i) {
            NutrientPref item = nutrientPrefs[i];

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = String.format(
                    "SELECT MAX(%s) FROM %s",
                    item.column,
                    "foods"
            );
            Cursor cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            float maxValue = cursor.getFloat(0);
            cursor.close();
            db.close();

            editor.putFloat(item.prefKey, maxValue);
        }
        editor.apply();
    }

    /**
     * Marks the custom food hidden locally, which drops it from loadMealContents, then passes the
     * same change to postHiddenCustomFood for the server.
     */
    public void hideCustomFood(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues row = new ContentValues();
        row.put("hidden", 1);
        db.update(
                "foods_custom",
                row,
                "f_created_ms = " + id,
                null
        );
        db.close();
        //server update
        postHiddenCustomFood(id);
    }

    /**
     * Builds a one-element JSON array by hand, e.g. id 42 gives
     * [{"custom_food_created_on":42,"hidden":1}], and passes it with the stored email and password
     * preferences to DataUpdateTask.
     */
    public void postHiddenCustomFood(long id) {
        String items = String.format(
                "[{\"%s\":%s,\"%s\":%s}]",
                "custom_food_created_on",
                id,
                "hidden",
                1
        );
        Map<String, String> jsonParams = new HashMap<>();
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(CustomApplication.getAppContext());
        jsonParams.put("script_name", "update_custom_foods.php");
        jsonParams.put("user_email", preferences.getString("email", ""));
        jsonParams.put("user_password", preferences.getString("pwd", ""));
        jsonParams.put("post_data", items);

        new DataUpdateTask("CustomFood").execute(jsonParams);
    }

    /**
     * Writes combos and their contents in one transaction and marks each combo uploaded. The
     * returned count adds every combo and content row attempted, e.g. 2 combos with 5 contents
     * return 7, whether or not each insert succeeded.
     */
    public int insertCombos(List<Combo> combos, List<ComboContent> comboContents) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        int count = 0;
        for(Combo combo : combos ) {
            ContentValues row = new ContentValues();
            row.put("c_created_ms", combo.combo_created_on);
            row.put("label", combo.label);
            row.put("sublabel", combo.sub_label);
            row.put("recipe_svg_nu", combo.recipe_servings_nu);
            row.put("serving_size_nu", combo.serving_size_nu);
            row.put("nu_label", combo.nu_label);
            row.put("uploaded", 1);
            db.insert("combos", null, row);
            count++;
        }

        for(ComboContent contents : comboContents) {
            ContentValues row = new ContentValues();
            row.put("c_created_ms", contents.combo_created_on );
            row.put("ing_combo_id", contents.ingredient_combo_id );
            row.put("fid", contents.fid );
            row.put("quantity", contents.amount );
            row.put("un_id", contents.units_id );
            db.insert("combo_contents", null, row);
            count++;
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return count;
    }

    /**
     * No transaction here, so each insert commits on its own; ean is only written when it is
     * non-zero.
     */
    public void insertCustomFoods(List<CustomFood> customFoods, boolean uploaded) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for(CustomFood customFood : customFoods) {
            ContentValues row = new ContentValues();
            row.put("f_created_ms", customFood.custom_food_created_on);
            row.put("label", customFood.label);
            row.put("sublabel", customFood.sub_label);
            row.put("quantity", customFood.default_quantity);
            row.put("un_id", customFood.default_units_id);
            row.put("hidden", customFood.hidden);
            if(customFood.ean != 0) {
                row.put("ean", customFood.ean);
            }
            row.put("uploaded", uploaded ? 1 : 0);
            db.insert("foods_custom", null, row);
        }
        db.close();
    }

    /**
     * Foods with an empty label are skipped, and all inserts and synonym updates share one
     * transaction.
     */
    public void insertFoods(List<Food> foods, List<FoodSynonym> foodSynonyms) {
        // insert the food into the database as-is
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        for(Food food : foods) {
            if(! food.label.isEmpty()) {
                insertFood(db, food);
            }
        }
        // Synonyms must be inserted after all foods.
        if(foodSynonyms != null) {
            for(FoodSynonym synonym : foodSynonyms) {
                updateSynonym(db, synonym);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Records a locally created problem flag with uploaded = 0 so getProblemFoods returns it for
     * the next upload.
     */
    public void insertProblemFood(ProblemFood item) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues row = new ContentValues();
        row.put("created_on", item.created_on);
        row.put("fid", item.fid);
        row.put("meal_created_on", item.meal_created_on);
        row.put("combo_created_on", item.combo_created_on);
        row.put("custom_food_created_on", item.custom_food_created_on);
        row.put("is_problem", item.is_problem);
        row.put("uploaded", 0);
        db.insert("problem_foods", null, row);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }


    /**
     * Does nothing when no activity is set or the activity has no loading container.
     */
    public void setLoadingVisible(boolean loadingVisible)
    {
        if(activity != null)
        {
            View loadingContainer = activity.findViewById(R.id.food_search_loading_container);
            if(loadingContainer != null) {
                loadingContainer.setVisibility((loadingVisible ? View.VISIBLE : View.GONE));
            }
        }
    }



    /**
     * Stores rows already marked uploaded = 1, so getProblemFoods never returns them for upload;
     * the count is the number of rows attempted.
     */
    public int insertProblemFoods(List<ProblemFood> problemFoods) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        int count = 0;
        for(ProblemFood item : problemFoods) {
            ContentValues row = new ContentValues();
            row.put("created_on", item.created_on);
            row.put("fid", item.fid);
            row.put("meal_created_on", item.meal_created_on);
            row.put("combo_created_on", item.combo_created_on);
            row.put("custom_food_created_on", item.custom_food_created_on);
            row.put("is_problem", item.is_problem);
            row.put("uploaded", 1);
            db.insert("problem_foods", null, row);
            count++;
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return count;
    }

    /**
     * One transaction across five tables; the returned count totals the rows attempted in all of
     * them.
     */
    public int insertRecipeData(List<Recipe> recipes,
                                List<RecipeContent> recipeContents,
                                List<RecipeStep> recipeSteps,
                                List<RecipeTag> recipeTags,
                                List<RecipeTagMap> recipeTagMaps) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        int count = 0;
        for(Recipe recipe : recipes) {
            ContentValues row = new ContentValues();
            row.put("r_created_ms", recipe.recipe_created_on);
            row.put("c_created_ms", recipe.combo_created_on);
            row.put("title", recipe.title);
            row.put("subtitle", recipe.subtitle);
            row.put("prep_time", recipe.prep_time);
            row.put("cook_time", recipe.cook_time);
            row.put("fact_tip", recipe.fact_or_tip);
            row.put("image_url", recipe.image_url);
            row.put("servings", recipe.servings);
            db.insert("recipes", null, row);
            count++;
        }

        for(RecipeContent content : recipeContents) {
            ContentValues row = new ContentValues();
            row.put("r_created_ms", content.recipe_created_on);
            row.put("label", content.label);
            row.put("quantity", content.quantity);
            row.put("units_id", content.units_id);
            db.insert("recipe_content", null, row);
            count++;
        }

        for(RecipeStep step : recipeSteps) {
            ContentValues row = new ContentValues();
            row.put("r_created_ms", step.recipe_created_on);
            // Steps reuse the c_created_ms and title columns for step number and step text;
            // getRecipeSteps reads them back in that layout and orders by c_created_ms, which is
            // the step number.
            row.put("c_created_ms", step.step_number);
            row.put("title", step.step_text);
            db.insert("recipe_steps", null, row);
            count++;
        }

        for(RecipeTag tag : recipeTags) {
            ContentValues row = new ContentValues();
            row.put("rtid", tag.rtid);
            row.put("t_created_ms", tag.tag_created_on);
            row.put("tag_text", tag.text);
            db.insert("recipe_tags", null, row);
            count++;
        }

        for(RecipeTagMap tagMap : recipeTagMaps) {
            ContentValues row = new ContentValues();
            row.put("rtmid", tagMap.rtmid);
            row.put("created_on", tagMap.created_on);
            // A tag map with rtid 0 is stored with rtid 11.
            if(tagMap.rtid == 0) {
                row.put("rtid", 11 );
            } else {
                row.put("rtid", tagMap.rtid );
            }
            row.put("recipe_created_on", tagMap.recipe_created_on );
            db.insert("recipe_tag_map", null, row);
            count++;
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return count;
    }

    /**
     * Later calls return the same filter object, so updateVisibleItems and the search view share
     * its items and lastConstraint.
     */
    @Override
    public Filter getFilter()
    {
        if(searchFilter == null || searchFilter.lastConstraint == "null") {
            // a search after an empty one looks through the whole list, not the rows that one showed
            searchFilter = new FoodSuggestionFilter(searchFilter == null ? displayedItems : searchFilter.items, this,
                    usdaApi, fmApi);
        }
        return searchFilter;
    }

    @Override
    public int getItemCount()
    {
        // A null displayedItems counts as an empty list.
        return displayedItems != null ? displayedItems.size() : 0;
    }

    /**
     * Evicts one row model and redraws every row, so that item's model is rebuilt on its next
     * bind; its resultCache entry is kept.
     */
    public void removeRowModel(long id) {
        rowCache.remove(id);
        notifyDataSetChanged();
    }

    /**
     * Flags every problem_foods row as uploaded, not only the rows that the last upload sent.
     */
    public void markProblemFoodsUploaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("uploaded", 1);
        db.update(
                "problem_foods",
                row,
                null,
                null
        );
        db.close();
    }

    /**
     * NULL_EAN leaves ean unset; returns the new row id, or -1 when the insert fails.
     */
    public long insertCustomFoodWithEan(long createdMillis, String label, String sublabel, float quantity, int unitsId, long ean) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("f_created_ms", createdMillis);
        row.put("label", label);
        row.put("sublabel", sublabel);
        row.put("quantity", quantity);
        row.put("un_id", unitsId);
        row.put("hidden", 0);
        if(ean != NULL_EAN) {
            row.put("ean", ean);
        }
        row.put("uploaded", 0);

        long newRowId = db.insert("foods_custom", null, row);
        db.close();
        return newRowId;
    }

    /**
     * Redraws every row so the dot style switches at once.
     */
    public void setHighlightMode(boolean value) {
        highlightMode = value;
        notifyDataSetChanged();
    }

    /**
     * Labels are cut to 35 and sublabels to 15 characters. Scanned items get a fixed scanner icon;
     * every other row gets a dot whose shape and colour come from its row model and, outside
     * highlight mode, from a score computed on each bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        boolean darkMode = false;

        FoodSuggestion item = displayedItems.get(position);
        FoodViewHolder foodViewHolder = (FoodViewHolder) holder;
        foodViewHolder.position = position;

        // Set the item's label text
        foodViewHolder.labelView.setText(AppUtils.truncate(item.getSuggestionLabel(), 35));
        foodViewHolder.subLabelView.setText(AppUtils.truncate(item.getSuggestionSubLabel(), 15));

        // Initialize traffic light image
        if (thresholds == null) thresholds = new ChallengeResultStore().getFoodResults();

        if (item instanceof BrandNameProvider) {
            foodViewHolder.trafficLightView.setImageDrawable(
                    activity.getResources().getDrawable(R.drawable.ic_foodscanner)
            );

        } else {
            FodmapResultDisplay rowViewModel = getRowModel(item);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());

            // Dark mode is assumed when no theme colour is stored, because the default equals
            // colorPrimaryNight.
            int userProfileColor = sp.getInt("Color theme. Dark/Light mode.", R.color.colorPrimaryNight);
            if (userProfileColor == R.color.colorPrimaryNight) {
                darkMode = true;
            } else {
                darkMode = false;
            }
            Resources appRes = CustomApplication.getAppContext().getResources();
            Drawable drawable;
            int color;

            if (highlightMode && !rowViewModel.highlighted) {
                drawable = ResourcesCompat.getDrawable(appRes, R.drawable.ic_dot_empty_thick, null);
            } else {
                drawable = ResourcesCompat.getDrawable(appRes, R.drawable.ic_dot_full_blue, null);
            }
            // mutate gives this drawable its own state, so tinting it does not tint other dots
            // loaded from the same resource.
            drawable = drawable.mutate();
            drawable = DrawableCompat.wrap(drawable);
            if (highlightMode) {
                DrawableCompat.setTint(drawable, appRes.getColor(rowViewModel.colorRes));
            } else {
                int score;
                if (item instanceof Food) {
                    score = computeFoodScore(item);
                    // Food scores above 20 are high and above 5 medium, e.g. a score of 12 is
                    // medium; low scores use mealPrimary in both themes.
                    if (score > 20) {
                        if (darkMode) {
                            color = ContextCompat.getColor(CustomApplication.getAppContext(), R.color.resultHighDark);
                        } else {
                            color = ContextCompat.getColor(CustomApplication.getAppContext(), R.color.resultHigh);
                        }
                    } else if (score > 5) {
                        if (darkMode) {
                            color = ContextCompat.getColor(CustomApplication.getAppContext(), R.color.resultMedDark);
                        } else {
                            color = ContextCompat.getColor(CustomApplication.getAppContext(), R.color.resultMed);
                        }
                    } else {
                        color = ContextCompat.getColor(CustomApplication.getAppContext(), R.color.mealPrimary);
                    }
                } else {
                    score = computeComboScore(item);
                    // Combos use wider bands: above 70 high and above 40 medium, e.g. a score of
                    // 55 is medium.
                    if (score > 70) {
                        if (darkMode) {
                            color = ContextCompat.getColor(CustomApplication.getAppContext(), R.color.resultHighDark);
                        } else {
                            color = ContextCompat.getColor(CustomApplication.getAppContext(), R.color.resultHigh);
                        }
                    } else if (score > 40) {
                        if (darkMode) {
                            color = ContextCompat.getColor(CustomApplication.getAppContext(), R.color.resultMedDark);
                        } else {
                            color = ContextCompat.getColor(CustomApplication.getAppContext(), R.color.resultMed);
                        }
                    } else {
                        color = ContextCompat.getColor(CustomApplication.getAppContext(), R.color.mealPrimary);
                    }
                }
                DrawableCompat.setTint(drawable, color);

            }
            foodViewHolder.trafficLightView.setImageDrawable(drawable);
        }
    }

    /**
     * Each holder gets one click listener for its lifetime, which reads the holder's position at
     * click time.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_food_search, parent, false);
        FoodViewHolder holder = new FoodViewHolder(itemView);
        itemView.setOnClickListener(view ->
        {
            onItemClick(holder, view);
        });
        return holder;
    }



    /**
     * Rebuilds the list right away from the new values; each call also re-applies the last search
     * text through updateVisibleItems.
     */
    public void applyFilters(int groupId, FilterComponent filter, int statusFilter) {
        this.groupId = groupId;
        this.componentFilter = filter;
        this.statusFilter = statusFilter;
        updateVisibleItems();
        notifyDataSetChanged();
    }

    /**
     * Removes every foods row; resultCache, rowCache and displayedItems are not cleared.
     */
    public void clearFoods() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM foods");
        db.close();
    }

    /**
     * Returns an empty list when the recipe's combo is not in the database.
     */
    public List<MealContent> getRecipeMeals(Recipe recipe) {
        Combo combo = getComboById(recipe.combo_created_on);
        if(combo != null) {
            return new ComboMealContents(combo, this).getAllMeals();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * All combos, with no filtering, as FoodSuggestion items.
     */
    public List<FoodSuggestion> loadCombos() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format("SELECT %s, %s, %s, %s, %s, %s   FROM %s ",
                "c_created_ms",
                "label",
                "sublabel",
                "serving_size_nu",
                "recipe_svg_nu",
                "nu_label",
                "combos"
        );

        Cursor cursor = db.rawQuery(sql, null);
        List<FoodSuggestion> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            items.add(new Combo(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getFloat(3),
                    cursor.getFloat(4),
                    cursor.getString(5)
            ));
        }

        cursor.close();
        db.close();
        return items;
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    public int getSortMode() {
        return sortMode;
    }

    // update filtered views and repopulate preserving use choices
    public void updateVisibleItems() {
        // Steps run in order: load combos, query foods, drop foods outside the component range,
        // apply the status filter, append combos, sort the whole list, then hand it to the search
        // filter and re-run the last search.
        Log.i("FoodAdapter", "updateVisibleItems");
        if (comboCache == null && componentFilter.isNoneFilter()) {
            // load the combos once, only while no component filter is set
            comboCache = loadCombos();
        }
        List<Food> newVisibleFoods =  fetchFilteredFoods();
        // drop foods outside the activation range
        int minIndex = toMinIndex(componentFilter.min_value);
        int maxIndex = toMaxIndex(componentFilter.max_value);
        // removeIf works on the list from fetchFilteredFoods, which on a cache hit is foodCache
        // itself.
        newVisibleFoods.removeIf(item ->  isOutOfRange(minIndex, maxIndex, item));

        displayedItems = new ArrayList<>();
        if(statusFilter != FILTER_NONE) {
            // apply status filter to the foods
            List<FoodSuggestion> filteredList = new ArrayList<>();
            // Row models need thresholds, so they are loaded before the first getRowModel call
            // below.
            if (thresholds == null) thresholds = new ChallengeResultStore().getFoodResults();
            if(statusFilter == FILTER_GOOD) {
                for(Food food : newVisibleFoods ) {
                    FodmapResultDisplay rowModel = getRowModel(food);
                    if(rowModel != null) {
                        if(rowModel.problemFlag == 0 ) {
                            filteredList.add(food);
                        }
                    }
                }
            } else {
                for(Food food : newVisibleFoods ) {
                    FodmapResultDisplay rowModel = getRowModel(food);
                    if(rowModel != null) {
                        if(rowModel.problemFlag ==  1 ) {
                            filteredList.add(food);
                        }
                    }
                }
            }
            displayedItems = filteredList;
        } else {
            displayedItems.addAll(newVisibleFoods);
        }

        // Combos are only shown when groupId is -2 or -1 and no component filter is set; under
        // that condition the block above has already loaded comboCache, so it is non-null here.
        if( (groupId == -2 || groupId == -1 )
                && componentFilter.isNoneFilter()
        ) {
            if(statusFilter != FILTER_NONE) {
                List<FoodSuggestion> filteredList = new ArrayList<>();
                if (statusFilter == FILTER_GOOD) {
                    for (FoodSuggestion r : comboCache) {
                        FodmapResultDisplay rowModel = getRowModel(r);
                        if (rowModel != null) {
                            if (rowModel.problemFlag == 0) {
                                filteredList.add(r);
                            }
                        }
                    }
                } else {
                    for (FoodSuggestion r : comboCache) {
                        FodmapResultDisplay rowModel = getRowModel(r);
                        if (rowModel != null) {
                            if (rowModel.problemFlag == 1) {
                                filteredList.add(r);
                            }
                        }
                    }
                }
                displayedItems.addAll(filteredList);
            } else {
                displayedItems.addAll(comboCache);
            }
        }

        // Foods and combos are sorted together by the current sortMode.
        Collections.sort(displayedItems, (item1, item2) -> compareItems(item1, item2));

        FoodSuggestionFilter foodFilter = (FoodSuggestionFilter) getFilter();
        // alert filter of changed conditions
        foodFilter.setSearching(! componentFilter.isNoneFilter());
        foodFilter.setItems(displayedItems);
        // Re-applying the last search text keeps the user's query in effect after the filters
        // change.
        if (foodFilter.lastConstraint != null) {
            foodFilter.filter(foodFilter.lastConstraint);
        }
    }

    public void setDialogShowing(boolean value) {
        dialogShowing = value;
    }

    // get custom foods, food synonyms and display foods as MealContent items
    public List<FoodSuggestion> loadMealContents() {
        // food amounts are shown in either metric or imperial units
        boolean imperialUnits = AppSettings.useImperialUnits();
        // Builds one list from three queries: visible custom foods, synonyms of displayed foods,
        // and the displayed foods themselves.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<FoodSuggestion> contents = new ArrayList<>();
        String sqlCommand = String.format(
                "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, " +
                        "%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, " +
                        "%s, %s, %s FROM %s WHERE %s > 0",
                "fid",
                "epoch_ms",
                "fgid",
                "display",
                "label",
                "sublabel",
                "food_synonym",
                "nu_label",
                "svg_size",
                "svg_size_si",
                "svg_size_natural",
                "cals",
                "protein",
                "fat",
                "carbs",
                "xfruc",
                "lactose",
                "sorbitol",
                "mannitol",
                "inulin",
                "fos",
                "gos",
                "foods",
                "display"
        );

        String customFoodsSql = String.format(
                "SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = 0",
                "f_created_ms",
                "label",
                "sublabel",
                "quantity",
                "un_id",
                "ean",
                "foods_custom",
                "hidden"
        );
        Cursor customFoodsCursor = db.rawQuery(customFoodsSql, null);
        while (customFoodsCursor.moveToNext()) {
            // add all custom foods first
            if (customFoodsCursor.getLong(0) == 0) {
                // A custom food whose creation time is 0 is skipped.
                continue;
            } else {
                long id = customFoodsCursor.getLong(0);
                String label = customFoodsCursor.getString(1);
                String sublabel = customFoodsCursor.getString(2);
                float quantity = customFoodsCursor.getFloat(3);
                int unitId = customFoodsCursor.getInt(4);
                long ean = customFoodsCursor.getLong(5);
                contents.add(new MealContent(id, label, sublabel, quantity, unitId, ean));
            }
        }

        // display only non-null synonyms.
        Cursor result = db.rawQuery(sqlCommand, null);

        while (result.moveToNext()) {
            // add synonyms as second label
            if (result.getString(6) != null) {
                int userId = AppSettings.getUserId();
                long id = result.getLong(1);
                int stableId = result.getInt(0);
                String label = result.getString(6);
                String sublabel = result.getString(5);
                // Synonym quantity is svg_size read as an integer and is always given in grams,
                // unlike the display foods below.
                float quantity = result.getInt(8);
                contents.add(new MealContent(userId, id, stableId, label, sublabel, quantity, Units.WEIGHT_GRAMS));
            }
        }
        result.close();

        // finally add display foods
        String mealsLabels = String.format(
                // group by not to double count foods
                "SELECT %s.%s, %s, %s, %s, %s, %s FROM %s " +
                        "LEFT OUTER JOIN (SELECT * from %s) USING (%s) " +
                        "WHERE %s > 0 GROUP BY %s.%s , %s.%s order by %s.%s ",
                "foods",
                "fid",
                "label",
                "sublabel",
                "svg_size",
                "display",
                "number_of_logs",
                "foods",
                "meal_contents",
                "fid",
                "display",
                "foods",
                "label",
                "foods",
                "fid",
                "foods",
                "fid"
        );


        // The LEFT OUTER JOIN keeps foods that never appear in meal_contents, and GROUP BY label
        // and fid collapses the joined rows back to one per food.
        Cursor mealsCursor = db.rawQuery(mealsLabels, null);

        while (mealsCursor.moveToNext()) {
            // pull from display foods only
            long fid = mealsCursor.getLong(0);
            String label = mealsCursor.getString(1);
            String sublabel = mealsCursor.getString(2);
            float quantity = mealsCursor.getFloat(3);
            // grams to ounces
            if (imperialUnits) quantity /= Units.GRAM_PER_OUNCE;
            // The units must match the conversion just above, so quantity and units change
            // together.
            int units = imperialUnits ? Units.WEIGHT_OUNCES : Units.WEIGHT_GRAMS;
            int type = mealsCursor.getInt(4);
            int numberOfLogs = mealsCursor.getInt(5);
            contents.add(new MealContent(fid, label, sublabel, quantity, units, false, type, numberOfLogs));
        }

        // sort the list by label then sublabel
        Collections.sort(contents, (f1, f2) -> compareByLabel(f1, f2));
        mealsCursor.close();
        db.close();
        return contents;
    }

    /**
     * Sends every not-yet-uploaded problem food as one JSON array. With nothing to send it calls
     * setLoading(true) on the listener and returns without creating a task.
     */
    public void uploadProblemFoods(LoadingListener loadingListener) {
        List<ProblemFood> problemFoods = getProblemFoods();
        if(problemFoods.size() == 0 ) {
            if( loadingListener != null ) {
                loadingListener.setLoading(true);
            }
            return;
        }
        // The custom serializer replaces Gson's field-by-field output with the shape built in
        // serializeProblemFood.
        JsonSerializer<ProblemFood> serializer =
                (problemFood, type, jsonSerializationContext) ->
                        serializeProblemFood(problemFood, type, jsonSerializationContext);
        Gson gson = new GsonBuilder().serializeNulls()
                .registerTypeAdapter(ProblemFood.class, serializer).create();
        String postData = gson.toJson(problemFoods);
        Map<String, String> jsonParams = new LinkedHashMap<>();
        jsonParams.put("script_name", "insert_problem_foods.php");
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(CustomApplication.getAppContext());
        jsonParams.put("user_email", preferences.getString("email", ""));
        jsonParams.put("user_password", preferences.getString("pwd", ""));
        jsonParams.put("post_data", postData);

        ProblemFoodUploadTask task = new ProblemFoodUploadTask(loadingListener);
        task.execute(jsonParams);
    }

    /**
     * Ingredients for one recipe, with no ORDER BY, so their order is whatever SQLite returns.
     */
    public List<RecipeContent> getRecipeIngredients(long createdOn) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(
                "SELECT %s, %s, %s, %s FROM %s where %s = %s",
                "r_created_ms",
                "label",
                "quantity",
                "units_id",
                "recipe_content",
                "r_created_ms",
                createdOn
        );

        Cursor cursor = db.rawQuery(sql, null);
        List<RecipeContent> contents = new ArrayList<>();
        while (cursor.moveToNext()) {
            long recipeId = cursor.getLong(0);
            float quantity = cursor.getFloat(2);
            int unitsId = cursor.getInt(3);
            String label = cursor.getString(1);
            contents.add(new RecipeContent(recipeId, quantity, unitsId, label));
        }

        cursor.close();
        db.close();
        return contents;

    }

    public List<RecipeStep> getRecipeSteps(long createdOn) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(
                "SELECT %s, %s, %s FROM %s where %s = %s ORDER BY %s",
                "r_created_ms",
                "c_created_ms",
                "title",
                "recipe_steps",
                "r_created_ms",
                createdOn,
                "c_created_ms"
        );

        Cursor cursor = db.rawQuery(sql, null);
        List<RecipeStep> list = new ArrayList<>();
        while(cursor.moveToNext()) {
            list.add(new RecipeStep(
                    cursor.getLong(0),
                    cursor.getFloat(1),
                    cursor.getString(2)
            ));
        }

        cursor.close();
        db.close();
        return list;
    }

    /**
     * All recipes, with no ORDER BY.
     */
    public List<Recipe> getRecipes() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(
                "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s",
                "r_created_ms",
                "title",
                "subtitle",
                "prep_time",
                "cook_time",
                "fact_tip",
                "c_created_ms",
                "image_url",
                "servings",
                "recipes"
        );

        Cursor cursor = db.rawQuery(sql, null);
        List<Recipe> list = new ArrayList<>();
        while(cursor.moveToNext()) {
            list.add(new Recipe(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getInt(3),
                    cursor.getInt(4),
                    cursor.getString(5),
                    cursor.getLong(6),
                    cursor.getString(7),
                    cursor.getInt(8)
            ));
        }

        cursor.close();
        db.close();
        return list;
    }

    /**
     * Returns null when no row has the fid; unlike fetchFilteredFoods it ignores display and adds
     * no synonym copy.
     */
    public Food getFoodById(int food_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(
                "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s," +
                        " %s, %s, %s, %s, %s, %s, %s, %s, %s  FROM %s WHERE %s = %s",
                "fid",
                "epoch_ms",
                "fgid",
                "display",
                "label",
                "sublabel",
                "food_synonym",
                "nu_label",
                "svg_size",
                "svg_size_si",
                "svg_size_natural",
                "cals",
                "protein",
                "fat",
                "carbs",
                "xfruc",
                "lactose",
                "sorbitol",
                "mannitol",
                "inulin",
                "fos",
                "gos",
                "number_of_logs",
                "foods",
                "fid",
                food_id
        );

        Cursor cursor = db.rawQuery(sql, null);
        Food food = null;
        if (cursor.moveToFirst()) {
            food = new Food(
                    cursor.getInt(0),
                    cursor.getLong(1),
                    cursor.getInt(2),
                    cursor.getInt(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getInt(8),
                    cursor.getFloat(9),
                    cursor.getFloat(10),
                    cursor.getFloat(11),
                    cursor.getFloat(12),
                    cursor.getFloat(13),
                    cursor.getFloat(14),
                    cursor.getFloat(15),
                    cursor.getFloat(16),
                    cursor.getFloat(17),
                    cursor.getFloat(18),
                    cursor.getFloat(19),
                    cursor.getFloat(20),
                    cursor.getFloat(21),
                    cursor.getInt(22)
            );
        }
        cursor.close();
        db.close();
        return food;
    }

    /**
     * Returns null when absent; the creation time in the result comes from the argument, not the
     * row.
     */
    public Combo getComboById(long combo_created_on) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(
                "SELECT %s, %s, %s, %s, %s FROM %s WHERE %s = %s",
                "label",
                "sublabel",
                "serving_size_nu",
                "recipe_svg_nu",
                "nu_label",
                "combos",
                "c_created_ms",
                combo_created_on
        );

        Cursor cursor = db.rawQuery(sql, null);
        Combo combo = null;
        if (cursor.moveToFirst()) {
            combo = new Combo(
                    combo_created_on,
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getFloat(2),
                    cursor.getFloat(3),
                    cursor.getString(4)
            );
        }
        cursor.close();
        db.close();

        return combo;
    }

    /**
     * ComboContent receives ing_combo_id before fid, the reverse of the SELECT order, and the
     * combo id from the argument.
     */
    public List<ComboContent> getComboContents(long combo_created_on) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format(
                "SELECT %s, %s, %s, %s FROM %s WHERE %s = %s",
                "fid",
                "ing_combo_id",
                "quantity",
                "un_id",
                "combo_contents",
                "c_created_ms",
                combo_created_on
        );
        List<ComboContent> comboContents = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            comboContents.add(new ComboContent(
                            combo_created_on,
                            cursor.getLong(1),
                            cursor.getInt(0),
                            cursor.getFloat(2),
                            cursor.getInt(3)
                    )
            );
        }

        cursor.close();
        db.close();
        return comboContents;
    }

    /**
     * GOS has no case here, so its low value is the 0.3 default while getHighThreshold gives it 2.
     */
    public static  float getLowThreshold(int fodmapId) {
        switch(fodmapId) {
            case Fodmap.FRUCTOSE:
                return 0.275f;
            case Fodmap.LACTOSE:
                return 1.0f;
            case Fodmap.SORBITOL:
                return 0.2f;
            case Fodmap.MANNITOL:
                return 0.2f;
            default:
                return 0.3f;
        }
    }

    /**
     * Ids without a case fall back to 0.75.
     */
    public static float getHighThreshold(int fodmapId) {
        switch(fodmapId) {
            case Fodmap.FRUCTOSE:
                return 11f;
            case Fodmap.LACTOSE:
                return 10f;
            case Fodmap.SORBITOL:
                return 5f;
            case Fodmap.MANNITOL:
                return 5f;
            case Fodmap.GOS:
                return 2f;
            default:
                return 0.75f;
        }
    }

    /**
     * Sort modes read by compareItems; any other value, such as the default 3, sorts by label
     * ascending.
     */
    public static final int SORT_ACTIVATION_US = 1;
    public static final int SORT_ACTIVATION_DS = 2;
    public static final int SORT_LABEL_DSC = 4;

    /**
     * Values for statusFilter; see the field for what each keeps.
     */
    public static final int FILTER_NONE = 0;
    public static final int FILTER_GOOD = 1;

    /**
     * Marks a custom food without a barcode, so insertCustomFoodWithEan leaves ean unset.
     */
    public static final long NULL_EAN = -1L;


    /**
     * Looks up by combo only, since the -1 arguments are not positive.
     */
    public ProblemFood getProblemFoodByCombo(long combo_created_on ) {
        return findProblemFood(-1, -1, combo_created_on, -1 );
    }

    /**
     * Looks up by food id only; a fid of 0 or less returns null.
     */
    public ProblemFood getProblemFoodByFood(int fid) {
        return findProblemFood(fid, -1, -1, -1);
    }

    /**
     * Exact float matches: 3 maps to 0, 7 to 1 and anything else to 2, e.g. 10 gives 2.
     */
    public int toMaxIndex(float value) {
        if (value == 3f) {
            return 0;
        } else if (value == 7f) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * 0 maps to 0, 3 to 1 and anything else to 2; paired with toMaxIndex, values 0 and 3 give 0
     * and 0, which isOutOfRange treats as level 0 only.
     */
    public int toMinIndex(float value) {
        if (value == 0f) {
            return 0;
        } else if (value == 3f) {
            return 1;
        } else {
            return 2;
        }
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Same as insertCustomFoodWithEan with no barcode.
     */
    public long insertCustomFood(long createdMillis, String label, String sublabel, float quantity, int unitsId) {
        return insertCustomFoodWithEan(createdMillis, label, sublabel, quantity, unitsId, NULL_EAN);
    }

    /**
     * Takes effect on the next updateVisibleItems; the current list is not re-sorted.
     */
    public void setSortMode(int mode) {
        sortMode = mode;
    }
}
