/*
 * Callbacks a view implements to show food suggestions, a refreshing state and empty-list text.
 */
package app.database;

import java.util.List;

public interface FilterView
{
    void setRefreshing(boolean flag);
    void showItems(List<FoodSuggestion> items);
    void setEmptyText(CharSequence string);
    void notifyDataSetChanged();
}
