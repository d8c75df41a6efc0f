/*
 * Shows a list of FriendItem entries for the stored user id in a RecyclerView, with a progress bar
 * while loading and a text view when there is nothing to show. onCreate wires the back button,
 * fetches the list with Util.fetchFriendList on the io scheduler, and handles the result on the
 * main thread.
 */
package com.rennelin.android.activities

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rennelin.android.R
import com.rennelin.android.common.Util
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers
import unnamed.BaseActivity
import unnamed.FriendItem
import unnamed.Prefs
import unnamed.ViewerAdapter

class WhoViewActvity : BaseActivity() {

    /**
     * Created only when the fetched list is non-empty, and otherwise left null.
     */
    private var viewerAdapter: ViewerAdapter? = null;

    private fun initBackButton() {
        findViewById<View>(R.id.backButton).setOnClickListener {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_whoview)

        initBackButton()

        val userId = Prefs.getString(this, "userid")

        // Any error from the fetch is not read. It arrives as a null list and takes the same path
        // as an empty result.
        Single.create { e: SingleEmitter<ArrayList<FriendItem>?> -> e.onSuccess(Util.fetchFriendList(userId)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                BiConsumer { viewers: ArrayList<FriendItem>?, _: Throwable? ->
                    findViewById<View>(R.id.viewersPb).visibility = View.GONE

                    // Both a null list and an empty list show the viewersTv text instead of the
                    // RecyclerView.
                    if (viewers != null) {
                        if (viewers.size > 0) {
                            viewerAdapter =
                                ViewerAdapter(
                                    this,
                                    viewers
                                )
                            // Each nullable lookup with ?. skips that step if the layout has no
                            // viewersRv, instead of throwing.
                            findViewById<RecyclerView?>(R.id.viewersRv)?.layoutManager =
                                LinearLayoutManager(this)
                            findViewById<RecyclerView?>(R.id.viewersRv)?.setHasFixedSize(true)
                            findViewById<RecyclerView?>(R.id.viewersRv)?.adapter = viewerAdapter
                            viewerAdapter?.notifyDataSetChanged()
                        } else {
                            findViewById<View>(R.id.viewersTv).visibility = View.VISIBLE
                        }
                    } else {
                        findViewById<View>(R.id.viewersTv).visibility = View.VISIBLE
                    }
                })
    }
}
