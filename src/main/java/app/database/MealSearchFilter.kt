/*
 * Filters the meal-log suggestion list for a FilterView and may top up sparse results with one
 * remote query per enableSearch call. performFiltering records the query and the showAll flag,
 * then returns either text matches or the displayable items. publishResults shows a fresh copy and
 * counts the items that are neither CustomFood nor Meal. If that count is five or fewer and search
 * is enabled, it disables search and, for an allowed locale or a premium user, starts a remote
 * call. That call's callback appends to the same published list and shows it again, so
 * enableSearch must precede each filtering that should reach the remote source.
 */
package app.database

import android.os.Bundle
import android.util.Log
import android.widget.Filter
import app.charts.AnalyticsLogger
import app.charts.SuggestionFilter
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.DataTypes.CustomFood
import com.prirovo.pressdemo.DataTypes.Meal
import com.prirovo.pressdemo.DataTypes.MealContent
import com.prirovo.pressdemo.FoodSearchAPI.FMFoodSearchAPI
import com.prirovo.pressdemo.FoodSearchAPI.SearchResult.FMFood
import com.prirovo.pressdemo.FoodSearchAPI.USDAFoodSearchAPI
import com.prirovo.pressdemo.MealLogActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.util.Locale

class MealSearchFilter(
    private val items: List<FoodSuggestion>,
    private val adapter: FilterView,
    private var usdaApi: USDAFoodSearchAPI,
    private var mealActivity: MealLogActivity,
    private var fmApi: FMFoodSearchAPI
): Filter() {

    /**
     * Items whose ids are listed here stay in the empty-query list even when their display value
     * is below 2.
     */
    var selectedIds: MutableList<Long> = mutableListOf()
    /**
     * Latest remote call; it is cancelled before a new one starts or when enough local matches
     * exist.
     */
    lateinit var FMcall: Call<List<FMFood>>
    /**
     * Reassigned rather than cleared on each empty-query pass, so a list already published is
     * never modified by a later pass.
     */
    private lateinit var filteredItems : ArrayList<FoodSuggestion>

    private var lastQuery: String? = null
    /**
     * Starts true and is set on every pass: false for a non-empty constraint and true for an empty
     * one.
     */
    private var showAll = true
    /**
     * A one-shot gate that publishResults clears as soon as it considers a remote search.
     */
    private var searchEnabled = false
    private val labels = arrayListOf<String>()
    private val indices = arrayListOf<Int>()

    val isShowAll: Boolean
        get() = showAll

    fun enableSearch() {
        searchEnabled = true
    }

    fun disableSearch() {
        searchEnabled = false
    }

    private fun searchRemote(query: String, origItems: MutableList<FoodSuggestion>) {
        // cancel an active call
        if (this::FMcall.isInitialized) {
            if (FMcall.isExecuted) {
                FMcall.cancel()
            }
        }
        val contentBundle = Bundle()
        // The untrimmed query is logged, while the trimmed one is sent.
        contentBundle.putString("key_branded_foods_matching", query)
        AnalyticsLogger.logEventWithBundle("requested_branded_foods", contentBundle)

        FMcall = fmApi.getSearchByQuery(AppSettings.getUserPassword(), AppSettings.getUserEmail(), query.trim(), 1000, 1)
        // origItems is the list already given to the adapter; the callback appends to it in place.
        FMcall.enqueue(MealSearchCallback(origItems))
    }

    /** Inner Classes */

    inner class MealSearchCallback(
        private val list: MutableList<FoodSuggestion>
    ): Callback<List<FMFood>> {

        /**
         * Also reached when the call is cancelled, so the refresh indicator is always hidden on
         * failure.
         */
        override fun onFailure(call: Call<List<FMFood>>, t: Throwable) {
            Log.e("Search filter", "An unexpected error occurred")
            adapter.setRefreshing(false)
        }

        override fun onResponse(
            call: Call<List<FMFood>>,
            response: Response<List<FMFood>>
        ) {
            try {
                // A null body (e.g. a non-success status) hides the refresh indicator and adds nothing.
                val body = response.body()
                if (body == null) {
                    adapter.setRefreshing(false)
                    return
                }

                // The event is logged only when at least one food came back.
                if (body.size > 0) AnalyticsLogger.logEvent("received_branded_foods")
                list.addAll(body)
                // showItems is called again with the same list, now holding the local matches
                // followed by the remote ones.
                adapter.showItems(list)
                adapter.notifyDataSetChanged()
                adapter.setRefreshing(false)
            }
            catch (e: HttpException) {
                Log.e("Search filter", e.localizedMessage ?: "An unexpected error occurred")
            }
            catch (e: IOException) {
                Log.e("Search filter", e.localizedMessage ?: "An unexpected error occurred")
            }
            // Reached after the success path and after either catch; the null-body branch returns
            // earlier and has already hidden the indicator.
            adapter.setRefreshing(false)
        }
    }

    override fun performFiltering(constraint: CharSequence): FilterResults {
        lastQuery = constraint.toString()
        val filterResults = FilterResults()

        if (constraint.isNotEmpty()) {
            showAll = false
            val results = SuggestionFilter.filter(constraint, items)

            filterResults.count = results.size
            filterResults.values = results
        } else {
            showAll = true
            val origList = items
            // For example, a MealContent with display 1 is kept only if its id is in selectedIds,
            // one with display 3 is always kept, and items that are not MealContent are always
            // kept.
            if (origList.isNotEmpty()) {
                filteredItems = arrayListOf()
                for (item in origList) {
                    if (item is MealContent) {
                        if (item.display >= 2 || selectedIds.contains(item.id)) {
                            filteredItems.add(item)
                        }
                    } else filteredItems.add(item)
                }

                filterResults.count = filteredItems.size
                filterResults.values = filteredItems
            } else {
                // An empty source list is returned as it is, giving a count of 0.
                filterResults.count = items.size
                filterResults.values = items
            }
        }
        return filterResults
    }

    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        val newProviders = mutableListOf<FoodSuggestion>()
        // values is always a List here because both branches of performFiltering set it.
        newProviders.addAll(results.values as List<FoodSuggestion>)

        adapter.showItems(newProviders)

        adapter.setEmptyText(constraint)
        adapter.notifyDataSetChanged()

        // Despite its name, this collects the items that are neither CustomFood nor Meal.
        val customFoods = mutableListOf<FoodSuggestion>()
        // skip custom foods and meals
        for (item in newProviders) {
            when (item) {
                is CustomFood -> continue
                is Meal -> continue
                else -> customFoods.add(item)
            }
        }
        // Custom foods and meals are excluded from the count; more than five other matches means
        // no remote search and no refresh indicator, and a remote call still running is cancelled.
        // The indicator shows only when a remote search is about to run.
        if (customFoods.size > 5) {
            if (this::FMcall.isInitialized) FMcall.cancel()
            return
        }
        // For example, 8 results of which 4 are CustomFood or Meal give a count of 4, so the
        // indicator turns on whenever search is enabled.
        adapter.setRefreshing(searchEnabled)

        // only do a remote search for some countries
        if (searchEnabled) {
            // Search is disabled before the country check, so a failed check still uses up the
            // enableSearch call.
            disableSearch()
            val countryCode = Locale.getDefault().country
            // Premium users get the remote search in any country.
            if (countryCode == "IE" || countryCode == "GB" || countryCode == "US" || AppSettings.isPremium()) {
                searchRemote(constraint.toString(), newProviders)
            } else {
                adapter.setRefreshing(false)
            }
        }
    }
}
