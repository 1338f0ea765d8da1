package app.fragments;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once each time the last visible item comes within visibleThreshold of the end,
 * then waits until the item count grows before it can fire again.
 */
abstract public class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private final int visibleThreshold = 2;
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * Starts as loading so the first scroll only records the initial count instead of requesting a
     * page.
     */
    private boolean loading = true;
    private final int startingPage = 0;
    RecyclerView.LayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = 0;
        // The cast requires the manager passed to the constructor to stay a LinearLayoutManager.
        lastVisibleItemPosition = ((LinearLayoutManager)layoutManager).findLastVisibleItemPosition();


        // If the total item count dropped below the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotal) {
            this.currentPage = this.startingPage;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            // Set after the call, so onLoadMore cannot fire again until the count grows past
            // previousTotal.
            loading = true;
        }
    }
    
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);



}
