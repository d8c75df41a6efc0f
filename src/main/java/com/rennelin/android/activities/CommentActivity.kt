package com.rennelin.android.activities

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rennelin.android.R
import com.rennelin.android.common.RennelinTextView
import java.util.Collections
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import unnamed.AdActivity
import unnamed.CommentsAdapter
import unnamed.CommentsPage
import unnamed.EndlessScrollListener
import unnamed.EntityModel
import unnamed.InstagramApi

class CommentActivity : AdActivity() {
    private lateinit var mAdapter: CommentsAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * "" means nothing is loaded yet, null means no further page, and any other value is the id
     * used to request the next page.
     */
    var lastCommentId: String? = ""
        private set
    private fun loadComments(mediaId: String?, entity: EntityModel?, lastId: String?) {
        Single.create(SingleOnSubscribe<CommentsPage> { emitter ->
            if (lastCommentId == "") {
                setVisibility(findViewById(R.id.commentPb), View.VISIBLE)
            } else {
                setVisibility(findViewById(R.id.commentPagingPb), View.VISIBLE)
            }
            emitter.onSuccess(InstagramApi.fetchComments(mediaId, entity, lastId))
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<CommentsPage> {
                // The cursor is left unchanged on failure, so a later scroll retries with the same
                // id.
                override fun onError(e: Throwable) {
                    setVisibility(findViewById(R.id.commentPagingPb), View.GONE)
                    setVisibility(findViewById(R.id.commentPb), View.GONE)
                    findViewById<RennelinTextView>(R.id.commentWarnTv).visibility = View.VISIBLE
                }

                override fun onSuccess(page: CommentsPage) {
                    setVisibility(findViewById(R.id.commentPagingPb), View.GONE)
                    setVisibility(findViewById(R.id.commentPb), View.GONE)
                    // showComments must run before updateCursor: it reverses the page list in
                    // place, which changes which comment ends up last.
                    showComments(page)
                    updateCursor(page)
                }

                override fun onSubscribe(d: Disposable) {}
            })
    }

    private fun setupRecyclerView(mediaId: String?, entity: EntityModel?) {
        findViewById<RecyclerView>(R.id.commentRv).setHasFixedSize(true)
        linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.reverseLayout = true
        findViewById<RecyclerView>(R.id.commentRv).layoutManager = linearLayoutManager
        setupPaging(mediaId, entity)
    }

    private fun showComments(page: CommentsPage?) {
        if (page != null && page.comments != null && page.comments.size > 0) {
            val comments = page.comments
            // This reverses page.comments itself, not a copy.
            Collections.reverse(comments)
            // The first page creates the adapter, later pages go to the existing one
            if (lastCommentId == "") {
                mAdapter = CommentsAdapter(this, comments)
                findViewById<RecyclerView>(R.id.commentRv).adapter = mAdapter
                mAdapter.notifyDataSetChanged()
                findViewById<RecyclerView>(R.id.commentRv).scrollToPosition(0)
            } else {
                mAdapter.updateItems(comments)
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    // A null cursor means no further page is requested
    private fun updateCursor(page: CommentsPage?) {
        lastCommentId =
            if (page != null && page.comments != null) {
                val list = page.comments
                // After the reversal the last element is the page's first comment as returned,
                // e.g. [c1, c2, c3] becomes [c3, c2, c1] and the cursor is c1. An empty page stops
                // paging.
                if (list.size > 0) {
                    val commentModel = list[list.size - 1]
                    commentModel.id
                } else {
                    null
                }
            } else {
                null
            }
    }

    private fun setupPaging(mediaId: String?, entity: EntityModel?) {
        val scrollListener = object : EndlessScrollListener(linearLayoutManager) {
            override fun onLoadMore() {
                // No request is made once the cursor is null.
                if (lastCommentId != null) {
                    loadComments(mediaId, entity, lastCommentId)
                }
            }
        }
        findViewById<RecyclerView>(R.id.commentRv).addOnScrollListener(scrollListener)
    }

    private fun setupBackButton() {
        findViewById<View>(R.id.backButton).setOnClickListener { finish() }
    }

    /**
     * Routed through runOnUiThread so this can be called from the loader's subscribe block as well
     * as from the UI thread.
     */
    private fun setVisibility(view: View?, visibility: Int) {
        runOnUiThread {
            view!!.visibility = visibility
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments)
        // Missing extras are passed on as null.
        val entity = intent.getSerializableExtra("dataModel") as EntityModel?
        val mediaId = intent.getStringExtra("mediaId")
        setupBackButton()
        setupRecyclerView(mediaId, entity)
        // lastCommentId is still "" here, which marks this as the first page.
        loadComments(mediaId, entity, lastCommentId)
        loadBannerAd()
    }
    override fun onResume() {
        super.onResume()
        maybeShowInterstitial("ca-app-pub-0000000000000000/0000000000")
    }
}
