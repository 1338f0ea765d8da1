/*
 * Shows the recipe library as a list that can be sorted, filtered and searched, and can run a
 * guided walkthrough over it. onCreateView builds RecipeBundle objects from FoodSearchAdapter,
 * sorts them, gives the same working list to RecipeAdapter and RecipeFilter, and keeps sorted
 * clones in originalRecipes. Search edits and applyFilters both go through updateFilterLabel,
 * which restores the working list from the clones, re-sorts it, applies the category filter and
 * then the adapter's text filter. Sort taps change sortMode and re-sort the current list in place.
 * The walkthrough steps are kept in shared preferences and move from a prompt overlay to the
 * recipe detail, then an OK button, then an outro activity.
 */
package app.fragments

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.AnimRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.charts.AnalyticsLogger
import app.charts.FodmapCalculator
import app.database.FoodSearchAdapter
import app.ui.adapters.RecipeAdapter
import com.prirovo.pressdemo.DataTypes.FilterComponent
import com.prirovo.pressdemo.DataTypes.RecipeBundle
import com.prirovo.pressdemo.DataTypes.RecipeCategoryMappings
import com.prirovo.pressdemo.LogTutorials.TutorialOutroActivity
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R
import java.util.ArrayList
import java.util.Collections

/**
 * Fragment showing list of recipes.
 */
class RecipeListFragment : Fragment(), RecipeBundleHolder<RecipeBundle>{

    /**
     * Set only in onCreateView, so onDestroy checks isInitialized before using it, because the
     * fragment can be destroyed without a view ever being created.
     */
    private lateinit var recyclerView : RecyclerView
    /**
     * Walkthrough overlay: hidden when the view is built, shown by setupWalkthroughPrompt and
     * hidden again by finishWalkthrough.
     */
    lateinit var recipePromptScreen: LinearLayout
    lateinit var recipePromptCutout: FrameLayout
    private var recipeViewLayout: LinearLayout? = null

    private var adapter : RecipeAdapter? = null

    /**
     * Created in onCreateView over the working recipes list. applyFilters stores the chosen
     * categories and filter here, and updateFilterLabel and showFilterFragment need it to be
     * non-null.
     */
    private var filterState: RecipeFilter? = null
    /**
     * Working list: RecipeAdapter and RecipeFilter both get this one instance, so it is refilled
     * in place rather than replaced. It is set to null in onDestroy.
     */
    private var recipes : MutableList<RecipeBundle>? = null
    private lateinit var filterButton: TextView
    lateinit var searchIcon : ImageView
    private lateinit var searchText: EditText
    /**
     * Sort key for compareRecipes: 1 is FODMAP high to low, 2 is FODMAP low to high, 3 is title A
     * to Z and 4 is title Z to A. It starts at 3, so the first load is alphabetical.
     */
    private var sortMode = 3

    /** Unfiltered reference list  */
    private val originalRecipes: MutableList<RecipeBundle> = ArrayList()
    // The walkthrough prompt's delayed start, dropped with the view it reads.
    private val walkthroughHandler = Handler()


    companion object {}

    /**
     * Inflates the search menu and hides the support action bar each time the menu is built. The
     * invalidateOptionsMenu call in onResume asks for that rebuild.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.food_search_menu, menu)
        (requireActivity() as AppCompatActivity).supportActionBar?.hide()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The steps run in a set order: bundles are built and sorted before the clones are taken, and
     * the filter wraps the same sorted list. The walkthrough is only scheduled here, because its
     * setup calls requireView, which throws until this method has returned the view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // Inflate the layout for this fragment
            val view = inflater.inflate(R.layout.fragment_recipes_summary, container, false)
            val context = requireContext()
            AnalyticsLogger.logEvent("viewed_recipe_screen")
        // Initialize RecyclerView

        recyclerView = view.findViewById(R.id.recipe_rv)
        recipePromptScreen = view.findViewById(R.id.recipe_prompt_screen)
        recipePromptCutout = view.findViewById(R.id.prompt_focus_recipe)
        recipePromptScreen.visibility = View.GONE
        recipeViewLayout =view.findViewById<View>(R.id.ll_recipe_view) as LinearLayout?

        recyclerView.layoutManager = LinearLayoutManager(context)

        // Load and build recipe bundles
        val searchAdapter = FoodSearchAdapter(false)

        // Pairs each recipe from FoodSearchAdapter with its category mappings. The order follows
        // the adapter's recipes until the sort below.
        run {
            val recipeList = searchAdapter.recipes
                val bundleList: MutableList<RecipeBundle> = java.util.ArrayList()
            for(recipe in recipeList)
            {
                val mappings: List<RecipeCategoryMappings> = searchAdapter.getRecipeTagMappings(recipe)
                val bundle = RecipeBundle(recipe, mappings)
                bundleList.add(bundle)
            }
            recipes = bundleList
        }

        // Set up adapter
        adapter = RecipeAdapter(recipes!!, this)

        // Sort list: default A to Z
        sortAndRefresh()

        recyclerView.adapter = adapter
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            // Clones are taken after sorting, so originalRecipes keeps the A to Z order.
            // updateFilterLabel copies from here every time, so filtering never removes recipes
            // for good.
            originalRecipes.clear()
            for (recipe in recipes!!) {
                val clonedRecipe = recipe.clone()
                originalRecipes.add(clonedRecipe)
            }

            filterState = RecipeFilter(recipes!!, this@RecipeListFragment)

            val userProgress = prefs.getInt("User progress", 0)
            val wp6Steps = prefs.getInt("6wp walkthrough steps", -1)

            // Both stored values must match exactly. Their defaults, 0 and -1, never match, so the
            // walkthrough only appears once earlier steps have written 11 and 2. finishWalkthrough
            // sets both to -1, so it does not start again.
            if (userProgress == 11 && wp6Steps == 2) {
                // The 300 ms delay on walkthroughHandler makes this run after onCreateView has
                // returned, when requireView works. onDestroyView cancels it if the view goes
                // first.
                walkthroughHandler.postDelayed({ startWalkthroughIfNeeded(this@RecipeListFragment) }, 300)
            }
        // Filter button, search icon and search field
        filterButton = view.findViewById(R.id.tv_filter_recipe)
        searchIcon = view.findViewById(R.id.recipe_search_icon)
        searchText = view.findViewById(R.id.et_recipe_search)


            // Runs on every edit, including the empty text that clearSearch sets. Each change
            // rebuilds and refilters the whole list. A non-empty field then shows the close icon,
            // which clearSearch handles.
            searchText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable) {
                    updateFilterLabel()
                    if (s.toString().isEmpty()) {
                        searchIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_search, null))
                    } else {
                        searchIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_close_white, null))
                    }

                }
            })

            searchIcon.setOnClickListener(View.OnClickListener { clearSearch(this@RecipeListFragment, it) })

            filterButton.setOnClickListener(View.OnClickListener { showFilterFragment(this@RecipeListFragment, it) })

            val sortByText = view.findViewById<TextView>(R.id.tv_sort_by_selected)
            val sortByArrow = view.findViewById<ImageView>(R.id.iv_sort_by_selected)
            // Each tap moves sortMode one step and re-sorts; see cycleSortOrder.
            sortByText.setOnClickListener(View.OnClickListener { onSortByClicked(this@RecipeListFragment, sortByText, sortByArrow, it) })
        return view
    }

    override fun onDestroyView() {
        // Removes a pending walkthrough start so it cannot call requireView after the view is
        // gone. Passing null clears every callback and message on this handler.
        walkthroughHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the adapter and empties both lists once the fragment is finished. After recipes
        // becomes null, sortAndRefresh skips its sort.
        if (::recyclerView.isInitialized) {
            recyclerView.adapter = null
        }
        recipes?.let {
            it.clear()
            recipes = null
            originalRecipes.clear()
        }
    }


    /**
     * Invalidating the menu on each resume makes the host rebuild it, and that calls
     * onCreateOptionsMenu again.
     */
    override fun onResume() {
        super.onResume()
        // Refresh menu
        requireActivity().invalidateOptionsMenu()
    }
    /**
     * Stores new filter choices in filterState, if it exists, and rebuilds the list.
     * updateFilterLabel uses filterState with !!, so calling this before onCreateView throws.
     */
    fun applyFilters(categories: List<Int>, filter: FilterComponent) {
        filterState?.let {
            it.categoryIds = categories
            it.filter = filter
        }
        updateFilterLabel()
    }

    /**
     * The steps run in this order: restore, sort, category filter, then text filter. Because the
     * list is rebuilt from the clones each time, removing a filter or a letter brings recipes
     * back.
     */
    fun updateFilterLabel() {
        // Copy list, under the lock that the filter's worker thread holds while it reads the list
        synchronized(recipes!!) {
            recipes!!.clear()
            recipes!!.addAll(originalRecipes)
            Collections.sort(recipes!!) { a, b -> compareRecipes(a, b) }
        }

        // Apply filters
        val count = filterState!!.applyFilter()

        // Update label
        val label = getString(R.string.action_filter)
        // For example, if applyFilter returns 2, the button shows the filter label followed by
        // (2); a count of 0 shows the label alone.
        val text = if (count > 0) "$label ($count)" else label
        filterButton.text = text
        // The adapter's text filter runs last, on the list the category filter has just produced.
        // So the search text is applied again after every rebuild, not only when the text changes.
        val filter = adapter!!.filter
        filter.filter(searchText.text)
    }

    /**
     * Returns without doing anything once state is saved, because a commit after
     * onSaveInstanceState throws. Otherwise it pops entries above the newest one named "root
     * fragment" (flag 0 keeps that entry). It then replaces the library container with the given
     * animations and, if asked, records the change under the same name.
     */
    private fun replaceFragment(fragment: Fragment, tag: String?, addToBackStack: Boolean, @AnimRes enterAnim: Int, @AnimRes exitAnim: Int) {
        val fm = requireActivity().supportFragmentManager
        if (fm.isStateSaved) {
            return
        }
        // Pop back to the root fragment
        fm.popBackStack("root fragment", 0)
        val ft = fm.beginTransaction()
            .setCustomAnimations(enterAnim, exitAnim)
            .replace(R.id.fragment_food_lib_layout, fragment, tag)
        if (addToBackStack) ft.addToBackStack("root fragment")
        ft.commit()
    }

    /**
     * Comparator for both sorting paths, chosen by sortMode. Modes 1 and 2 build a new
     * FodmapCalculator and FoodSearchAdapter and compute both bundles' content results on every
     * comparison, so a FODMAP sort repeats that work for each pair the sort compares.
     */
    private fun compareRecipes(a: RecipeBundle, b: RecipeBundle): Int {
        return when (sortMode) {

            1 -> { // FODMAP high to low
                val fodmapCalculator = FodmapCalculator()
                val foodSearchAdapter = FoodSearchAdapter(false)
                // Negating gives descending order. With A at 30 and B at 10, compareTo is positive
                // and its negation negative, so A comes first.
                val rA = a.getContentResult(fodmapCalculator, foodSearchAdapter)
                val rB = b.getContentResult(fodmapCalculator, foodSearchAdapter)
                -rA.total_percentage.compareTo(rB.total_percentage)
            }

            2 -> { // FODMAP low to high
                val fodmapCalculator = FodmapCalculator()
                val foodSearchAdapter = FoodSearchAdapter(false)
                // Negating the swapped comparison gives ascending order. With A at 30 and B at 10,
                // rB.compareTo(rA) is negative and its negation positive, so B comes first.
                val rA = a.getContentResult(fodmapCalculator, foodSearchAdapter)
                val rB = b.getContentResult(fodmapCalculator, foodSearchAdapter)
                -rB.total_percentage.compareTo(rA.total_percentage)
            }

            3 -> { // Title A to Z
                a.recipe.title.compareTo(b.recipe.title)
            }

            4 -> { // Title Z to A
                b.recipe.title.compareTo(a.recipe.title)
            }

            else -> {
                // Any value outside 1 to 4 sorts A to Z.
                a.recipe.title.compareTo(b.recipe.title)
            }
        }
    }

    /**
     * (sortMode % 4) + 1 moves through 3, 4, 1, 2, 3; for example, 4 % 4 + 1 = 1. Each branch sets
     * the label and arrow. The arrow turns to 90 degrees for high to low and A to Z, and to 270
     * for the other two.
     */
    private fun cycleSortOrder(sortByText: TextView, sortByArrow: ImageView) {
        sortMode = (sortMode % 4) + 1

        when (sortMode) {

            1 -> { // FODMAP High to Low
                sortByText.text = "FODMAP"
                sortByArrow.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_forward_arrow, null))
                sortByArrow.rotation = 90f
                sortByArrow.setColorFilter(resources.getColor(R.color.primaryColor))
            }

            2 -> { // FODMAP Low to High
                sortByText.text = "FODMAP"
                sortByArrow.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_forward_arrow, null))
                sortByArrow.rotation = 270f
                sortByArrow.setColorFilter(resources.getColor(R.color.primaryColor))
            }

            3 -> { // Title A to Z
                sortByText.text = "A to Z"
                sortByArrow.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_forward_arrow, null))
                sortByArrow.rotation = 90f
                sortByArrow.setColorFilter(resources.getColor(R.color.primaryColor))
            }

            4 -> { // Title Z to A
                sortByText.text = "Z to A"
                sortByArrow.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_forward_arrow, null))
                sortByArrow.rotation = 270f
                sortByArrow.setColorFilter(resources.getColor(R.color.primaryColor))
            }

            else -> {
                // Sets sortMode back to 3 as well, so a value outside 1 to 4 restarts the cycle at
                // A to Z.
                sortMode = 3
                sortByText.text = "A to Z"
                sortByArrow.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_forward_arrow, null))
                sortByArrow.rotation = 90f
                sortByArrow.setColorFilter(resources.getColor(R.color.primaryColor))
            }
        }

        // Re-sorts the list as it is now filtered. The clones are not reordered, but
        // updateFilterLabel sorts again after each restore, so the new mode holds through later
        // filtering.
        sortAndRefresh()
    }

    /**
     * Called once during onCreateView, before originalRecipes is filled. That means the clones
     * keep the sorted order at that moment, and each filter reset sorts the restored list again by
     * the current sortMode.
     */
    private fun sortAndRefresh() {
        // Also runs after every sort tap through cycleSortOrder. When recipes is null after
        // onDestroy, the sort is skipped but refresh still runs.
        recipes?.let {
            Collections.sort(it) { a, b ->
                compareRecipes(a, b)
            }
        }

        refresh()
    }

    /**
     * First visible walkthrough step: shows the overlay and waits for a tap, which moves on to the
     * recipe detail. requireView throws if the view is already gone.
     */
    private fun setupWalkthroughPrompt(list: List<RecipeBundle>?) {
        val v = requireView()

        recipePromptScreen.visibility = View.VISIBLE

        val recipePromptText = v.findViewById<TextView>(R.id.walkthrough_text_recipe)
        val nextBtn = v.findViewById<ImageView>(R.id.next_btn_recipe)

        recipePromptScreen.setOnClickListener {
            openRecipeDetail(v, list, this@RecipeListFragment, recipePromptText, nextBtn,it)
        }
    }

    /**
     * Opens the first bundle of the list it was given. That list is the live recipes list, so it
     * shows whatever is first at tap time, and the list must be non-null and non-empty. The cast
     * needs the view's context to be an AppCompatActivity.
     */
    private fun openRecipeDetail(rootView: View, list:List<RecipeBundle>?, listFragment: RecipeListFragment, recipePromptText: TextView, nextBtn: ImageView, v:View)
    {
        val prefs = PreferenceManager.getDefaultSharedPreferences(rootView.context)

        val detailFragment = (RecipeDetailFragment.Companion).create(list!![0])

        listFragment.recipePromptCutout.visibility = View.GONE
        val parentActivity = rootView.context as AppCompatActivity
        parentActivity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_food_lib_layout, detailFragment)
                .setReorderingAllowed(true)
                .addToBackStack(null)
                .commit()
        // Step 3 is saved at once, so leaving during the 300 ms wait still stops the walkthrough
        // from starting again at step 2.
        prefs.edit().putInt("6wp walkthrough steps", 3).apply()

        // Uses a new Handler, not walkthroughHandler, so onDestroyView does not cancel this
        // delayed call.
        Handler().postDelayed({
                    showWalkthroughOk(
                            recipePromptText,
                            listFragment,
                            nextBtn,
                            prefs
                    )
                },
                300)
    }

    /**
     * Reuses the prompt's text and button views for the last step: new text, the OK image, and a
     * click that ends the walkthrough.
     */
    private fun showWalkthroughOk(
        foodSearchPromptText: TextView,
        listFragment: RecipeListFragment,
        foodSearchPromptBtn: ImageView,
        prefs: SharedPreferences
    ) {

        foodSearchPromptText.text = listFragment.resources.getString(R.string.reset_week_food_search_txt4)
        foodSearchPromptBtn.visibility = View.VISIBLE
        foodSearchPromptBtn.setImageDrawable(listFragment.resources.getDrawable(R.drawable.ic_walkthrough_button_ok))
        foodSearchPromptBtn.setOnClickListener {
            finishWalkthrough(prefs, listFragment,it)
        }
    }

    /**
     * Sets both walkthrough keys to -1 so the start check in onCreateView fails from now on, and
     * sets the flag keyed by ResourceMappings.DISABLED to false. It then hides the overlay, tells
     * the activity and opens the outro screen. The cast needs the fragment to still be attached to
     * a MainActivity.
     */
    private fun finishWalkthrough(prefs: SharedPreferences, listFragment: RecipeListFragment,v:View) {
        prefs.edit().putInt("6wp walkthrough steps", -1).apply()
        prefs.edit().putInt("User progress", -1).apply()
        prefs.edit().putBoolean(ResourceMappings.DISABLED.toString(), false).apply()
        listFragment.recipePromptScreen.visibility = View.GONE // recipe_screen is clicked
        val parentActivity = listFragment.activity as MainActivity
        parentActivity.onFoodWalkthroughFinished()
        val outroScreenIntent = Intent(listFragment.context, TutorialOutroActivity::class.java)
        // The screen type is passed as the enum constant's name string.
        outroScreenIntent.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialOutroActivity.OutroScreen.FoodSectionOutro.name)
        listFragment.startActivity(outroScreenIntent)
    }

    /**
     * Does no check of its own, because onCreateView tests the preferences before posting this. It
     * passes the current working list.
     */
    private fun startWalkthroughIfNeeded(listFragment: RecipeListFragment)
    {
        listFragment.setupWalkthroughPrompt(listFragment.recipes)
    }

    /**
     * Does nothing when the field is already empty. Setting empty text fires the TextWatcher, so
     * clearing also rebuilds and refilters the list.
     */
    private fun clearSearch( listFragment: RecipeListFragment, v: View ) {
        if (listFragment.searchText.text.toString().isEmpty()) {
            // nothing to clear
            return
        }

        // clear text and reset icon
        listFragment.searchText.setText("")
        listFragment.searchIcon.setImageDrawable(ResourcesCompat.getDrawable(listFragment.resources, R.drawable.ic_search, null))

        // hide keyboard
        val imm = listFragment.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The search field's window token, as no view may hold the focus.
        val view = listFragment.searchText
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun onSortByClicked( listFragment: RecipeListFragment, sortByText: TextView, sortByArrow: ImageView, v: View ) {
         listFragment.cycleSortOrder(sortByText, sortByArrow)
    }

    /**
     * Passes a new list of the chosen category ids from toMutableList, so edits to it in the
     * filter screen do not change filterState.categoryIds. filterState must be non-null here.
     */
    private fun showFilterFragment( listFragment: RecipeListFragment, view: View ) {
        val fragment = RecipeFilterFragment(
            listFragment,
            filterState!!.categoryIds.toMutableList(),
            filterState!!.filter
        )
        listFragment.replaceFragment(
            fragment,
            "RecipeFilterFragment",
            true,
            R.anim.slide_up,
            R.anim.cwac_cam2_fade_out
        )
        (requireActivity() as AppCompatActivity).supportActionBar?.hide()
    }

    /**
     * Implements refresh from RecipeBundleHolder and also ends sortAndRefresh.
     * notifyDataSetChanged redraws every row, and the adapter must already exist.
     */
    override fun refresh() {
        adapter!!.notifyDataSetChanged()
    }



}
