package com.rennelin.android

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.rennelin.android.activities.CommentActivity
import com.rennelin.android.activities.FollowActivity
import com.rennelin.android.activities.MainActivity
import com.rennelin.android.activities.WhoViewActvity
import com.rennelin.android.common.RennelinRomanEdittext
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.EntityModel

@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandInServer.start(TEST_DATA)
        App.lastSearch = ""
        signIn()
    }

    /** The texts of a list's rows, in adapter order. */
    private fun rows(list: RecyclerView): List<String> {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 100000)
        return (0 until list.adapter!!.itemCount).map { texts(list.findViewHolderForAdapterPosition(it)!!.itemView).joinToString(" ") }
    }

    /** Scrolls a list to its end, as a user would to get the next page, until it holds count rows. */
    private fun scrollUntil(list: RecyclerView, count: Int) {
        waitFor("$count rows") {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            list.adapter!!.itemCount >= count
        }
    }

    private fun search(main: MainActivity, text: String): RecyclerView {
        main.findViewById<RennelinRomanEdittext>(R.id.searchEt).setText(text)
        waitFor("the search") { App.lastSearch == text && main.findViewById<View>(R.id.fragmentSearchPb).visibility == View.GONE }
        return main.findViewById(R.id.searchRv)
    }

    @Test
    fun searchListsTheMatchingUsersOrSaysNoneFound() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("alan.t Alan Turing", "linus.t Linus Torvalds", "edsger.d Edsger Dijkstra"), rows(search(main, "T")))
        assertEquals(View.GONE, main.findViewById<View>(R.id.notFoundTv).visibility)
        search(main, "nobody here")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.notFoundTv).visibility)
    }

    @Test
    fun postsPageOnToTheEnd() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.openUserProfile()
        waitFor("the first page") { main.findViewById<RecyclerView?>(R.id.feedRv)?.adapter != null }
        val grid = main.findViewById<RecyclerView>(R.id.feedRv)
        assertEquals(12, grid.adapter!!.itemCount)
        scrollUntil(grid, 14)
        grid.scrollToPosition(13)
        waitFor("the end") { main.findViewById<View>(R.id.fragmentPostBotttomPb).visibility == View.GONE }
        assertEquals(14, grid.adapter!!.itemCount)
    }

    @Test
    fun leavingThePostsWhileAPageFailsToLoadIsSafe() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.openUserProfile()
        waitFor("the first page") { main.findViewById<RecyclerView?>(R.id.feedRv)?.adapter != null }
        val requests = ArrayList<Runnable>()
        val errors = ArrayList<Throwable>()
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { requests.add(it) } }
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            StandInServer.stop()
            val grid = main.findViewById<RecyclerView>(R.id.feedRv)
            waitFor("the next page's request") { grid.scrollToPosition(11); requests.isNotEmpty() }
            main.supportFragmentManager.popBackStackImmediate()
            requests.forEach { it.run() }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf<Throwable>(), errors)
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun commentsPageBackwardsToTheOldestInTimeOrder() {
        val comments = Robolectric.buildActivity(CommentActivity::class.java,
            Intent(app, CommentActivity::class.java).putExtra("mediaId", "101").putExtra("dataModel", EntityModel("1", "user"))).setup().get()
        val list = comments.findViewById<RecyclerView>(R.id.commentRv)
        waitFor("the newest page") { list.adapter != null }
        assertEquals(12, list.adapter!!.itemCount)
        scrollUntil(list, 15)
        waitFor("the end") { comments.lastCommentId == null }
        // The list is laid out from the bottom, so the rows from last to first read in time order.
        assertEquals((1..15).map { "comment $it" }, rows(list).reversed().map { it.substringAfter(" ") })
    }

    @Test
    fun followersAndFollowingPageToTheEnd() {
        fun open(isFollower: Boolean) = Robolectric.buildActivity(FollowActivity::class.java,
            Intent(app, FollowActivity::class.java).putExtra("isFollower", isFollower).putExtra("userId", "1")
                .putExtra("dsUserId", "1").putExtra("sessionId", "s1")).setup().get()
        val followers = open(true).findViewById<RecyclerView>(R.id.followRv)
        waitFor("the first page") { followers.adapter != null }
        assertEquals(12, followers.adapter!!.itemCount)
        scrollUntil(followers, 14)
        val following = open(false).findViewById<RecyclerView>(R.id.followRv)
        waitFor("the list") { following.adapter != null }
        assertEquals(listOf("alan.t Alan Turing", "grace.h Grace Hopper"), rows(following))
    }

    @Test
    fun whoViewedListsTheViewersOrSaysNobody() {
        val viewers = Robolectric.buildActivity(WhoViewActvity::class.java).setup().get()
        waitFor("the viewers") { viewers.findViewById<View>(R.id.viewersPb).visibility == View.GONE }
        assertEquals(listOf("grace.h Grace Hopper", "alan.t Alan Turing"), rows(viewers.findViewById(R.id.viewersRv)))
        signIn("5")
        val nobody = Robolectric.buildActivity(WhoViewActvity::class.java).setup().get()
        waitFor("the answer") { nobody.findViewById<View>(R.id.viewersPb).visibility == View.GONE }
        assertEquals(View.VISIBLE, nobody.findViewById<View>(R.id.viewersTv).visibility)
    }

    @Test
    fun withTheServerStoppedEachScreenTakesItsFailureBranch() {
        StandInServer.stop()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        search(main, "ada")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.notFoundTv).visibility)
        main.openUserProfile()
        waitFor("the empty feed") { main.findViewById<View?>(R.id.nullTv)?.visibility == View.VISIBLE }
        val comments = Robolectric.buildActivity(CommentActivity::class.java,
            Intent(app, CommentActivity::class.java).putExtra("mediaId", "101")).setup().get()
        waitFor("the comments warning") { comments.findViewById<View>(R.id.commentWarnTv).visibility == View.VISIBLE }
        val follow = Robolectric.buildActivity(FollowActivity::class.java).setup().get()
        waitFor("the follow warning") { follow.findViewById<View>(R.id.followWarnTv).visibility == View.VISIBLE }
        val viewers = Robolectric.buildActivity(WhoViewActvity::class.java).setup().get()
        waitFor("the viewers warning") { viewers.findViewById<View>(R.id.viewersTv).visibility == View.VISIBLE }
        assertNull(viewers.findViewById<RecyclerView>(R.id.viewersRv).adapter)
    }
}
