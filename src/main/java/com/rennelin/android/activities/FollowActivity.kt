/*
 * Lists the accounts that follow, or are followed by, the user named in the launching intent,
 * loading them page by page as the list scrolls. onCreate reads the flag and ids, sets up the
 * RecyclerView with an endless-scroll listener, then loads the first page. Each load runs the
 * fetch on an IO thread, toggles a progress bar through postVisibility, and handles the page on
 * the main thread. The nextMaxId cursor from each page is stored and sent with the next request.
 * Every subscription goes into one CompositeDisposable that onDestroy disposes.
 */
package com.rennelin.android.activities

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rennelin.android.R
import com.rennelin.android.common.RennelinTextView
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleObserver
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import unnamed.AdActivity
import unnamed.EndlessScrollListener
import unnamed.FeedPage
import unnamed.FollowAdapter
import unnamed.InstagramApi

class FollowActivity : AdActivity() {
    /**
     * Created only when the first page has at least one user; later pages are appended to it.
     */
    private var followAdapter: FollowAdapter? = null
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Cursor from the latest non-empty page, sent with the next request.
     */
    private var nextMaxId: String? = null
    /** The page requests under way, disposed when the screen is destroyed. */
    private val requests = CompositeDisposable()


    /**
     * Fetches with a null cursor; a page with no users shows the warning text instead of the list.
     */
    fun loadFirstPage(isFollower: Boolean, userId: String?, dsUserId: String?, sessionId: String?) {
        Single.create(object : SingleOnSubscribe<FeedPage> {
            override fun subscribe(emitter: SingleEmitter<FeedPage>) {
                // subscribe runs on the IO thread, so the progress bar change is posted to the UI
                // thread.
                postVisibility(findViewById<ProgressBar>(R.id.followPb), View.VISIBLE)
                val nextPage: FeedPage
                if (isFollower)
                    nextPage = InstagramApi.fetchFollowersPage(null, this@FollowActivity, userId, dsUserId, sessionId)
                else
                    nextPage = InstagramApi.fetchFollowingPage(null, this@FollowActivity, userId, dsUserId, sessionId)
                emitter.onSuccess(nextPage)
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<FeedPage> {
                    override fun onSuccess(page: FeedPage) {
                        postVisibility(findViewById<ProgressBar>(R.id.followPb), View.GONE)
                        // With zero users neither the adapter nor nextMaxId is set, so later
                        // scrolling loads nothing.
                        if (page.userModels.size > 0) {
                            followAdapter = FollowAdapter(this@FollowActivity, page.userModels)
                            val recyclerView = findViewById<RecyclerView>(R.id.followRv)
                            recyclerView!!.adapter = followAdapter
                            followAdapter!!.notifyDataSetChanged()
                            nextMaxId = page.nextMaxId
                        } else {
                            val warnTextView = findViewById<RennelinTextView>(R.id.followWarnTv)
                            warnTextView!!.visibility = View.VISIBLE
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Tracked so onDestroy can cancel a request still in flight.
                        requests.add(d)
                    }

                    override fun onError(e: Throwable) {
                        // A failed request is shown as an empty page.
                        onSuccess(FeedPage())
                    }

                })
    }

    /**
     * Same flow as loadFirstPage, but sends nextMaxId and appends to the existing adapter using
     * the paging spinner.
     */
    fun loadNextPage(isFollower: Boolean, userId: String?, dsUserId: String?, sessionId: String?) {
        Single.create(object : SingleOnSubscribe<FeedPage> {
            override fun subscribe(emitter: SingleEmitter<FeedPage>) {
                postVisibility(findViewById<ProgressBar>(R.id.followPagingPb), View.VISIBLE)
                val nextPage: FeedPage
                if (isFollower)
                    // nextMaxId is read on the IO thread when the request starts.
                    nextPage = InstagramApi.fetchFollowersPage(nextMaxId, this@FollowActivity, userId, dsUserId, sessionId)
                else
                    nextPage = InstagramApi.fetchFollowingPage(nextMaxId, this@FollowActivity, userId, dsUserId, sessionId)
                emitter.onSuccess(nextPage)
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<FeedPage> {
                    override fun onSuccess(page: FeedPage) {
                        postVisibility(findViewById<ProgressBar>(R.id.followPagingPb), View.GONE)
                        // An empty or failed page leaves nextMaxId unchanged, so the next scroll
                        // asks for the same cursor again.
                        if (page.userModels.size > 0) {
                            // followAdapter exists here because nextMaxId, which gates this call,
                            // is set only after the first page created the adapter.
                            followAdapter!!.addItems(page.userModels)
                            nextMaxId = page.nextMaxId
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        requests.add(d)
                    }

                    override fun onError(e: Throwable) {
                        // A failed request is shown as an empty page.
                        onSuccess(FeedPage())
                    }

                })
    }

    fun setupRecyclerView(isFollower: Boolean, userId: String?, dsUserId: String?, sessionId: String?) {
        findViewById<RecyclerView>(R.id.followRv)!!.setHasFixedSize(true)
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.followRv)!!.layoutManager = linearLayoutManager
        // The listener is built around linearLayoutManager, so it must be assigned before this
        // call.
        attachScrollListener(isFollower, userId, dsUserId, sessionId)

    }

    fun attachScrollListener(isFollower: Boolean, userId: String?, dsUserId: String?, sessionId: String?) {
        val scrollListener = object : EndlessScrollListener(linearLayoutManager) {
            override fun onLoadMore() {
                // An empty or missing cursor means there is no further page
                if (nextMaxId != null && nextMaxId != "")
                    loadNextPage(isFollower, userId, dsUserId, sessionId)
            }
        }
        findViewById<RecyclerView>(R.id.followRv)!!.addOnScrollListener(scrollListener)
    }

    fun initBackButton() {
        val back = findViewById<View>(R.id.backButton)
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

    /**
     * Usable from the IO thread: runOnUiThread posts the change, or runs it at once when already
     * on the UI thread.
     */
    fun postVisibility(view: View?,visibility:Int) {
        runOnUiThread(VisibilityRunnable(view, visibility))

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow)
        val isFollower = intent.getBooleanExtra("isFollower", false)
        val userId = intent.getStringExtra("userId")
        val dsUserId = intent.getStringExtra("dsUserId")
        val sessionId = intent.getStringExtra("sessionId")
        setupRecyclerView(isFollower, userId, dsUserId, sessionId)
        loadFirstPage(isFollower, userId, dsUserId, sessionId)
        initBackButton()
        loadBannerAd()
    }

    /**
     * Carries a view and a visibility value until the UI thread applies them.
     */
    class VisibilityRunnable : Runnable {
        private var view: View?
        private var visibility: Int

        constructor(view: View?, visibility: Int) {
            this.view = view
            this.visibility = visibility
        }

        override fun run() {
            view!!.visibility = visibility
        }
    }

    override fun onResume() {
        super.onResume()
        maybeShowInterstitial("ca-app-pub-0000000000000000/0000000000")
    }

    override fun onDestroy() {
        // Disposing before the superclass teardown stops pending results from reaching this
        // screen's views.
        requests.dispose()
        super.onDestroy()
    }
}
