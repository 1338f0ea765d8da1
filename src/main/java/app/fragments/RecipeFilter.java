/*
 * Narrows a caller-owned list of recipe bundles in place. It filters by the selected category ids
 * and by one content range, then returns how many filters are active. applyFilter collects the
 * bundles to drop in two passes, a category pass and a range pass, then removes them in one step.
 * The list given to the constructor is therefore changed directly.
 */
package app.fragments;

import com.prirovo.pressdemo.DataTypes.FilterComponent;
import com.prirovo.pressdemo.DataTypes.RecipeBundle;

import java.util.ArrayList;
import java.util.List;

import app.charts.FodmapCalculator;
import app.charts.FodmapResultDisplay;

import app.database.FoodSearchAdapter;

public final class RecipeFilter  {

    private final List<RecipeBundle> bundles;
    private final RecipeBundleHolder<RecipeBundle> holder;

    /**
     * An empty list means no category filtering; setCategoryIds replaces the list rather than
     * copying it.
     */
    private List<Integer> categoryIds = new ArrayList<>();
    private FilterComponent filter =  FilterComponent.getDefaultNone();

    public RecipeFilter(List<RecipeBundle> recipe_bundles, RecipeBundleHolder<RecipeBundle> holder) {

        this.bundles = recipe_bundles;
        this.filter = FilterComponent.getDefaultNone();
        this.holder = holder;
    }

    public int applyFilter() {

        // Removal is deferred because removing from bundles while looping over it would throw
        // ConcurrentModificationException.
        List<RecipeBundle> to_remove = new ArrayList<>();

        if (!categoryIds.isEmpty()) {

            for (RecipeBundle bundle : bundles ) {

                boolean should_include  = true;

                // A bundle is removed as soon as one selected category excludes it
                for (int categoryId : categoryIds) {

                    // Category 11 is judged by total_percentage rather than by mappings. With ids
                    // [11, 4], a bundle is kept only if its total is at most 0.53333336 and it has
                    // a mapping with rtid 4.
                    if (categoryId == 11 ) {
                        should_include = !(bundle.getContentResult().total_percentage > 0.53333336f);
                    }
                    else if (bundle.recipe_mappings.stream().anyMatch(p->p.rtid == categoryId)) {
                        should_include = true;
                    }
                    else {
                        should_include = false;
                    }

                    if (!should_include) {
                        break;
                    }
                }
                if (!should_include) {
                    to_remove.add(bundle);
                }
            }
        }

        FodmapCalculator calculator = new FodmapCalculator();
        FoodSearchAdapter searchAdapter = new FoodSearchAdapter(false);

        // This pass covers every bundle, including ones already marked, so to_remove can hold
        // duplicates; removeAll copes with that.
        for (RecipeBundle bundle : bundles) {

            int percent = FodmapResultDisplay.percentageLevel(bundle.getContentResult(calculator, searchAdapter), filter.component_id);
            // The range includes the minimum and excludes the maximum: with min 0 and max 50, a
            // level of 49 is kept and 50 is dropped.
            boolean include = percent >= filter.min_value && percent < filter.max_value;
            if (!include) {
                to_remove.add(bundle);
            }
        }

        bundles.removeAll(to_remove);
        // Two categories plus a non-none filter give 3; no categories and the none filter give 0.
        return categoryIds.size() + (filter.isNoneFilter() ?  0 : 1);

    }

    public List<Integer> getCategoryIds() {
        return categoryIds;
    }

    public FilterComponent getFilter() {
        return filter;
    }

    public void setCategoryIds(List<Integer> categoryIds) {
        this.categoryIds = categoryIds;
    }

    public void setFilter(FilterComponent filter) {
        this.filter = filter;
    }

}
