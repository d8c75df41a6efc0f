/*
 * Shows a two-column grid of feed items for the models passed through newInstance. The first page
 * loads when the view is created, and more pages load as the grid nears its end. Both loads run
 * InstaProcess.fetchUserFeed on an IO thread and handle the FeedPage on the main thread. A failure
 * is turned into a FeedPage() and handled like any page. nextPageToken is the shared cursor: the
 * first load sends an empty token, and each page with items stores the token that the next
 * loadMore sends. Only the first load creates the adapter; later pages are appended to it.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rennelin.android.R
import com.rennelin.android.common.RennelinTextView
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class FeedFragment : Fragment() {
    /**
     * Null until a first page with items arrives; after that it is replaced by each non-empty
     * page's token.
     */
    private var nextPageToken: String? = null
    /**
     * Created only in loadFeed when an entity model is present; loadMore skips appending while it
     * is null.
     */
    private var feedAdapter: FeedAdapter? = null
    private var layoutManager: GridLayoutManager? = null
    /**
     * Both models are read back from the arguments in onViewCreated; loadMore reuses them when it
     * fetches later pages.
     */
    private var baseModel: ResultModel? = null
    private var dataModel: EntityModel? = null

    companion object {
        /**
         * Both models are stored as Serializable arguments, which the fragment keeps across
         * recreation; null models are stored as null and skipped in onViewCreated.
         */
        fun newInstance(resultModel: ResultModel?, entityModel: EntityModel?): FeedFragment {
            val fragment = FeedFragment()
            val bundle = Bundle()
            bundle.putSerializable("baseModel", resultModel)
            bundle.putSerializable("dataModel", entityModel)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feed, group, false)
    }

    private fun loadFeed(resultModel: ResultModel?, entityModel: EntityModel?) {
        // The blocking fetch runs inside Single.create so that it executes on Schedulers.io(). The
        // two branches differ only in passing the entity's id and type, or nulls, always with an
        // empty page token.
        Single.create<FeedPage> { emitter ->
            if (entityModel != null) {
                emitter.onSuccess(
                    InstaProcess.fetchUserFeed(
                        resultModel?.id,
                        entityModel.entityId,
                        entityModel.entityType,
                        "",
                        activity
                    )
                )
            } else {
                emitter.onSuccess(
                    InstaProcess.fetchUserFeed(
                        resultModel?.id,
                        null,
                        null,
                        "", activity
                    )
                )
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<FeedPage> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onSuccess(page: FeedPage) {
                    view?.findViewById<ProgressBar>(R.id.feedPb)?.setVisibility(View.GONE)
                    // A null or empty list shows nullTv instead of filling the grid.
                    if (page.feedModels != null && page.feedModels!!.size > 0) {
                        val activity = activity
                        if (activity != null) {
                            // Without an entity model no adapter is created, so the fetched page
                            // is not displayed and nextPageToken stays unset.
                            if (entityModel != null) {
                                feedAdapter = FeedAdapter(
                                    activity,
                                    page.feedModels!!,
                                    entityModel
                                )
                                view?.findViewById<RecyclerView>(R.id.feedRv)?.setAdapter(
                                    feedAdapter
                                )
                                feedAdapter?.notifyDataSetChanged()
                                // Saved only after the adapter exists, so loadMore continues from
                                // this page.
                                nextPageToken = page.nextPageToken
                            }
                        }
                    } else {
                        view?.findViewById<RennelinTextView>(R.id.nullTv)?.setVisibility(View.VISIBLE)
                    }
                }

                // A failed request is shown as a failed page.
                override fun onError(e: Throwable) = onSuccess(FeedPage())
            })
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // Each argument is read only when present; otherwise the field keeps its null value.
        if (getArguments() != null && getArguments()
                ?.getSerializable("baseModel") != null
        ) {
            baseModel = getArguments()
                ?.getSerializable("baseModel") as ResultModel
        }
        if (getArguments() != null && getArguments()
                ?.getSerializable("dataModel") != null
        ) {
            dataModel =
                getArguments()
                    ?.getSerializable("dataModel") as EntityModel
        }
        // The fetch result arrives later on the main thread, after setupRecyclerView has run in
        // this same call and set the layout manager.
        loadFeed(baseModel, dataModel)
        setupRecyclerView()
    }

    private fun loadMore() {
        // The bottom spinner is hidden again in onSuccess, which onError also reaches.
        view?.findViewById<ProgressBar>(R.id.fragmentPostBotttomPb)
            ?.setVisibility(View.VISIBLE)
        // baseModel, dataModel and nextPageToken are read from the fragment fields on the IO
        // thread, when the fetch runs.
        Single.create<FeedPage> { emitter ->
            emitter.onSuccess(
                InstaProcess.fetchUserFeed(
                    baseModel?.id,
                    dataModel?.entityId,
                    dataModel
                        ?.entityType,
                    nextPageToken,
                    activity
                )
            )
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<FeedPage> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onSuccess(page: FeedPage) {
                    view?.findViewById<ProgressBar>(R.id.feedPb)?.setVisibility(View.GONE)
                    view?.findViewById<ProgressBar>(R.id.fragmentPostBotttomPb)
                        ?.setVisibility(View.GONE)
                    // A null list shows the error toast while attached to an activity; a non-null
                    // empty list changes nothing and keeps the old token.
                    if (page.feedModels == null && getActivity() != null) {
                        Toast.makeText(
                            getActivity(),
                            getActivity()?.getResources()
                                ?.getString(R.string.error_occured),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (page.feedModels != null && page.feedModels!!.size > 0) {
                        if (feedAdapter != null) {
                            feedAdapter?.addItems(
                                page.feedModels!!
                            )
                        }
                        // The token advances only on non-empty pages, so after an empty page the
                        // next scroll sends the same token again.
                        nextPageToken = page.nextPageToken
                    }
                }

                // A failed request is shown as a failed page.
                override fun onError(e: Throwable) = onSuccess(FeedPage())
            })
    }

    private fun setupRecyclerView() {
        view?.findViewById<RecyclerView>(R.id.feedRv)?.setHasFixedSize(true)
        // The grid has two columns; the same instance is handed to the scroll listener in
        // setupPagination.
        layoutManager = GridLayoutManager(activity, 2)
        view?.findViewById<RecyclerView>(R.id.feedRv)?.setLayoutManager(layoutManager)
        setupPagination()
    }

    // Loads the next page when the grid is scrolled near its end
    private fun setupPagination() {
        // layoutManager!! depends on setupRecyclerView assigning it just before this call.
        val scrollListener = object : EndlessScrollListener(layoutManager!!) {
            override fun onLoadMore() {
                loadMore()
            }
        }
        // EndlessScrollListener decides when onLoadMore fires; each firing starts one loadMore
        // request.
        view?.findViewById<RecyclerView>(R.id.feedRv)?.addOnScrollListener(scrollListener)
    }
}
