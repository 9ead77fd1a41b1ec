/*
 * Drives paging for a RecyclerView. On every scroll event it finds the last visible adapter
 * position, and when that position comes within visibleThreshold items of the end it advances the
 * page counter and calls the subclass's onLoadMore. The loading flag then blocks further calls
 * until the item count grows, which is how the listener learns that a page arrived. A shrinking
 * count is treated as a reset of the list. Owners call resetState when they clear the data, so
 * paging restarts from startingPageIndex.
 */
package ir.ralvitra.ontime.core;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Number of items short of the end that triggers a load. The grid constructors multiply it by
     * the span count, so with 3 spans it becomes 15, about three rows.
     */
    private int visibleThreshold = 5;
    private int currentPage = 0;
    /**
     * Item count at the moment the last requested page was seen arriving; growth beyond it is what
     * clears the loading flag.
     */
    private int previousTotalItemCount = 0;
    /**
     * Starts true so that the first fill of an empty list only sets the baseline and is not
     * counted as a requested page.
     */
    private boolean loading = true;
    private int startingPageIndex = 0;

    /**
     * onScrolled picks how to find the last visible item from the runtime type of this manager.
     */
    RecyclerView.LayoutManager mLayoutManager;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    /**
     * Returns the largest entry, because a staggered grid reports one last-visible position per
     * span. For {7, 9, 8} the result is 9. An empty array returns 0.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = mLayoutManager.getItemCount();

        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            // Passing null lets the manager allocate the array, one slot per span.
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        } else if (mLayoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }

        // A smaller count means the data was replaced or cleared, so the page number and the
        // baseline are rewound. With 0 items, loading goes back to true so the next fill is
        // absorbed the same way as the first one.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        // The count grew while a load was pending, so the requested page has arrived and scrolling
        // may trigger again.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // With 40 items and threshold 5, a last visible position of 36 gives 41 > 40 and triggers
        // a load; 34 gives 39 and does not.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            // Set after the callback, so no further page is requested until the count grows or
            // resetState is called, even if the load adds nothing.
            loading = true;
        }
    }

    /**
     * Clears paging state without touching the adapter; the next count growth becomes the new
     * baseline.
     */
    public void resetState() {
        this.currentPage = startingPageIndex;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }

    /**
     * page is incremented before this call, so with startingPageIndex 0 the first request is page
     * 1; totalItemsCount is the count seen when the threshold was crossed.
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
