/*
 * A drag-dismissable filter sheet for a recipe list: the user picks recipe categories and one
 * FODMAP component with a min/max range, and the selection goes back to the RecipeListFragment
 * that opened it. Two companion maps tie category and component ids to RoundCheckView ids. Click
 * listeners change selectedCategories and filter, and updateCategoryChecks and
 * updateComponentChecks then repaint every check from that state. Apply hands the state to
 * applyFilters and pops the back stack; close, drag-dismiss and a restored instance pop it without
 * applying.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.prirovo.pressdemo.CustomView.RoundCheckView
import com.prirovo.pressdemo.DataTypes.FilterComponent
import com.prirovo.pressdemo.DragDismissLayout
import com.prirovo.pressdemo.R
import kotlin.math.roundToInt

/**
 * categories and component are kept as the caller's own objects, not copies, so toggles and range
 * edits change them in place, even when the sheet is closed without applying.
 */
class RecipeFilterFragment(
    holder: RecipeListFragment,
    categories: MutableList<Int>,
    component: FilterComponent
) : Fragment() {
    // State
    private val filterListener: RecipeListFragment = holder
    private val selectedCategories: MutableList<Int> = categories
    private var filter: FilterComponent = component

    // Used by the framework when it restores the screen; the list it filters is gone then, so it closes.
    constructor() : this(RecipeListFragment(), mutableListOf(), FilterComponent.getDefaultNone())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    // Finish the fragment
    private fun dismiss() {
        // Pops whatever entry is on top of the activity's back stack, then hides the action bar if
        // the activity has one.
        requireActivity().supportFragmentManager.popBackStack()
        if ((requireActivity() as AppCompatActivity).supportActionBar != null) {
            (requireActivity() as AppCompatActivity).supportActionBar!!.hide()
        }
    }

    /**
     * Skips a null root. Example: selectedCategories [3, 9] checks breakfast and vegan and
     * unchecks "all". Every mapped view must be a RoundCheckView, or the cast throws.
     */
    private fun updateCategoryChecks(rootView: View?) {
        if (rootView != null) {
            categoryViewIds.forEach { (categoryId: Int, viewId: Int) ->
                // the "all" entry is checked when no category is selected
                if (categoryId == -2) {
                    (rootView.findViewById<View>(viewId) as RoundCheckView).isChecked =
                        selectedCategories.isEmpty()
                } else {
                    (rootView.findViewById<View>(viewId) as RoundCheckView).isChecked =
                        selectedCategories.contains(categoryId)
                }
            }
        }
    }

    /**
     * Checks only the view whose id maps to filter's component_id; an id with no entry, such as 5,
     * leaves every component unchecked. The range bar is then set again from min_value and
     * max_value.
     */
    private fun updateComponentChecks(rootView: View?) {
        if (rootView != null) {
            componentViewIds.forEach { (componentId: Int, viewId: Int) ->
                (rootView.findViewById<View>(viewId) as RoundCheckView).isChecked =
                    componentId == filter.getComponent_id()
            }
            (rootView.findViewById<View>(R.id.fodmap_range_bar_recipe) as CrystalRangeSeekbar)
                .setMinStartValue(filter.min_value.toFloat())
                .setMaxStartValue(filter.max_value.toFloat())
                .apply()
        }
    }

    // reset filter state
    fun resetFilter() {
        // Swapping in a new FilterComponent drops the caller's object. Clearing selectedCategories
        // empties the caller's list, which makes the "all" entry checked on the next repaint.
        filter = FilterComponent.getDefaultNone()
        selectedCategories.clear()
    }

    // drag-to-dismiss handling
    class FilterDragListener(
        private val layout: DragDismissLayout,
        private val fragment: RecipeFilterFragment,
        private val rootView: View
    ) : DragDismissLayout.DragListener {
        /**
         * Restores full background opacity before closing, so no faded background is left behind.
         */
        override fun onDismissed() {
            layout.background.alpha = 255
            fragment.dismiss()
        }

        /**
         * A drag that starts inside the scroll view may dismiss the sheet only while that view is
         * scrolled to the top.
         */
        override fun allowDragOnExceptionChild(): Boolean =
            rootView.findViewById<View>(R.id.filter_scroll_view_recipe).scrollY == 0

        override fun onDragged(top: Int, range: Int) {
            // Fades from 255 at top 0 down to 63 at top equal to range. Example: range 1000, top
            // 400 gives (1000 - 300) * 255 / 1000 = 178.5, which becomes 178.
            val alpha = ((range - top * 0.75) * 255.0f / range).toInt()
            layout.background.alpha = alpha
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_recipe_filter, container, false)
        val layout = rootView.findViewById<View>(R.id.drag_outer_layout_recipe) as DragDismissLayout

        // handling drag layout features
        layout.setExceptionChild(R.id.filter_scroll_view_recipe)
        // The listener keeps rootView so it can look up the scroll view's scroll position on each
        // drag.
        layout.setDragListener(FilterDragListener(layout, this, rootView))

        // filter component state
        updateComponentChecks(rootView)
        // Both groups are painted from the passed-in state before any listener is attached.
        updateCategoryChecks(rootView)
        (rootView.findViewById<View>(R.id.fodmap_range_bar_recipe) as CrystalRangeSeekbar).setOnRangeSeekbarFinalValueListener { minValue: Number?, maxValue: Number? ->
            val roundedMin = minValue!!.toFloat().roundToInt()
            // Final slider values are rounded to the nearest int; 2.4 becomes 2 and 7.6 becomes 8.
            val roundedMax = maxValue!!.toFloat().roundToInt()
            filter!!.min_value = roundedMin
            filter!!.max_value = roundedMax
            // Sets the bar again so that it shows the rounded values.
            updateComponentChecks(rootView)
        }

        // action buttons listener
        rootView.findViewById<View>(R.id.btn_close_filter_recipe).setOnClickListener { v: View? -> dismiss() }
        // Passes the live category list and filter object to the list fragment, then closes.
        rootView.findViewById<View>(R.id.btn_apply_filter_recipe).setOnClickListener { v: View? ->
            filterListener.applyFilters(selectedCategories, filter!!)
            dismiss()
        }

        // handling filter selectors to change the state
        val categoryClickListener =
            View.OnClickListener { v: View ->
                categoryViewIds.forEach { (categoryId: Int, viewId: Int) ->
                    if (v.id == viewId) {
                        // Tapping "all" empties the selection instead of toggling anything.
                        if (categoryId == -2) {
                            // ALL category
                            selectedCategories.clear()
                            updateCategoryChecks(rootView)
                        } else {
                            // Other entries toggle on and off. The "all" check goes off as soon as
                            // the list is non-empty, because the repaint below is driven by
                            // selectedCategories.
                            if (selectedCategories.contains(categoryId)) {
                                selectedCategories.remove(categoryId)
                            } else {
                                selectedCategories.add(categoryId)
                            }
                        }
                        updateCategoryChecks(rootView)
                        // Each tap matches only one view id, so the listener stops at the first
                        // match.
                        return@OnClickListener
                    }
                }
            }
        val componentClickListener =
            View.OnClickListener { v: View ->
                componentViewIds.forEach { (componentId: Int, viewId: Int) ->
                    if (v.id == viewId) {
                        // component_id is set before isNoneFilter() is called, so that check sees
                        // the new component. Picking a real component (not 0, "all") while the
                        // filter is still the none filter raises min_value to 2.
                        filter!!.component_id = componentId
                        if (componentId != 0 && filter.isNoneFilter()) {
                            filter.min_value = 2
                        }
                        updateComponentChecks(rootView)
                        return@OnClickListener
                    }
                }
            }
        // All category views share one listener, which finds its entry by the tapped view's id;
        // the component views below work the same way.
        for (categoryViewId in categoryViewIds.values) {
            rootView.findViewById<View>(categoryViewId)
                .setOnClickListener(categoryClickListener)
        }
        for (componentViewId in componentViewIds.values) {
            rootView.findViewById<View>(componentViewId)
                .setOnClickListener(componentClickListener)
        }
        // resetFilter only changes state, so both groups are repainted here.
        rootView.findViewById<View>(R.id.text_reset_filter_recipe).setOnClickListener { v: View? ->
            resetFilter()
            updateComponentChecks(rootView)
            updateCategoryChecks(rootView)
        }
        return rootView
    }

    companion object {
        /**
         * Maps a category id to its check view; -2 is the "all" entry and 1 to 12 are the others.
         * HashMap order is not fixed, but each entry is handled on its own, so order does not
         * matter.
         */
        private val categoryViewIds: Map<Int, Int> =
            object : HashMap<Int, Int>() {
                init {
                    put(
                        -2,
                        R.id.rcv_all_category_recipe
                    )
                    put(
                        11,
                        R.id.rcv_low_fodmap
                    )
                    put(
                        3,
                        R.id.rcv_breakfast
                    )
                    put(
                        2,
                        R.id.rcv_lunch
                    )
                    put(
                        1,
                        R.id.rcv_dinner
                    )
                    put(
                        4,
                        R.id.rcv_snacks
                    )
                    put(
                        6,
                        R.id.rcv_dessert
                    )
                    put(
                        5,
                        R.id.rcv_sides
                    )
                    put(
                        7,
                        R.id.rcv_quick_and_easy
                    )
                    put(
                        8,
                        R.id.rcv_high_fibre
                    )
                    put(
                        9,
                        R.id.rcv_vegan
                    )
                    put(
                        10,
                        R.id.rcv_vegetarian
                    )
                    put(
                        12,
                        R.id.rcv_brunch
                    )
                }
            }
        /**
         * Maps component ids 0 ("all"), 1 to 4 and 6 to 8 to their check views; there is no entry
         * for 5.
         */
        private val componentViewIds: Map<Int, Int> =
            object : HashMap<Int, Int>() {
                init {
                    put(
                        0,
                        R.id.rcv_all_component_recipe
                    )
                    put(
                        1,
                        R.id.rcv_fructose_recipe
                    )
                    put(
                        2,
                        R.id.rcv_lactose_recipe
                    )
                    put(
                        3,
                        R.id.rcv_sorbitol_recipe
                    )
                    put(
                        4,
                        R.id.rcv_inulin_recipe
                    )
                    put(
                        6,
                        R.id.rcv_mannitol_recipe
                    )
                    put(
                        7,
                        R.id.rcv_fos_recipe
                    )
                    put(
                        8,
                        R.id.rcv_gos_recipe
                    )
                }
            }
    }
}
