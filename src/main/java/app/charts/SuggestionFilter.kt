/*
 * Ranks food suggestions against a typed search string for autocomplete. `filter` uppercases and
 * trims the search and each suggestion's label, sub-label and synonym, then puts every item in at
 * most one of nine ordered buckets. The first five buckets test the whole search string and the
 * last four test it word by word. Some buckets are re-sorted by `orderByUsage`, the buckets are
 * concatenated in rank order, and the three most-logged results are pulled to the front.
 */
package app.charts

import app.database.FoodSuggestion
import java.util.Locale

object SuggestionFilter {


    /**
     * @return sorted list in descending order based on timesLogged of the FoodSuggestion objects.
     */
    private fun orderByUsage(list: List<FoodSuggestion>): MutableList<FoodSuggestion> {
        val map: MutableMap<FoodSuggestion, Int> = mutableMapOf()
        for (foodSuggestion in list)
            map[foodSuggestion] = foodSuggestion.timesLogged

        val mapIterator: MutableIterator<Map.Entry<FoodSuggestion, Int>> = map.entries.iterator()
        val mapList: MutableList<Map.Entry<FoodSuggestion, Int>> = mutableListOf()
        while (mapIterator.hasNext())
            mapList.add(mapIterator.next())

        val sortedMapList = mapList.sortedWith(EntryValueComparator())

        val toReturn: MutableList<FoodSuggestion> = mutableListOf()
        for (entry in sortedMapList)
            toReturn.add(entry.key)
        return toReturn
    }

    /**
     * Each item lands in the first bucket it qualifies for, checked in this order: exact label,
     * exact sub-label, label prefix, sub-label prefix, synonym prefix, then the word-based tiers.
     * An empty search matches every item as a label prefix, because `substring(0, 0)` contains the
     * empty string.
     */
    fun filter(constraint: CharSequence, items: List<FoodSuggestion>): List<FoodSuggestion> {
        val matchesCaseDoesntMatter: MutableList<FoodSuggestion> = mutableListOf()
        var subLabelMatchesCaseDoesntMatter: MutableList<FoodSuggestion> = mutableListOf()
        var partialMatchesCaseDoesntMatter1: MutableList<FoodSuggestion> = mutableListOf()
        var partialMatchesCaseDoesntMatter2: MutableList<FoodSuggestion> = mutableListOf()
        // Synonym prefix matches rank after sub-label prefix matches in the returned list.
        var partialMatchesCaseDoesntMatter3: MutableList<FoodSuggestion> = mutableListOf()

        var matchesWithWords: MutableList<FoodSuggestion> = mutableListOf()
        var partialMatchesWithWords1: MutableList<FoodSuggestion> = mutableListOf()
        var partialMatchesWithWords2: MutableList<FoodSuggestion> = mutableListOf()
        var partialMatchesWithWords3: MutableList<FoodSuggestion> = mutableListOf()

        // Only characters up to and including the space are trimmed, and only at the ends. Inner
        // runs of spaces survive, so `split(" ")` can yield empty words, and an empty word counts
        // as a label-word prefix of any label.
        val search: String = constraint.toString().toUpperCase(Locale.getDefault()).trim { it <= ' ' }
        val searchWords: Array<String> = search.split(" ").toTypedArray()

        var suggestionLabel: String
        var suggestionSubLabel: String
        var suggestionSynonym: String

        var words: Array<String>
        var numWordsMatched: Int
        var highestSearchWordMatched: Int

        for (i in items.indices) {
            suggestionLabel =
                items[i].suggestionLabel.toUpperCase(Locale.getDefault()).trim { it <= ' ' }
            suggestionSubLabel =
                items[i].suggestionSubLabel.toUpperCase(Locale.getDefault()).trim { it <= ' ' }
            suggestionSynonym =
                items[i].suggestionSynonym.toUpperCase(Locale.getDefault()).trim { it <= ' ' }

            if (suggestionLabel == search)
                matchesCaseDoesntMatter.add(items[i])
            else if (suggestionSubLabel == search)
                subLabelMatchesCaseDoesntMatter.add(items[i])
            else if (suggestionLabel.length >= search.length &&
                suggestionLabel.substring(0, search.length).contains(search))
                partialMatchesCaseDoesntMatter1.add(items[i])
            else if (suggestionSubLabel.length >= search.length &&
                suggestionSubLabel.substring(0, search.length).contains(search))
                partialMatchesCaseDoesntMatter2.add(items[i])
            else if (suggestionSynonym.length >= search.length &&
                suggestionSynonym.substring(0, search.length).contains(search))
                partialMatchesCaseDoesntMatter3.add(items[i])
            else {
                numWordsMatched = 0
                highestSearchWordMatched = 0
                // Each search word scores the best place it is found: prefix of a label word (4),
                // prefix of a sub-label word (3), anywhere in the label (2), or anywhere in the
                // sub-label (1). Example: "CHICKEN BR" against label "GRILLED CHICKEN BREAST" has
                // both words prefixing label words, so the item goes to `matchesWithWords`.
                for (word in searchWords) {
                    words = suggestionLabel.split(" ").toTypedArray()
                    // `startsWith` is fresh for each search word and is shared by the label and
                    // sub-label loops below.
                    var startsWith = false
                    for (suggestionLabelWord in words) {
                        if (suggestionLabelWord.length >= word.length) {
                            if (suggestionLabelWord.substring(0, word.length).toUpperCase(Locale.getDefault()).contains(word)) {
                                startsWith = true
                                break
                            }
                        }
                    }
                    if (startsWith) {
                        numWordsMatched++
                        highestSearchWordMatched = Math.max(highestSearchWordMatched, 4)
                        continue
                    }

                    words = suggestionSubLabel.split(" ").toTypedArray()
                    for (suggestionLabelWord in words) {
                        if (suggestionLabelWord.length >= word.length) {
                            if (suggestionLabelWord.substring(0, word.length).toUpperCase(Locale.getDefault()).contains(word)) {
                                startsWith = true
                                break
                            }
                        }
                    }
                    if (startsWith) {
                        numWordsMatched++
                        highestSearchWordMatched = Math.max(highestSearchWordMatched, 3)
                        continue
                    }

                    if (suggestionLabel.contains(word)) {
                        numWordsMatched++
                        highestSearchWordMatched = Math.max(highestSearchWordMatched, 2)
                        continue
                    }

                    if (suggestionSubLabel.contains(word)) {
                        numWordsMatched++
                        highestSearchWordMatched = Math.max(highestSearchWordMatched, 1)
                    }
                }
                // An item is kept only if every search word matched somewhere. The tier it lands
                // in is decided by its single best-scoring word, not by its weakest one.
                if (numWordsMatched == searchWords.size) {
                    when (highestSearchWordMatched) {
                        4 -> matchesWithWords.add(items[i])
                        3 -> partialMatchesWithWords1.add(items[i])
                        2 -> partialMatchesWithWords2.add(items[i])
                        1 -> partialMatchesWithWords3.add(items[i])
                    }
                }
            }
        }

        // Only these five buckets are re-sorted by usage. The exact-label, synonym-prefix and the
        // last two word-based buckets keep the order of `items`.
        if (subLabelMatchesCaseDoesntMatter.size > 1)
            subLabelMatchesCaseDoesntMatter = orderByUsage(subLabelMatchesCaseDoesntMatter)
        if (partialMatchesCaseDoesntMatter1.size > 1)
            partialMatchesCaseDoesntMatter1 = orderByUsage(partialMatchesCaseDoesntMatter1)
        if (partialMatchesCaseDoesntMatter2.size > 1)
            partialMatchesCaseDoesntMatter2 = orderByUsage(partialMatchesCaseDoesntMatter2)
        if (matchesWithWords.size > 1)
            matchesWithWords = orderByUsage(matchesWithWords)
        if (partialMatchesWithWords1.size > 1)
            partialMatchesWithWords1 = orderByUsage(partialMatchesWithWords1)

        val toReturn: MutableList<FoodSuggestion> = mutableListOf()

        toReturn.addAll(matchesCaseDoesntMatter)
        toReturn.addAll(subLabelMatchesCaseDoesntMatter)
        toReturn.addAll(partialMatchesCaseDoesntMatter1)
        toReturn.addAll(partialMatchesCaseDoesntMatter2)
        toReturn.addAll(partialMatchesCaseDoesntMatter3)

        toReturn.addAll(matchesWithWords)
        toReturn.addAll(partialMatchesWithWords1)
        toReturn.addAll(partialMatchesWithWords2)
        toReturn.addAll(partialMatchesWithWords3)

        // Put the logged foodSuggestions with highest timesLogged at front of toReturn.
        toReturn.addAll(
            0,
            toReturn.sortedWith(
                TimesLoggedComparator()
            ).take(3),
        )

        // `distinct` also drops any equal items that appeared more than once in `items`.
        return toReturn.distinct()
    }

    /**
     * Sorts descending by `timesLogged`, treating counts below 1 as 0. A null element throws
     * because of `!!`.
     */
    private class TimesLoggedComparator : Comparator<FoodSuggestion> {
        override fun compare(o1: FoodSuggestion?, o2: FoodSuggestion?): Int {
            val o2TimesLogged: Int = if (o2!!.timesLogged < 1) 0 else o2.timesLogged
            val o1TimesLogged: Int = if (o1!!.timesLogged < 1) 0 else o1.timesLogged
            return o2TimesLogged.compareTo(o1TimesLogged)
        }

    }

    /**
     * Arguments are swapped to give descending order. A null entry or value sorts after non-null
     * ones.
     */
    private class EntryValueComparator : Comparator<Map.Entry<FoodSuggestion, Int>?> {
        override fun compare(
            o1: Map.Entry<FoodSuggestion, Int>?,
            o2: Map.Entry<FoodSuggestion, Int>?,
        ): Int {
            return compareValues(o2?.value, o1?.value)
        }

    }

}
