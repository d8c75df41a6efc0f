package unnamed

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Calls onLoadMore when the last visible position comes within visibleThreshold of the item count,
 * and fires at most once until the count grows again.
 */
abstract class EndlessScrollListener : RecyclerView.OnScrollListener {

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private var visibleThreshold = 1
    // The current offset index of data you have loaded
    private var currentPage = 0
    // The total number of items in the dataset after the last load
    private var previousTotalItemCount = 0
    // True if we are still waiting for the last set of data to load.
    private var loading = true
    // Layout manager of the observed list
    private val layoutManager: RecyclerView.LayoutManager

    constructor(layoutManager: LinearLayoutManager) {
        this.layoutManager = layoutManager
    }

    constructor(layoutManager: GridLayoutManager) {
        this.layoutManager = layoutManager
        // For grids the base threshold of 1 is multiplied by layoutManager.spanCount; a result of 3
        // gives a threshold of 3.
        visibleThreshold *= layoutManager.spanCount
    }

    /**
     * Returns the largest entry, or 0 for an empty array. Example: [4, 7, 5] gives 7.
     */
    fun findMaxPosition(lastVisibleItemPositions: IntArray): Int {
        var maxSize = 0
        for (i in lastVisibleItemPositions.indices) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i]
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i]
            }
        }
        return maxSize
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = layoutManager.itemCount
        var lastVisibleItemPosition = 0
        // GridLayoutManager is a subclass of LinearLayoutManager, so it must be tested first. Any
        // other manager leaves the position at 0.
        if (layoutManager is StaggeredGridLayoutManager) {
            val lastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(null)
            lastVisibleItemPosition = findMaxPosition(lastVisibleItemPositions)
        } else if (layoutManager is GridLayoutManager) {
            lastVisibleItemPosition = layoutManager
                    .findLastVisibleItemPosition()
        } else if (layoutManager is LinearLayoutManager) {
            lastVisibleItemPosition = layoutManager
                    .findLastVisibleItemPosition()
        }

        // If the total item count dropped, assume the list was invalidated
        // and reset the page and item count
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = 0
            this.previousTotalItemCount = totalItemCount
            // An empty list stays in the waiting state, so the next nonzero count counts as a
            // finished load.
            if (totalItemCount == 0) {
                this.loading = true
            }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the total item count.
        if (loading && totalItemCount > previousTotalItemCount) {
            // A load only counts as finished when the count grows. A load that adds nothing leaves
            // loading true, and no further onLoadMore fires.
            loading = false
            previousTotalItemCount = totalItemCount
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        // threshold should reflect how many total columns there are too
        if (!loading && lastVisibleItemPosition + visibleThreshold >= totalItemCount) {
            currentPage++
            onLoadMore()
            // Set after the callback so later scroll events wait for the count to change.
            loading = true
        }
    }

    abstract fun onLoadMore()
}
