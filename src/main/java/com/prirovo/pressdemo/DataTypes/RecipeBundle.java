/*
 * Groups a recipe with its category mappings and a FODMAP result that is computed only when first
 * asked for, and parcels the group between components. getContentResult builds the result once
 * from the recipe's meals and caches it in fodmap_results, so later calls, clones and parcels
 * reuse the same object. writeToParcel writes the recipe, the cached result, the mapping count and
 * then each mapping, and the Parcel constructor reads them back in that order.
 */
package com.prirovo.pressdemo.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import app.charts.FodmapCalculator;

import app.database.FoodSearchAdapter;

public class RecipeBundle implements Cloneable, Parcelable {

    public Recipe recipe;
    private ContentResult fodmap_results;
    public List<RecipeCategoryMappings> recipe_mappings;

    public RecipeBundle(Recipe recipe, List<RecipeCategoryMappings> recipe_mappings) {
        this.recipe = recipe;
        this.recipe_mappings = recipe_mappings;
    }

    public RecipeBundle() {}

    public ContentResult getContentResult() {
        // Passes no helpers, so the other overload creates its own calculator and adapter if no
        // result is cached yet.
        return getContentResult(null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(recipe, flags);
        // A result not yet computed is written as null and read back as null, so the receiving
        // side computes it on first request.
        dest.writeParcelable(fodmap_results, flags);
        // recipe_mappings must be non-null here. The count goes first so the reader knows how many
        // mappings follow.
        dest.writeInt(recipe_mappings.size());
        for(int i = 0; i < recipe_mappings.size(); i++) {
            dest.writeParcelable(recipe_mappings.get(i), flags);
        }
    }

    @Override
    public RecipeBundle clone() {
        RecipeBundle recipeBundle = new RecipeBundle();
        recipeBundle.recipe = this.recipe;
        recipeBundle.fodmap_results = this.fodmap_results;
        recipeBundle.recipe_mappings = this.recipe_mappings;
        return recipeBundle;
    }

    public static final Parcelable.Creator<RecipeBundle> CREATOR = new Parcelable.Creator<RecipeBundle>() {
        public RecipeBundle createFromParcel(Parcel in) {
            return new RecipeBundle(in);
        }

        public RecipeBundle[] newArray(int size) {
            return new RecipeBundle[size];
        }
    };

    public ContentResult getContentResult(FodmapCalculator fodmapCalculator, FoodSearchAdapter searchAdapter) {
        // Only a call made while nothing is cached does the work. Once a result is cached, helpers
        // passed in later are ignored.
        if (fodmap_results == null) {
            if (fodmapCalculator == null) fodmapCalculator = new FodmapCalculator();
            if (searchAdapter == null) searchAdapter = new FoodSearchAdapter(false);
            fodmap_results = fodmapCalculator.aggregate(searchAdapter.getRecipeMeals(recipe), searchAdapter);
        }
        return fodmap_results;
    }

    protected RecipeBundle(Parcel in) {
        recipe = in.readParcelable(Recipe.class.getClassLoader());
        fodmap_results = in.readParcelable(ContentResult.class.getClassLoader());

        // Count written by writeToParcel. A count of zero gives an empty list.
        int mapping_size = in.readInt();
        recipe_mappings = new ArrayList(mapping_size);
        for(int i = 0; i < mapping_size; i++) {
            recipe_mappings.add((RecipeCategoryMappings)in.readParcelable(RecipeCategoryMappings.class.getClassLoader()));
        }
    }
}
