/*
 * Drives the food list on the meal-logging screen. It builds personalised suggestions and a
 * label-sorted catalogue of ingredients, combos and repeated meals from local data, then lays them
 * out in a RecyclerView with header, show-more, food, add-ingredients and empty rows. Search runs
 * through a MealSearchFilter that getFilter creates once; the filter gets allItems and both
 * Retrofit APIs and reports back through showItems, setEmptyText and setRefreshing. Picks are kept
 * in selectedItems, keyed by item id, and each change is pushed to the filter through
 * updateSelection and to the activity through refreshMealView. Barcode predictions arrive from an
 * activity-scoped FoodSearchViewModel and open a servings screen.
 */
package app.database;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Combo;
import com.prirovo.pressdemo.DataTypes.ComboContent;
import com.prirovo.pressdemo.DataTypes.Food;
import com.prirovo.pressdemo.DataTypes.Meal;
import com.prirovo.pressdemo.DataTypes.MealContent;
import com.prirovo.pressdemo.DataTypes.Prediction;
import com.prirovo.pressdemo.DataTypes.PredictionResponse;
import com.prirovo.pressdemo.FoodSearchAPI.FMFoodSearchAPI;
import com.prirovo.pressdemo.FoodSearchAPI.SearchResult.FMFood;
import com.prirovo.pressdemo.FoodSearchAPI.USDAFoodSearchAPI;
import com.prirovo.pressdemo.MealLogActivity;
import com.prirovo.pressdemo.R;
import app.charts.AnalyticsLogger;
import app.charts.ComboMealContents;
import app.dialogs.AddComponentDialog;
import app.dialogs.MealLoggingIconDialog;
import app.servings.BarcodeServingsFragment;
import app.servings.NoMatchFragment;
import com.prirovo.pressdemo.app.viewmodels.FoodSearchViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MealLogFoodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable, FilterView {

    /**
     * Created on the first getFilter call and then reused; the casts of getFilter() to
     * MealSearchFilter throughout depend on this instance.
     */
    private MealSearchFilter searchFilter;
    private final MealLogActivity activity;
    /**
     * Rows shown under the first header while the filter reports isShowAll. Replaced wholesale by
     * buildSuggestedItems on show-more and on refresh.
     */
    public List<FoodSuggestion> suggestedItems;
    /**
     * Either the sorted catalogue or, after showItems, the filter's latest results. Food rows
     * index into it, so row positions depend on its size.
     */
    public List<FoodSuggestion> allItems;
    /**
     * Keyed by item id. Insertion order is kept, so updateSelection hands the filter the ids in
     * the order they were picked.
     */
    public LinkedHashMap<Long, SelectedItem> selectedItems = new LinkedHashMap<>();
    /**
     * Filled by selectItem for each combo picked, keyed by combo id, holding the combo's own
     * amount at that moment.
     */
    public LinkedHashMap<Long, Float> comboAmounts = new LinkedHashMap<>();

    /**
     * Upper-cased query text from setEmptyText, used to bold the matching part of each label; its
     * length is cached in the next field.
     */
    private String searchLabel;
    private int searchLabelLen;
    /**
     * Holds a row position plus one, as stored by setHighlightPosition.
     */
    private int lastClickedPosition;
    private int headerHeight;
    /**
     * Overwritten with the parent's context each time a holder is created.
     */
    private Context context;
    /**
     * Set once by the show-more row. It lengthens the suggestion list and removes the show-more
     * row, which shifts every later position down by one.
     */
    private boolean showAll = false;

    /**
     * Mirrors the last setRefreshing value. Holders created while it is true hide the empty-view
     * text.
     */
    private Boolean loading = false;
    private  FoodSearchViewModel viewModel;


    /**
     * Row kinds returned by getItemViewType. VIEW_TYPE_LOADING and VIEW_TYPE_EMPTY have no case of
     * their own, so onCreateViewHolder builds both through its default branch.
     */
    private final static int VIEW_TYPE_FOOD = 0;
    private final static int VIEW_TYPE_ADD_FOOD = 1;
    private final static int VIEW_TYPE_EMPTY = 2;
    private final static int VIEW_TYPE_LOADING = 3;
    private final static int VIEW_TYPE_HEADER = 4;
    private final static int VIEW_TYPE_SHOW_MORE = 5;


    /**
     * Retrofit client with a fixed base URL and Gson conversion, without the logging client.
     */
    private final Retrofit usdaRetrofit;
    private final USDAFoodSearchAPI usdaApi;

    /**
     * Second client: its base URL comes from string resources, it logs full bodies, and it
     * delivers callbacks on the main thread.
     */
    private final Retrofit fmRetrofit;
    private final FMFoodSearchAPI fmApi;

    /**
     * One picked entry: the item, an amount that stays 1 except for combos, and the flat
     * ingredient list that buildSelection produced.
     */
    public static class SelectedItem {
        public FoodSuggestion item;
        public float amount;
        public List<FoodSuggestion> ingredients;
        public SelectedItem(FoodSuggestion item, float amount, List<FoodSuggestion> ingredients) {
            this.item = item;
            this.amount = amount;
            this.ingredients = ingredients;
        }

        public long getItemId() {
            return item.getId();
        }
        /**
         * Turns the ingredients into MealContent rows. MealContent entries pass through unchanged.
         * Each ComboContent is expanded through ComboMealContents.scaledMeals, using its combo's
         * serving_size_nu divided by recipe_servings_nu. Entries of any other type are dropped.
         */
        public List<MealContent> expandIngredients(FoodSearchAdapter foodRepository) {
            List<MealContent> meals = new ArrayList<>();
            for (FoodSuggestion ing : this.ingredients) {
                if (ing instanceof MealContent) {
                    meals.add((MealContent) ing);
                } else if (ing instanceof ComboContent) {
                    ComboContent cc = (ComboContent) ing;
                    Combo combo = foodRepository.getComboById(cc.ingredient_combo_id);
                    // Float division, so serving size 1 and 4 recipe servings give 0.25. A zero
                    // recipe_servings_nu gives infinity or NaN, not an exception.
                    float multiplier = combo.serving_size_nu / combo.recipe_servings_nu;
                    meals.addAll(ComboMealContents.scaledMeals(cc.ingredient_combo_id, cc.amount, multiplier,
                            cc.units_id, foodRepository));
                }
            }
            return meals;
        }

    }

    /**
     * Collapsed mode starts from the two most recent meals and tops up from the hour-based
     * suggestions until there are five, skipping entries already present. For example, recent
     * R1,R2 with suggestions A..E where A equals R1 yields R1,R2,B,C,D.
     */
    private List<FoodSuggestion> buildSuggestedItems() {
        // Hour in device local time, 0 to 23, passed so the suggestions fit the time of day.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int uid = AppSettings.getUserId();
        MealDao mealDao = new MealDao();
        List<FoodSuggestion> results = mealDao.getSuggestedMeals(uid, 5, hour);

        List<FoodSuggestion> suggestions = mealDao.getMostRecentMeals(uid, 2);
        for (FoodSuggestion suggestion : results) {
            // The size cap is checked before each add, so the collapsed list never grows past five
            // even when more suggestions are available.
            if (suggestions.size() < 5 && !suggestions.contains(suggestion)) {
                suggestions.add(suggestion);
            }
        }
        // Without show-more, only the capped list is returned.
        if (!showAll) {
            return suggestions;
        }
        // Expanded mode adds the hour-based suggestions the cap left out, then the top three
        // meals, then the five most recent. Each add uses contains, which relies on equals, so no
        // entry appears twice.
        for (FoodSuggestion suggestion : results) {
            if (!suggestions.contains(suggestion)) {
                suggestions.add(suggestion);
            }
        }
        List<FoodSuggestion> topMeals = mealDao.getTopMeals(uid, 3);
        for (FoodSuggestion suggestion : topMeals) {
            if (!suggestions.contains(suggestion)) {
                suggestions.add(suggestion);
            }
        }
        List<FoodSuggestion> recent = mealDao.getMostRecentMeals(uid, 5);
        for (FoodSuggestion suggestion : recent) {
            if (!suggestions.contains(suggestion)) {
                suggestions.add(suggestion);
            }
        }
        return suggestions;
    }
    /**
     * Gathers every local ingredient and combo, and the user's repeated meals unless
     * getUserProgress is 1 or 7. The merged list is then sorted by suggestion label.
     */
    private List<FoodSuggestion> buildAllItems() {
        List<FoodSuggestion> allItems = new LinkedList<>();
        List<FoodSuggestion> suggestedItems = new LinkedList<>();

        FoodSearchAdapter foodRepository = new FoodSearchAdapter(false);
        List<FoodSuggestion> meals = new MealDao().getRepeatedMeals(AppSettings.getUserId());
        allItems.addAll(foodRepository.loadMealContents());
        allItems.addAll(foodRepository.loadCombos());
        if (activity.getUserProgress() != 1 && activity.getUserProgress() != 7) {
            allItems.addAll(meals);
        }
        // String.compareTo is case-sensitive, so upper-case labels sort before lower-case ones,
        // for example "Zucchini" before "apple". A null label throws.
        Collections.sort(allItems, (a, b) -> a.getSuggestionLabel().compareTo(b.getSuggestionLabel()));
        return allItems;
    }

    /**
     * Order matters here: both lists must exist before getFilter runs at the end, because the
     * filter is built around the allItems present at that moment.
     */
    public MealLogFoodAdapter(MealLogActivity activity) {
        this.activity = activity;
        this.suggestedItems = buildSuggestedItems();
        this.allItems = buildAllItems();
        this.usdaRetrofit = new Retrofit.Builder()
                .baseUrl("https://api.nal.usda.gov/fdc/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        this.usdaApi = usdaRetrofit.create(USDAFoodSearchAPI.class);

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs the headers and full bodies of every request and response made through
        // this client.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).build();

        this.fmRetrofit = new Retrofit.Builder()
                .baseUrl(CustomApplication.getAppContext().getResources().getString(R.string.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                // search results fill the list, so they are handed on on the main thread
                .callbackExecutor(ContextCompat.getMainExecutor(CustomApplication.getAppContext()))
                .build();
        this.fmApi = fmRetrofit.create(FMFoodSearchAPI.class);


        // Registers the prediction observer against the activity's lifecycle, so updates stop once
        // the activity is destroyed.
        observeViewModel();

        // Creates the filter and runs it once with an empty query, so its state and results are
        // set before the list first draws.
        getFilter().filter("");
    }

    /**
     * True only for a meal with more than one content row for the current user. Called on every
     * bind of a suggestion row, so it queries the database each time.
     */
    private boolean hasMealVersions(FoodSuggestion item) {
        if (!item.getIsMeal()) return false;
        MealDao mealDao = new MealDao();
        List<MealContent> contents = mealDao.getMealContents(item.getId(), AppSettings.getUserId());
        return contents.size() > 1;
    }

    /**
     * True when the meal has at least one custom-food content row for the current user.
     */
    private boolean hasCustomMeal(FoodSuggestion item) {
        if (!item.getIsMeal()) return false;
        MealDao mealDao = new MealDao();
        List<MealContent> contents = mealDao.getCustomFoodContents(item.getId(), AppSettings.getUserId());
        return contents.size() > 0;
    }

    /**
     * One listener instance is shared by every food row. The row's tag, set in onBindViewHolder,
     * tells the handler which item was tapped.
     */
    private final android.view.View.OnClickListener itemClickListener = (View v) -> onItemClick(v);

    private final android.view.View.OnLongClickListener itemLongClickListener = (View v) -> onItemLongClick(v);



    /**
     * Java matches case labels regardless of order, so VIEW_TYPE_FOOD still reaches its own case
     * even though it follows default.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        context = parent.getContext();
        switch (viewType) {
            case VIEW_TYPE_ADD_FOOD: {
                View view = layoutInflater.inflate(R.layout.log_food_adapter_add_ingredients, parent, false);
                AddIngredientsHolder addIngredientsHolder = new AddIngredientsHolder(view);
                // The add-ingredients and show-more rows wire their click handlers here, once per
                // holder, since their action does not depend on position.
                addIngredientsHolder.addIngredientsText.setOnClickListener(this::onAddIngredientsClick);
                return addIngredientsHolder;
            }
            case VIEW_TYPE_HEADER: {
                View headerView = layoutInflater.inflate(R.layout.search_all_header, parent, false);
                holder = new AllFoodHeaderHolder(headerView);
                break;
            }
            case VIEW_TYPE_SHOW_MORE: {
                View view = layoutInflater.inflate(R.layout.show_more_header, parent, false);
                final ShowMoreHolder showMoreHolder = new ShowMoreHolder(view);
                showMoreHolder.showMoreTitle.setOnClickListener(this::onShowMoreClick);
                return showMoreHolder;
            }
            default: {
                View view = layoutInflater.inflate(R.layout.log_food_adapter_empty_view, parent, false);
                final EmptyViewHolder emptyViewHolder = new EmptyViewHolder(view);
                // An empty row, or any row created while loading, hides both the message and the
                // image. A loading-type row created while idle shows the no-results message.
                if (viewType == VIEW_TYPE_EMPTY || loading ) {
                    emptyViewHolder.text.setVisibility(View.GONE);
                    emptyViewHolder.image.setVisibility(View.GONE);
                }
                return emptyViewHolder;
            }
            case VIEW_TYPE_FOOD: {
                // A food-type row requested while the catalogue is empty and idle becomes a plain
                // empty holder with no listeners. onBindViewHolder's food branch then skips it.
                if (allItems.size() == 0 && !loading) {
                    View view = layoutInflater.inflate(R.layout.log_food_adapter_empty_view, parent, false);
                    return new EmptyViewHolder(view);
                }


                View foodView = layoutInflater.inflate(R.layout.search_food_item_list, parent, false);

                FoodViewHolder foodViewHolder = new FoodViewHolder(foodView);

                foodViewHolder.itemWrapper.setOnClickListener(this.itemClickListener);
                foodViewHolder.itemWrapper.setOnLongClickListener(this.itemLongClickListener);
                return foodViewHolder;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AllFoodHeaderHolder headerHolder;

        if (holder instanceof AllFoodHeaderHolder) {
            headerHolder = (AllFoodHeaderHolder)holder;
            // Position 0 is always the suggestions header and is hidden when there are no
            // suggestions. Any other header position is the all-foods header.
            if (position == 0) {
                if (this.suggestedItems.size() == 0) {
                    headerHolder.allFoodTitle.setVisibility(View.GONE);
                } else {
                    headerHolder.allFoodTitle.setText(R.string.suggested_meal_heading);
                }
            } else {
                headerHolder.allFoodTitle.setText(R.string.all_meal_heading);
                // Stores (position + 1) times the title's height. For example, a header at
                // position 7 with a 40-pixel title gives 320. The height reads 0 before the view
                // has been laid out.
                setHeaderHeight((position+1)*headerHolder.allFoodTitle.getHeight());
            }
            return;
        } else if (holder instanceof FoodViewHolder) {
            FoodSuggestion item = null;
            boolean isSuggestionItem = false;
            // Unfiltered layout: the header at 0, then suggestions at 1..n, so the suggestion
            // index is position minus one.
            if (((MealSearchFilter) getFilter()).isShowAll()) {
                if (position < this.suggestedItems.size() + 1) {
                    isSuggestionItem = true;
                    item = suggestedItems.get(position - 1);
                } else {
                    // With n suggestions and the show-more row, the first food sits at n + 3. For
                    // n = 5 that is position 8, and 8 - 2 - 5 - 1 = 0. After show-more it sits at
                    // n + 2. Math.max keeps the index from going negative.
                    item = allItems.get(Math.max(0, position - 2 - suggestedItems.size() - (this.showAll ? 0 : 1)));
                }
            } else {
                // During a search there are no header rows, so the position indexes allItems
                // directly.
                item = allItems.get(position);
                // For these three specific ids, the row position is passed to
                // setHighlightPosition.
                if (item.getId() == 104 || item.getId() == 652 || item.getId() == 1617274147506L) {
                    this.setHighlightPosition(position);
                }
            }

            if (item == null) return;
            FoodViewHolder foodHolder = (FoodViewHolder) holder;
            foodHolder.labelText.setText(item.getSuggestionLabel());
            foodHolder.subLabelText.setText(item.getSuggestionSubLabel());
            foodHolder.itemWrapper.setTag(item.getId());
            String label = item.getSuggestionLabel();
            // No bolding in unfiltered mode. It is also skipped when the label is shorter than the
            // query, which keeps the substring call below within range.
            if (((MealSearchFilter) getFilter()).isShowAll() || label.length() < searchLabelLen) {
            } else {
                // Bold the part of the label that matches the search text
                SpannableStringBuilder spannable = new SpannableStringBuilder(label);
                if (searchLabel != null && searchLabelLen > 0) {
                    // A prefix match bolds the first searchLabelLen characters. Otherwise the
                    // first match anywhere is bolded. For example, query "RICE" on "Fried rice"
                    // fails the prefix test and bolds characters 6 to 10.
                    if (label.substring(0, searchLabelLen).toUpperCase().startsWith(searchLabel)) {
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, searchLabelLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (label.toUpperCase().contains(searchLabel)) {
                        int start = label.toUpperCase().indexOf(searchLabel);
                        int end = start + searchLabelLen;
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    foodHolder.labelText.setText(spannable);
                }
            }
            // The icon and its tap handler follow the item's type. BrandNameProvider is tested
            // first, so it wins over the later type checks.
            if (item instanceof BrandNameProvider) {
                foodHolder.mealIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_foodscanner));
                foodHolder.mealIcon.setOnClickListener(this::onScanClick);
            } else if (item instanceof Combo) {
                foodHolder.mealIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_built_in_meal));
                foodHolder.mealIcon.setOnClickListener(this::onBuiltInMealClick);
            } else if (item instanceof Meal) {
                foodHolder.mealIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_your_meals));
                foodHolder.mealIcon.setOnClickListener(this::onYourMealClick);
                // A meal with custom contents replaces both the icon and the handler just set
                // above.
                if (hasCustomMeal(item)) {
                    foodHolder.mealIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_your_meals_custom));
                    foodHolder.mealIcon.setOnClickListener(this::onCustomMealClick);
                }
            } else if (item instanceof MealContent) {
                // A zero creation time marks a built-in ingredient; any other value marks one the
                // user created.
                if (((MealContent) item).custom_food_created_on == 0L) {
                    foodHolder.mealIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_built_in_ingredient));
                    foodHolder.mealIcon.setOnClickListener(this::onBuiltInIngredientClick);
                } else {
                    foodHolder.mealIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_custom_ingredient));
                    foodHolder.mealIcon.setOnClickListener(this::onCustomIngredientClick);
                }
            }
            if (isSuggestionItem) {
                // For suggestion rows, only the drawable is swapped when the meal has a single
                // version; the click handler set above stays.
                if (!hasMealVersions(item)) {
                    foodHolder.mealIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_built_in_ingredient));
                }
            } else {
                // Holders are recycled, so alpha is reset to full on unselected rows. Otherwise a
                // row would keep the dimming from an item it showed before.
                if (this.selectedItems.containsKey(item.getId())) {
                    foodHolder.subLabelText.setAlpha(0.5f);
                    foodHolder.labelText.setAlpha(0.5f);
                    foodHolder.mealIcon.setAlpha(0.5f);
                } else {
                    foodHolder.subLabelText.setAlpha(1.0f);
                    foodHolder.labelText.setAlpha(1.0f);
                    foodHolder.mealIcon.setAlpha(1.0f);
                }
            }
        } else if (holder instanceof ShowMoreHolder) {
            ShowMoreHolder showMoreHolder = (ShowMoreHolder)holder;
            // The show-more row collapses when there are no suggestions to expand.
            showMoreHolder.showMoreTitle.setVisibility(this.suggestedItems.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Without a search: suggestions header, suggestions, optional "show more" row,
        // all-foods header, all foods, add-ingredients row and a trailing empty row
        if (((MealSearchFilter) getFilter()).isShowAll()) {
            // The header test comes first because the all-foods header shares the counting with
            // the show-more slot. For example, n = 3, unexpanded, 10 foods: header 0, foods 1-3,
            // show-more 4, header 5, foods 6-15, add row 16.
            if (position == 0 || position == this.suggestedItems.size() + 1 + (this.showAll ? 0 : 1)) {
                return VIEW_TYPE_HEADER;
            }
            if (!this.showAll && position == this.suggestedItems.size() + 1) {
                return VIEW_TYPE_SHOW_MORE;
            } else if (position < this.suggestedItems.size() + allItems.size() + 2 + (this.showAll ? 0 : 1)) {
                return VIEW_TYPE_FOOD;
            } else if (position == this.suggestedItems.size() + allItems.size() + 2 + (this.showAll ? 0 : 1)) {
                return VIEW_TYPE_ADD_FOOD;
            }
        } else {
            // Search mode with 4 results: foods 0-3, add row 4, empty row 5. With no results:
            // loading row 0, add row 1, empty row 2.
            if (allItems.size() > 0) {
                if (position < allItems.size()) {
                    return VIEW_TYPE_FOOD;
                } else if (position == allItems.size()) {
                    return VIEW_TYPE_ADD_FOOD;
                }
            } else {
                if (position == 0) {
                    return VIEW_TYPE_LOADING;
                } else if (position == 1) {
                    return VIEW_TYPE_ADD_FOOD;
                }

            }
        }
        return VIEW_TYPE_EMPTY;
    }

    @Override
    public Filter getFilter() {
        // Built once with the allItems reference and the APIs available now. Later calls return
        // the same filter.
        if (searchFilter == null) {
            searchFilter = new MealSearchFilter(allItems, this, this.usdaApi, activity, fmApi);
        }
        return searchFilter;
    }

    /**
     * There is no path back to collapsed mode. The list is reloaded because the row count and
     * every later position change.
     */
    private void onShowMoreClick(View view) {
        this.showAll = true;
        this.suggestedItems = buildSuggestedItems();
        notifyDataSetChanged();
    }

    /**
     * Responses that are null or not a Prediction are ignored. An empty food name shows the
     * no-match sheet, a match logs analytics events by response type, and either way the spinner
     * is cleared and the servings fragment is shown.
     */
    private void onPredictionResponse(PredictionResponse response) {
        if (response != null && response instanceof Prediction) {
            Prediction predict = (Prediction) response;
            if ("".equals(predict.food_details.food_name)) {
                NoMatchFragment.show(activity.getSupportFragmentManager(), predict);
            } else {
                AnalyticsLogger.logEvent("obtained_barcode");
                if(predict.getResponseType() == Prediction.IS_NAME_RESPONSE)
                    AnalyticsLogger.logEvent("name_response_barcode");
                else if(predict.getResponseType() == Prediction.IS_INGREDIENT_RESPONSE)
                    AnalyticsLogger.logEvent("ingredient_response_barcode");
            }
            this.setRefreshing(false);
            activity.showFoodScannerResult(BarcodeServingsFragment.newInstance(predict), "BeforeYouStartFragmen", true);
        }
    }

    private void observeViewModel() {
        // Scoped to the activity, so any component that uses the same activity shares this
        // ViewModel and its prediction stream.
        this.viewModel = ViewModelProviders.of(activity).get(FoodSearchViewModel.class);
        viewModel.predictionResponse.observe(activity, (PredictionResponse response) -> onPredictionResponse(response));
    }

    @Override
    public int getItemCount() {
        // Header, suggestions, the show-more row unless expanded, the second header, foods, and
        // the add row. For example, 1 + 3 + 1 + 1 + 10 + 1 = 17.
        if (((MealSearchFilter) getFilter()).isShowAll()) {
            return 1 + this.suggestedItems.size() + (this.showAll ? 0 : 1) + 1 + allItems.size() + 1;
        }
        // Search mode always has at least three rows: the foods, or one loading row, then the add
        // row and an empty row.
        return 2 + Math.max(1, allItems.size());
    }

    /**
     * Checks suggestions first, then the catalogue, and returns the first item whose id matches,
     * or null when none does. Both passes are linear scans.
     */
    FoodSuggestion findItemById(long id) {
        FoodSuggestion item = null;
        for (FoodSuggestion food : suggestedItems) {
            if (food.getId() == id) {
                item = food;
                break;
            }
        }
        if (item == null) {
            for (FoodSuggestion food : allItems) {
                if (food.getId() == id) {
                    item = food;
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Meals are hidden through hideSimilarMeals and everything else through hideCustomFood. The
     * item is then removed from both lists and from the filter's selected ids, and deselected last
     * if it was picked.
     */
    void deleteItem(FoodSuggestion item) {
        long id = item.getId();
        if (item instanceof Meal) {
            new MealDao().hideSimilarMeals(id);
        } else {
            new FoodSearchAdapter(false).hideCustomFood(id);
        }
        allItems.removeIf(e -> e.getId() == id);
        suggestedItems.removeIf(e -> e.getId() == id);
        // Uses the field directly; it is set because the constructor already called getFilter.
        searchFilter.getSelectedIds().removeIf(selectedId -> selectedId == id);
        notifyDataSetChanged();
        if (selectedItems.containsKey(id)) {
            deselect(id);
        }
    }

    /**
     * Only meals and user-created ingredients offer deletion. Returning false leaves other long
     * presses unconsumed.
     */
    private boolean onItemLongClick(View v) {
        // The tag holds the boxed long set in onBindViewHolder; the cast unboxes it.
        long id = (long)v.getTag();
        FoodSuggestion item = findItemById(id);
        if (item == null) return false;
        if (item instanceof Meal || (item instanceof MealContent && ((MealContent)item).custom_food_created_on != 0)) {
            showDeleteDialog(item);
            return true;
        }
        return false;
    }

    /**
     * Tapping a row toggles it: picked ids are deselected, others go through selectItem.
     */
    private void onItemClick(View v) {
        long id = (long)v.getTag();
        if (selectedItems.containsKey(id)) {
            this.deselect(id);
        } else {
            this.selectItem(id);
        }
    }
    /**
     * Rebuilds both lists from the database. This replaces any search results that showItems had
     * placed in allItems.
     */
    public void refresh() {
        suggestedItems = buildSuggestedItems();
        allItems = buildAllItems();
        notifyDataSetChanged();
    }

    /**
     * Inserts a Food built from the search result only when no Food with that fid exists yet, so
     * saving the same branded item twice adds one row.
     */
    private void saveBrandedFood(FMFood fmFood,  String restaurant) {
        long now = System.currentTimeMillis();
        FoodSearchAdapter foodRepository = new FoodSearchAdapter(false);
        if (foodRepository.getFoodById(fmFood.getFid()) == null) {
            Food food = new Food(fmFood.getFid(), now, 27, 1, fmFood.getLabel(),
                    fmFood.getSub_label(), "", restaurant, fmFood.getServing(), fmFood.getServing_si(), 0, 0, 0, 0, 0,
                    fmFood.getExcess_fructose(), fmFood.getLactose(), fmFood.getSorbitol(),
                    fmFood.getMannitol(), fmFood.getInulin(), fmFood.getFos(), fmFood.getGos(), 0);
            List<Food> foods = new ArrayList<>();
            foods.add(food);
            foodRepository.insertFoods(foods,null);
        }
    }

    /**
     * Branded results go through an amount dialog whose save stores the food and hands it to the
     * activity; they never enter selectedItems. Other items are selected at once or through the
     * dialog.
     */
    public void selectItem(long id) {
        FoodSuggestion item = findItemById(id);
        if (item == null) return;
        if (item instanceof FMFood) {
            activity.hideKeyboard();
            AddComponentDialog dialog = new AddComponentDialog()
                    .setListener(new AddComponentDialog.Listener() {
                        @Override
                        public void onSave(FoodSuggestion item) {
                            FMFood fmFood = (FMFood) item;
                            saveBrandedFood(fmFood, "");
                            activity.addScannedFood(fmFood.getFid(), fmFood.getServing());
                        }

                        @Override
                        public void onDelete(FoodSuggestion item) {
                        }
                    })
                    .editFood(item);
            AppUtils.showDialog(activity, dialog);
            AnalyticsLogger.logEvent("selected_branded_food");
        } else {
            if (this.suggestedItems.contains(item)) {
                AnalyticsLogger.logEvent("selected_suggested_meal");
            }
            if (item instanceof Combo) {
                AnalyticsLogger.logEvent("selected_combo_meal");
                // The combo's current amount is recorded before buildSelection runs.
                comboAmounts.put(item.getId(), ((Combo)item).amount);
            }
            SelectedItem selected = buildSelection(item);
            // When the amount dialog appears, the selection is recorded only by the dialog's save,
            // and its delete does nothing.

            if (selected.ingredients.size() > 1 || item.getAmount() != 0) {
                selectedItems.put(selected.getItemId(), selected);
                updateSelection();
                activity.refreshMealView();
                notifyDataSetChanged();
            } else {
                AddComponentDialog dialog = new AddComponentDialog()
                        .setListener(new AddComponentDialog.Listener() {
                            @Override
                            public void onSave(FoodSuggestion item) {
                                selectedItems.put(selected.getItemId(), selected);
                                updateSelection();
                                activity.refreshMealView();
                                notifyDataSetChanged();

                            }
                            @Override
                            public void onDelete(FoodSuggestion item) {
                            }
                        }).editFood(item);
                AppUtils.showDialog(activity, dialog);
                AnalyticsLogger.logEvent("selected_branded_food");
            }
        }
    }

    @Override
    public void setRefreshing( boolean isLoading) {
        // The spinner view may be absent from the current layout, so its visibility is changed
        // only when it is found.
        View loadingView = activity.findViewById(R.id.food_search_loading_container);
        // The flag is set even without the view, so holders created later still see the loading
        // state.
        loading = isLoading;
        if (loadingView != null ) {
            loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Removing an id that is not present changes nothing in the map, but the filter, the activity
     * and the list are still refreshed.
     */
    public void deselect(long id) {
        selectedItems.remove(id);
        updateSelection();
        activity.refreshMealView();
        notifyDataSetChanged();
    }

    /**
     * The title names a meal or an ingredient depending on the type. Delete runs deleteItem;
     * Cancel only dismisses the dialog.
     */
    void showDeleteDialog(FoodSuggestion item) {
        boolean isMeal = item instanceof Meal;
        new AlertDialog.Builder(activity)
                .setTitle("Delete this " + (isMeal ? "meal" : "ingredient") + "?")
                .setMessage(item.getSuggestionLabel())
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteItem(item);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public void setEmptyText(CharSequence text) {
        searchLabel = text.toString().toUpperCase();
        searchLabelLen = searchLabel.length();
    }

    /**
     * Each icon handler opens the same icon dialog and differs only in the integer it passes.
     */
    private void onScanClick(View view) {
        AppUtils.showDialog(activity, MealLoggingIconDialog.Companion.newInstance(6, false));
    }

    private void onBuiltInMealClick(View view) {
        AppUtils.showDialog(activity, MealLoggingIconDialog.Companion.newInstance( 2, false));
    }

    private void onYourMealClick(View view) {
        AppUtils.showDialog(activity, MealLoggingIconDialog.Companion.newInstance(3, false));
    }

    private void onCustomMealClick(View view) {
        AppUtils.showDialog(activity, MealLoggingIconDialog.Companion.newInstance( 5, false));
    }

    private void onBuiltInIngredientClick(View view) {
        AppUtils.showDialog(activity, MealLoggingIconDialog.Companion.newInstance(1, false));
    }

    private void onCustomIngredientClick(View view) {
        AppUtils.showDialog(activity, MealLoggingIconDialog.Companion.newInstance(4, false));
    }

    private void onAddIngredientsClick(View view) {
        activity.openCustomFoodSearch();
    }

    /**
     * Meals load their contents by creation time and user, with amount 1. Combos take their amount
     * from the combo and scale each content. Anything else is cast to MealContent, so other types
     * throw ClassCastException.
     */
    public SelectedItem buildSelection(FoodSuggestion selectedItem) {

        List<FoodSuggestion> ingredients = new ArrayList<>();
        float amount = 1.0f;

        if (selectedItem instanceof Meal) {
            Meal meal = (Meal) selectedItem;
            MealDao mealDao = new MealDao();
            ingredients.addAll(mealDao.getMealContents(meal.meal_created_on, meal.uid));
        } else if (selectedItem instanceof Combo) {
            Combo combo = (Combo) selectedItem;
            amount = combo.amount;
            List<ComboContent> comboContents;
            FoodSearchAdapter repository = new FoodSearchAdapter(false);
            comboContents = repository.getComboContents(((Combo) selectedItem).combo_created_on);
            for (ComboContent content: comboContents) {
                if (content.fid != 0) {
                    // A food content becomes a MealContent with id -1, scaled by the serving
                    // ratio. For example, 200 with serving size 1 and 4 recipe servings gives 50.
                    ingredients.add(new MealContent(-1, content.combo_created_on, content.fid,
                            repository.getFoodLabel(content.fid), repository.getFoodSublabel(content.fid),
                            content.amount * combo.serving_size_nu / combo.recipe_servings_nu, content.units_id));
                } else {
                    Combo cb = repository.getComboById(content.ingredient_combo_id);
                    content.label = cb.label;
                    content.sublabel = cb.sub_label;
                    content.combo_nu_label = cb.nu_label;
                    // This is the inverse ratio, set to -1 when the nested combo's serving size is
                    // not positive, so it never divides by zero.
                    content.combo_recipe_serving_ratio = cb.serving_size_nu > 0 ?
                            cb.recipe_servings_nu / cb.serving_size_nu : -1f;
                    // The ComboContent returned by the repository is scaled in place and then
                    // added as-is.
                    content.amount *= combo.serving_size_nu / combo.recipe_servings_nu;
                    ingredients.add(content);
                }
            }
        } else {
            MealContent meal = (MealContent) selectedItem;
            ingredients = new ArrayList<>(Collections.singletonList(meal));
        }
        return new SelectedItem(selectedItem, amount, ingredients);
    }
    public void updateSelection() {
        ((MealSearchFilter)getFilter()).setSelectedIds(new ArrayList<>(selectedItems.keySet()));
    }

    public void setHighlightPosition(int position) {
        // The stored value is one past the given position.
        this.lastClickedPosition = position + 1;

    }

    public void setHeaderHeight(int height) {
        this.headerHeight = height;
    }

    @Override
    public void showItems(List<FoodSuggestion> items) {
         // Replaces the list the rows index into. This method does not notify the RecyclerView.
         allItems = items;
    }

    public static class FoodViewHolder extends RecyclerView.ViewHolder {
        public TextView labelText;
        public TextView subLabelText;
        /**
         * Click target for the row; it carries the item id as its tag.
         */
        public LinearLayout itemWrapper;
        public ImageView mealIcon;

        public FoodViewHolder(View itemview) {
            super(itemview);
            labelText = itemview.findViewById(R.id.tvFoodLabel);
            mealIcon = itemview.findViewById(R.id.meal_icon);
            subLabelText = itemview.findViewById(R.id.tvFoodSubLabel);
            itemWrapper = itemview.findViewById(R.id.rlViewWrapper);
        }
    }

    public static class AddIngredientsHolder extends RecyclerView.ViewHolder {
        public TextView addIngredientsText;
        public AddIngredientsHolder(View itemview) {
            super(itemview);
            addIngredientsText = itemview.findViewById(R.id.tvAddIngredients);
        }
    }

    /**
     * Serves empty rows, loading rows and food rows requested while the catalogue is empty.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView image;
        public EmptyViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.tvEmptyView);
            image = view.findViewById(R.id.no_results_image);
        }
    }

    /**
     * Used for both the suggestions header and the all-foods header; onBindViewHolder chooses the
     * text by position.
     */
    public static class AllFoodHeaderHolder extends RecyclerView.ViewHolder {
        public TextView allFoodTitle;
        public AllFoodHeaderHolder(View itemview) {
            super(itemview);
            allFoodTitle = itemview.findViewById(R.id.all_food_title);
        }
    }

    public static class ShowMoreHolder extends RecyclerView.ViewHolder {
        public TextView showMoreTitle;
        public ShowMoreHolder(View itemview) {
            super(itemview);
            showMoreTitle = itemview.findViewById(R.id.show_more_title);
        }
    }
}
