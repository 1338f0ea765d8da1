/*
 * Filters the recipe list by search words: performFiltering runs on the filter's worker thread and
 * keeps each recipe whose upper-cased title and subtitle contain every word. publishResults then
 * narrows the shared list to those recipes and asks the holder to redraw. Both methods lock on the
 * list.
 */
package app.medsearch;

import android.widget.Filter;

import com.prirovo.pressdemo.DataTypes.RecipeBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.fragments.RecipeBundleHolder;

/**
 * Text search of the recipe list: keeps the recipes whose title or subtitle holds every word of
 * the search. The list is the one the adapter shows, narrowed in place; the holder redraws it.
 */
public class RecipeFilter extends Filter {

    private final List<RecipeBundle> recipes;
    private final RecipeBundleHolder<RecipeBundle> holder;

    public RecipeFilter(List<RecipeBundle> recipes, RecipeBundleHolder<RecipeBundle> holder) {
        this.recipes = recipes;
        this.holder = holder;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        List<RecipeBundle> kept = new ArrayList<>();
        // Example: "  green soup " becomes [GREEN, SOUP]; a blank search splits to one empty word,
        // which the loop skips, so every recipe is kept.
        String[] words = constraint == null ? new String[0]
                : constraint.toString().trim().toUpperCase(Locale.getDefault()).split("\\s+");
        synchronized (recipes) {
            for (RecipeBundle bundle : recipes) {
                String text = (bundle.recipe.title + " " + bundle.recipe.subtitle).toUpperCase(Locale.getDefault());
                boolean all = true;
                for (String word : words) {
                    if (!word.isEmpty() && !text.contains(word)) {
                        all = false;
                        break;
                    }
                }
                if (all) kept.add(bundle);
            }
        }
        results.values = kept;
        results.count = kept.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        List<RecipeBundle> kept = (List<RecipeBundle>) results.values;
        synchronized (recipes) {
            // Removes from the list every recipe not kept, so a later search runs over what
            // remains.
            recipes.retainAll(kept);
        }
        if (holder != null) holder.refresh();
    }
}
