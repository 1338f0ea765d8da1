package app.medsearch

import android.widget.Filter
import app.ui.adapters.MedicationSearchAdapter
import com.prirovo.pressdemo.DataTypes.Medication
import java.util.Locale

/**
 * Filters a list of [Medication] and hands the result to the search adapter.
 */
class MedicationFilter(
    private var items: MutableList<Medication>?,
    private val medSearchAdapter: MedicationSearchAdapter
) : Filter() {
    /**
     * Exposed as a plain field so Java callers can read and set it directly; it switches between
     * the all-keywords check and the ranked keyword match.
     */
    @JvmField
    var matchAllWords = false

    /**
     * Holds the last constraint, upper-cased, and can only be set by this filter.
     */
    var filterText: CharSequence = ""
        private set

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()
        val filteredList: MutableList<Medication> = mutableListOf()
        val descriptionMatches: MutableList<Medication> = mutableListOf()
        val tradeNameMatches: MutableList<Medication> = mutableListOf()

        if (constraint != null && constraint.isNotEmpty()) {
            // The keywords are upper-cased with the default locale, the same way the text they are
            // matched against is upper-cased.
            filterText = constraint.toString().toUpperCase(Locale.getDefault())

            // Splitting on a single space gives empty keywords for repeated spaces, so both
            // branches skip empty entries.
            val keywords: List<String> = filterText.split(" ")

            // loop trough the full list
            for (i in items!!.indices) {
                if (matchAllWords) {
                    // Check that ALL of the keywords are found
                    // in either the trade name or description
                    val text =
                        "${items!!.get(i).trade_name}${items!!.get(i).description}"

                    var allFound: Boolean = true
                    var j: Int = 0
                    // Stops at the first keyword the text lacks, so later keywords are not
                    // checked.
                    while (allFound == true && j < keywords.size) {
                        if (keywords.get(j).isNotEmpty()) {
                            // filter out compounds that do not include the keyword
                            allFound = text.uppercase(Locale.getDefault())
                                .contains(keywords.get(j))
                        }
                        j++
                    }
                    if (allFound) {
                        filteredList.add(items!!.get(i))
                    }

                } else {
                    // Count the keywords that match the start of a word or any part
                    // of the trade name or description
                    var keywordsFound = 0
                    var matchStrength = 0

                    for (keyword in keywords) {
                        if (keyword.isNotEmpty()) {
                            val compoundTradeName = items!!.get(i).trade_name

                            // Check to see if the trade name STARTS with the keyword
                            if (compoundTradeName.split(" ").any {
                                    it.length >= keyword.length && (it.substring(
                                        0, keyword.length - 1
                                    )).uppercase(Locale.getDefault()).contains(keyword)
                                }) {
                                keywordsFound++
                                matchStrength = Math.max(matchStrength, 4)
                                // Each keyword is counted once, by the first check it passes, in
                                // the order trade name start, description start, trade name
                                // contains, description contains.
                                continue
                            }

                            val compoundDescription = items!!.get(i).description

                            // Check to see if the compound description STARTS with the keyword
                            if (compoundDescription.split(" ").any {
                                    it.length >= keyword.length && (it.substring(
                                        0,
                                        keyword.length - 1
                                    )).uppercase(Locale.getDefault()).contains(keyword)
                                }) {
                                keywordsFound++
                                matchStrength = Math.max(matchStrength, 3)
                                continue
                            }

                            // Check to see if the trade name CONTAINS the keyword
                            if (compoundTradeName.uppercase(Locale.getDefault())
                                    .contains(keyword)
                            ) {
                                keywordsFound++
                                matchStrength = Math.max(matchStrength, 2)
                                continue
                            }

                            // Check to see if the description CONTAINS the keyword
                            if (compoundDescription.uppercase(Locale.getDefault())
                                    .contains(keyword)
                            ) {
                                keywordsFound++
                                matchStrength = Math.max(matchStrength, 1)
                                continue
                            }
                        }
                    }

                    // Keep items whose strongest match is the trade name (2)
                    // or the description (1) containing a keyword
                    if (keywordsFound == keywords.count { it.isNotEmpty() }) {
                        // Items are grouped by their strongest match so they can be ordered by it
                        // below.
                        when (matchStrength) {
                            1 -> descriptionMatches.add(items!!.get(i))
                            2 -> tradeNameMatches.add(items!!.get(i))
                        }
                    }
                }
            }

            // Trade name matches are listed before description matches; within each group the
            // order of items is kept.
            if (!matchAllWords) {
                filteredList.addAll(tradeNameMatches)
                filteredList.addAll(descriptionMatches)
            }

            // An item that matches no keyword is left out, so the count can be zero.
            results.count = filteredList.size
            results.values = filteredList

        }
        else {
            filterText = "null"
            // With no constraint, the full list is returned without filtering.
            results.count = items!!.size
            results.values = items!!
        }

        return results
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        val list = ArrayList<Medication>()
        if (results != null) {
            // Copying into a new list means the adapter never holds the filter's own list.
            list.addAll(results.values as List<Medication>)
        }
        medSearchAdapter.setMedications(list)
        medSearchAdapter.notifyDataSetChanged()
    }

    fun setItems(items: List<Medication>) {
        this.items = items as MutableList<Medication>
    }
}
