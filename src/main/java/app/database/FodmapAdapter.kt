/*
 * Shows a list of FODMAP rows, each with a coloured dot, a name, a low/moderate/high label, grams
 * per serving, a percentage and an expandable list of ingredients. FodmapItem holds a row's data,
 * and ComboContentDetail holds one ingredient line inside it. onCreateViewHolder inflates a row
 * and FodmapViewHolder looks up its views once. onBindViewHolder then fills those views from the
 * item at that position. Tapping a row sets or clears selectedFodmapId, tells the
 * CompletionListener, and rebinds every row so that only the selected one is bold and expanded.
 */
package app.database

import android.content.Context
import android.graphics.Typeface
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.R
import java.util.Locale

class FodmapAdapter(
    val fodmaps: List<FodmapItem>,
    private val context: Context,
    private val fodmapListInterface: CompletionListener
) : RecyclerView.Adapter<FodmapAdapter.FodmapViewHolder>() {

    /**
     * Id of the one expanded row, or -1 when no row is selected; each bind compares every row's
     * fodmapId against it.
     */
    var selectedFodmapId = -1
    /**
     * Read once when the adapter is built, so a change to the setting only takes effect in a new
     * adapter.
     */
    private val compactLayout = AppSettings.isCompactLayout()

    class FodmapItem {
        val fodmapId: Int
        var points: Float
        val ingredients: List<ComboContentDetail>
        var gramsServing: Float = 0f

        // Gives points 0 and no ingredients, so an item made this way is not counted by
        // getItemCount until points is raised above zero.
        constructor(fodmapID: Int, gramsServing: Float)
                : this(fodmapID, 0f, gramsServing)

        constructor(fodmapID: Int, points: Float, gramsServing: Float)
                : this(fodmapID, points, arrayListOf(), gramsServing) { }

        constructor(fodmapID: Int, points: Float, ingredients: List<ComboContentDetail>, gramsServing: Float) {
            this.fodmapId = fodmapID
            this.points = points
            this.ingredients = ingredients
            this.gramsServing = gramsServing
        }

        // The same value as points; the list shows it rounded with a percent sign.
        val percentage: Float
            get() = points

        // The component functions let callers destructure an item as (fodmapId, points).
        operator fun component1() = fodmapId
        operator fun component2() = points

        // Two items are equal only when the id, points, ingredient list and grams all match, and
        // hashCode combines the same four fields.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is FodmapItem) return false

            val that = other
            if (fodmapId != that.fodmapId) return false
            if (points != that.points) return false
            if (ingredients != that.ingredients) return false
            if (gramsServing != that.gramsServing) return false
            return true
        }

        override fun hashCode(): Int {
            var result = fodmapId
            result = 31 * result + points.hashCode()
            result = 31 * result + ingredients.hashCode()
            result = 31 * result + gramsServing.hashCode()
            return result
        }

        override fun toString(): String {
            return "FodmapItem(fodmapID=$fodmapId, points=$points, ingredients=$ingredients, grams_serving=$gramsServing)"
        }
    }

    class ComboContentDetail(
        val label: String,
        val subLabel: String,
        val points: Int,
        private val gramsServing: Float) {

        /**
         * gramsServing is private but is still part of equality and the hash, so two lines that
         * differ only in grams are not equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ComboContentDetail) return false

            val that = other
            if (points != that.points) return false
            if (label != that.label) return false
            if (subLabel != that.subLabel) return false
            if (gramsServing != that.gramsServing) return false
            return true
        }

        override fun hashCode(): Int {
            var result = label.hashCode()
            result = 31 * result + subLabel.hashCode()
            result = 31 * result + points
            result = 31 * result + gramsServing.hashCode()
            return result
        }

        override fun toString(): String {
            return "ComboContentDetail(label=$label, subLabel=$subLabel, points=$points, grams_serving=$gramsServing)"
        }
    }

    /**
     * Tapping the selected row clears the selection, and tapping any other row selects it. The
     * listener is told before the rebind, and notifyDataSetChanged redraws every row so the
     * previously selected row collapses.
     */
    private fun toggleSelection(adapter: FodmapAdapter, data: FodmapItem, baseView: View) {
        if (selectedFodmapId == data.fodmapId) {
            selectedFodmapId = -1
            fodmapListInterface.onComplete()
        } else {
            selectedFodmapId = data.fodmapId
            fodmapListInterface.onComplete()
        }

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // Only items with points above zero are counted.
        return fodmaps.count { it.percentage > 0 }
    }

    override fun onBindViewHolder(fodmapHolder: FodmapAdapter.FodmapViewHolder, position: Int) {
        // When no theme is stored, the default colorPrimaryNight matches, so the dark colour array
        // is used.
        val fodmapColors: IntArray = if(PreferenceManager.getDefaultSharedPreferences(context).getInt("Color theme. Dark/Light mode.",
                R.color.colorPrimaryNight) == R.color.colorPrimaryNight){
            context.resources.getIntArray(R.array.compatibility_fodmaps)
        } else {
            context.resources.getIntArray(R.array.compatibility_fodmaps_light)
        }

        val data = fodmaps[position]

        val amountStr = amountFormat(data.gramsServing)
        // Locale.ENGLISH keeps a dot as the decimal separator, and the empty string fills the
        // pattern's %s. For example, 250f shows "250" and 12.34f shows "12.3".
        fodmapHolder.gramsView.text = String.format(Locale.ENGLISH, amountStr, data.gramsServing, "")

        // The colour arrays are indexed directly by fodmapId.
        val color = fodmapColors[data.fodmapId]

        // Also indexed by fodmapId, so positions 0 and 5 show an empty title.
        val fodmapNames = arrayOf("",
            context.resources.getString(R.string.fructose),
            context.resources.getString(R.string.lactose),
            context.resources.getString(R.string.sorbitol),
            context.resources.getString(R.string.inulin),

            "",
            context.resources.getString(R.string.mannitol),
            context.resources.getString(R.string.fos),
            context.resources.getString(R.string.gos)
        )

        if (selectedFodmapId == data.fodmapId) {
            fodmapHolder.titleView.setTypeface(fodmapHolder.titleView.typeface, Typeface.BOLD)
            fodmapHolder.gramsView.setTypeface(fodmapHolder.titleView.typeface, Typeface.BOLD)
            fodmapHolder.percentageView.setTypeface(fodmapHolder.titleView.typeface, Typeface.BOLD)
            fodmapHolder.arrowView.setImageResource(R.drawable.ic_arrow_up)

            // The ingredient list and divider are shown or hidden only for rows that have
            // ingredients.
            if (data.ingredients.isNotEmpty()) {
                fodmapHolder.ingredientsList.visibility = View.VISIBLE
                fodmapHolder.dividerView.visibility = View.VISIBLE
            }
        } else {
            fodmapHolder.titleView.setTypeface(Typeface.create(fodmapHolder.titleView.typeface, Typeface.NORMAL))
            fodmapHolder.gramsView.setTypeface(fodmapHolder.titleView.typeface, Typeface.NORMAL)
            fodmapHolder.percentageView.setTypeface(fodmapHolder.titleView.typeface, Typeface.NORMAL)
            fodmapHolder.arrowView.setImageResource(R.drawable.ic_arrow_down)

            if (data.ingredients.isNotEmpty()) {
                fodmapHolder.ingredientsList.visibility = View.GONE
                fodmapHolder.dividerView.visibility = View.INVISIBLE
            }
        }

        // The listener is set again on every bind, so it always refers to the item currently bound
        // to this holder.
        fodmapHolder.itemLayout.setOnClickListener { view ->
            toggleSelection(this, data, view)
        }

        // A row without ingredients has nothing to expand, so its arrow is hidden.
        if (data.ingredients.isEmpty()) {
            fodmapHolder.arrowView.visibility = View.INVISIBLE
        }

        val layoutManager = LinearLayoutManager(context)
        fodmapHolder.ingredientsList.layoutManager = layoutManager

        // Sorts the ingredients by points from highest to lowest. For example, points 8, 3 and 15
        // are shown in the order 15, 8, 3.
        val ingredients = data.ingredients.sortedWith(PointsDescComparator())
        fodmapHolder.ingredientsList.adapter = FodmapIngredientAdapter(ingredients)

        fodmapHolder.titleView.text = fodmapNames[data.fodmapId]

        // Points below 5 are labelled low, 5 up to 20 moderate, and 20 or more high. For example,
        // 4.9 is low, 12 is moderate and 20 is high.
        if (data.points < 5) {
            fodmapHolder.subtitleView.text = context.resources.getString(R.string.compatibility_fodmap_amount_low)
        } else if (data.points < 20) {
            fodmapHolder.subtitleView.text = context.resources.getString(R.string.compatibility_fodmap_amount_moderate)
        } else {
            fodmapHolder.subtitleView.text = context.resources.getString(R.string.compatibility_fodmap_amount_high)
        }

        // The default locale is used here, and rounding has no decimals, so 12.6 shows "13%".
        var percentString = String.format("%.0f", data.percentage)
        fodmapHolder.percentageView.text = "$percentString%"

        // Compact layout hides the percentage and moves the grams view towards the end of the
        // row, where the percentage was.
        if (compactLayout) {
            fodmapHolder.percentageView.visibility = View.GONE
            // Setting the layout params again applies the new bias.
            fodmapHolder.gramsView.layoutParams.also { lp ->
                lp as ConstraintLayout.LayoutParams
                lp.horizontalBias = 0.9f
                fodmapHolder.gramsView.layoutParams = lp
            }
        }

        fodmapHolder.dotView.setColorFilter(color)
    }

    private class PointsDescComparator : Comparator<ComboContentDetail> {
        /**
         * Compares b against a to reverse the natural order, so the higher points come first.
         */
        override fun compare(a: ComboContentDetail, b: ComboContentDetail) = compareValues(b.points, a.points)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FodmapAdapter.FodmapViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.item_food_detail_fodmap, parent, false)
        return FodmapViewHolder(inflatedView, fodmapListInterface)
    }

    class FodmapViewHolder(v: View, fodmapListInterface: CompletionListener) : RecyclerView.ViewHolder(v) {
        val titleView: TextView = v.findViewById(R.id.tv_title)
        val subtitleView: TextView = v.findViewById(R.id.tv_subtitle)
        val percentageView: TextView = v.findViewById(R.id.tv_percentage)
        var gramsView: TextView = v.findViewById(R.id.tv_grams)
        val arrowView: ImageView = v.findViewById(R.id.iv_arrow)
        val ingredientsList: RecyclerView = v.findViewById(R.id.rv_ingredients)
        val dotView: ImageView = v.findViewById(R.id.iv_dot)
        val dividerView: View = v.findViewById(R.id.divider)
        val itemLayout: ConstraintLayout = v.findViewById(R.id.cl_item)
    }

    /**
     * Returns a pattern for String.format rather than the formatted text. Amounts of 100 or more
     * have no decimals and smaller amounts have one, so 99.95 still takes the one-decimal pattern.
     */
    private fun amountFormat(amount: Float): String {
        return if (amount >= 100)
            "%.0f%s"
        else
            "%.1f%s"
    }
}
