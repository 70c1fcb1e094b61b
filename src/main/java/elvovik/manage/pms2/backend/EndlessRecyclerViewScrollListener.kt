/*
 * Scroll listener for paged lists. When the last visible row comes within threshold of the end, it
 * calls onLoadMore for the next page. It then waits for the item count to grow before asking
 * again.
 */
package elvovik.manage.pms2.backend

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * The layout manager must be a LinearLayoutManager, or the casts in onScrolled throw
 * ClassCastException.
 */
abstract class EndlessRecyclerViewScrollListener(private val mLayoutManager: RecyclerView.LayoutManager) : RecyclerView.OnScrollListener() {


    private var currentPage = 0
    private var previousTotalItemCount = 0
    private var threshold = 5
    private var isLoading = true

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val lastVisibleItemPosition = (mLayoutManager as LinearLayoutManager).findLastVisibleItemPosition()

        println("isLoadinf = $isLoading")

        val totalItemCount = (mLayoutManager as LinearLayoutManager).itemCount
        // The list shrank (e.g. it was cleared): start paging over
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0
            previousTotalItemCount = totalItemCount
            if (totalItemCount == 0) {
                isLoading = true
            }
        }
        // The wait ends only once the item count has grown, meaning the requested page arrived.
        if (isLoading && totalItemCount > previousTotalItemCount) {
            isLoading = false
            previousTotalItemCount = totalItemCount
        }

        // With 20 items and threshold 5, last position 16 gives 21 > 20, so page 1 is requested;
        // position 14 gives 19 and nothing happens.
        if (!isLoading && lastVisibleItemPosition + threshold > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            isLoading = true;
        }
    }


    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?)
}
