/*
 * Filters a food suggestion list for a search adapter and tops up short results with a remote
 * query. performFiltering builds a list on the Filter's worker thread, and publishResults replaces
 * adapter.displayedItems with a copy of it. When five or fewer items are shown and the locale
 * country is GB, IE or US, a remote call starts, and its callback appends the returned foods to
 * displayedItems. FMCall holds the latest remote call, so a new search or a longer local result
 * can cancel it.
 */
package app.database

import android.util.Log
import android.widget.Filter
import app.charts.SuggestionFilter
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.DataTypes.Combo
import com.prirovo.pressdemo.DataTypes.Food
import com.prirovo.pressdemo.FoodSearchAPI.FMFoodSearchAPI
import com.prirovo.pressdemo.FoodSearchAPI.SearchResult.FMFood
import com.prirovo.pressdemo.FoodSearchAPI.USDAFoodSearchAPI
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.util.Locale

class FoodSuggestionFilter(
    @JvmField var items: MutableList<FoodSuggestion>,
    private val adapter: app.database.FoodSearchAdapter,
    private var usdaApi: USDAFoodSearchAPI,
    private var fmApi: FMFoodSearchAPI
): Filter() {

    var searching = false
    lateinit var lastConstraint: CharSequence
    /**
     * lateinit, so every use is guarded by isInitialized; it holds only the most recent call.
     */
    lateinit var FMCall: Call<List<FMFood>>


    fun setItems(items: List<FoodSuggestion>) {
        // The caller's list instance is stored, not copied, so later changes to it show up in the
        // next filtering pass.
        this.items = items as MutableList<FoodSuggestion>
    }

    private fun searchRemote(query: String) {
        // cancel an active call
        if (this::FMCall.isInitialized) {
            // isExecuted is true once a call has been enqueued, so only a call that was actually
            // started gets cancelled.
            if (FMCall.isExecuted) {
                FMCall.cancel()
            }
        }

        FMCall = fmApi.getSearchByQuery(AppSettings.getUserPassword(), AppSettings.getUserEmail(), query, 1000, 1)
        // Results arrive asynchronously in FoodSearchCallback, so publishResults returns before
        // any remote items are added.
        FMCall.enqueue(FoodSearchCallback())
    }

    /** Inner Classes */

    inner class FoodSearchCallback : Callback<List<FMFood>> {

        /**
         * Failures, including those caused by cancel(), are ignored here and the loading indicator
         * is left as it is.
         */
        override fun onFailure(call: Call<List<FMFood>>, t: Throwable) {
        }

        override fun onResponse(
            call: Call<List<FMFood>>,
            response: Response<List<FMFood>>
        ) {
            try {
                // A null body (e.g. a non-success status) hides the loading indicator and adds nothing.
                val body = response.body()
                if (body == null) {
                    adapter.setLoadingVisible(false)
                    return
                }

                // Remote results are appended after the local matches already shown, with no
                // merging or de-duplication.
                adapter.displayedItems.addAll(body)
                adapter.notifyDataSetChanged()
                adapter.setLoadingVisible(false)
            }
            catch (e: HttpException) {
                Log.e("Food Filter", e.localizedMessage ?: "An unexpected error occurred")
            }
            catch (e: IOException) {
                Log.e("Food Filter", e.localizedMessage ?: "An unexpected error occurred")
            }
        }
    }


    /**
     * A non-empty constraint is delegated to SuggestionFilter. An empty one keeps every Combo and
     * each Food whose display value is at least 2, so a Food with display 1 is dropped and one
     * with display 2 is kept.
     */
    override fun performFiltering(constraint: CharSequence): FilterResults {
        val filterResults = FilterResults()

        if (constraint.isNotEmpty()) {
            val filteredItems = SuggestionFilter.filter(constraint, items)

            filterResults.count = filteredItems.size
            filterResults.values = filteredItems
        } else {
            lastConstraint = "null"
            val displayItems = mutableListOf<FoodSuggestion>()
            for (item in items) {
                if (item is Combo) {
                    displayItems.add(item)
                } else {
                    // Every non-Combo item is cast to Food, so any other kind of suggestion throws
                    // ClassCastException here.
                    if ((item as Food).display >= 2) {
                        displayItems.add(item)
                    }
                }
            }

            filterResults.count = displayItems.size
            filterResults.values = displayItems
        }
        return filterResults
    }

    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        // A new list is built so the adapter never shares the list returned by filtering; null
        // values give an empty display.
        val newProviders = mutableListOf<FoodSuggestion>()
        if (results.values != null) {
            newProviders.addAll(results.values as List<FoodSuggestion>)
        }
        adapter.displayedItems = newProviders

        adapter.notifyDataSetChanged()
        adapter.setLoadingVisible(false)
        // For example, 3 shown items with a US locale start a remote search, even for an empty
        // constraint. With 6 shown items, any running remote call is cancelled.
        if (adapter.displayedItems.size <= 5) {
            // The indicator is shown before the country check and hidden again if the country does
            // not qualify.
            adapter.setLoadingVisible(true)
            // only do a remote search for some countries
            val countryCode = Locale.getDefault().country
            if (countryCode == "GB" || countryCode == "IE" || countryCode == "US") {
                searchRemote(constraint.toString())
            }
            else {
                adapter.setLoadingVisible(false)
            }
        } else if (this::FMCall.isInitialized) {
            FMCall.cancel()
        }
    }
}
