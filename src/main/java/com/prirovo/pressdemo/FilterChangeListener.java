/*
 * Applies the choices made on the filter screen to the food search list, then refreshes that
 * screen's no-results views and filter label. It reads the search fragment's adapter, root view
 * and label directly, so it needs that fragment's view to have been created.
 */
package com.prirovo.pressdemo;

import android.view.View;

import com.prirovo.pressdemo.DataTypes.FilterComponent;

class FilterChangeListener implements FoodFilterFragment.FilterListener {

    final FoodSearchFragment fragment;

    FilterChangeListener(final FoodSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFilterApplied(final int groupId,
                                final FilterComponent filterComponent,
                                final int filterStatus) {
        fragment.foodAdapter.applyFilters(groupId, filterComponent, filterStatus);
        // When filtering leaves nothing displayed, the no-results image and text are shown; any
        // match hides them again.
        if (fragment.foodAdapter.displayedItems.size() == 0) {
            fragment.rootView.findViewById(R.id.no_results_image).setVisibility(View.VISIBLE);
            fragment.rootView.findViewById(R.id.no_results_text).setVisibility(View.VISIBLE);
        } else {
            fragment.rootView.findViewById(R.id.no_results_image).setVisibility(View.GONE);
            fragment.rootView.findViewById(R.id.no_results_text).setVisibility(View.GONE);
        }

        // The label is reset before appending so the count never accumulates: a group plus a
        // non-none component gives the base text with " (2)", and neither gives no suffix.
        fragment.filterLabel.setText(R.string.food_filter);
        // A group id of -2 means no group filter is selected
        int filtersActive = groupId == -2 ? 0 : 1;
        if (!filterComponent.isNoneFilter()) {
            filtersActive++;
        }
        if(filtersActive > 0) {
            fragment.filterLabel.append(" (" + filtersActive + ")");
        }
    }
}
