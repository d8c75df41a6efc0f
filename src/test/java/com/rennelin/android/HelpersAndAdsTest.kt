/*
 * Robolectric tests of the ad stubs, read back through what they log while FollowActivity runs.
 * The same file tests helpers from unnamed. The endless-scroll listener is driven by layout
 * managers that report set positions, and the grid spacing offsets, collection helpers and string
 * helpers are checked directly.
 */
package com.rennelin.android

import android.graphics.Rect
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rennelin.android.activities.FollowActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unnamed.EndlessScrollListener
import unnamed.GridSpacingItemDecoration
import unnamed.IntIterator
import unnamed.getProgressionLastElement
import unnamed.regionMatches
import unnamed.toMutableList

@RunWith(RobolectricTestRunner::class)
class HelpersAndAdsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * ShadowLog keeps every Log call, so this returns what the ad stubs logged under tag.
     */
    private fun adLogs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun theBannerLoadsAndAnInterstitialShowsOnTheFourteenthResume() {
        val follow = Robolectric.buildActivity(FollowActivity::class.java).setup()
        assertEquals(View.VISIBLE, follow.get().findViewById<View>(R.id.adView).visibility)
        assertTrue(adLogs("AdView").single().contains("max_ad_content_rating=G"))
        // setup() already resumed once, so these twelve cycles make 13 resumes and still no
        // interstitial.
        repeat(12) { follow.pause().resume() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(adLogs("InterstitialAd").isEmpty())
        // The 14th resume loads one interstitial. The stub posts onAdLoaded, which the idle runs,
        // so the show is logged second.
        follow.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, adLogs("InterstitialAd").size)
        assertTrue(adLogs("InterstitialAd").last().startsWith("show interstitial"))
    }

    /** A layout manager whose last visible position and item count the test sets. */
    private class Linear(var last: Int, var count: Int) : LinearLayoutManager(RuntimeEnvironment.getApplication()) {
        override fun findLastVisibleItemPosition() = last
        override fun getItemCount() = count
    }

    private class Grid(var last: Int, var count: Int) : GridLayoutManager(RuntimeEnvironment.getApplication(), 3) {
        override fun findLastVisibleItemPosition() = last
        override fun getItemCount() = count
    }

    private class Counting(manager: LinearLayoutManager) : EndlessScrollListener(manager) {
        var loads = 0
        override fun onLoadMore() {
            loads++
        }
    }

    @Test
    fun endlessScrollFiresOnceAtTheThresholdUntilTheListGrows() {
        val list = RecyclerView(app)
        val manager = Linear(8, 10)
        val listener = Counting(manager)
        // Positions come only from the fake manager; last 8 of 10 must not load.
        listener.onScrolled(list, 0, 1)
        assertEquals(0, listener.loads)
        manager.last = 9
        listener.onScrolled(list, 0, 1)
        listener.onScrolled(list, 0, 1)
        assertEquals(1, listener.loads)
        // Growing the list re-arms the listener without firing, so last 19 of 20 loads a second
        // time.
        manager.count = 20
        listener.onScrolled(list, 0, 1)
        assertEquals(1, listener.loads)
        manager.last = 19
        listener.onScrolled(list, 0, 1)
        assertEquals(2, listener.loads)
    }

    @Test
    fun aGridsThresholdIsItsSpanCount() {
        // Last 9 of 12 loads because 9 + 3 reaches 12. The linear test fits the same rule with a
        // threshold of 1, since 9 + 1 reaches 10.
        val manager = Grid(8, 12)
        val listener = object : EndlessScrollListener(manager) {
            var loads = 0
            override fun onLoadMore() {
                loads++
            }
        }
        listener.onScrolled(RecyclerView(app), 0, 1)
        assertEquals(0, listener.loads)
        manager.last = 9
        listener.onScrolled(RecyclerView(app), 0, 1)
        assertEquals(1, listener.loads)
    }

    private fun offsets(decoration: GridSpacingItemDecoration, position: Int): List<Int> {
        val parent = object : RecyclerView(app) {
            // Every child reports the given position, so one plain View stands for any cell.
            override fun getChildAdapterPosition(child: View) = position
        }
        val rect = Rect()
        decoration.getItemOffsets(rect, View(app), parent, RecyclerView.State())
        return listOf(rect.left, rect.top, rect.right, rect.bottom)
    }

    @Test
    fun gridSpacingSharesTheGapsWithAndWithoutEdgesAfterTheHeaders() {
        // Three columns, 12 px spacing, edges on, one header. The header gets no offsets. Column c
        // gets left 12 − 4c and right 4(c + 1), so its sides sum to 16. Only the first row gets a
        // top.
        val edge = GridSpacingItemDecoration(3, 12, true, 1)
        assertEquals(listOf(0, 0, 0, 0), offsets(edge, 0))
        assertEquals(listOf(listOf(12, 12, 4, 12), listOf(8, 12, 8, 12), listOf(4, 12, 12, 12), listOf(12, 0, 4, 12)),
            (1..4).map { offsets(edge, it) })
        // Without edges, column c gets left 4c and right 8 − 4c, summing to 8. Rows after the
        // first get a top of 12.
        val inner = GridSpacingItemDecoration(3, 12, false, 0)
        assertEquals(listOf(listOf(0, 0, 8, 0), listOf(4, 0, 4, 0), listOf(8, 0, 0, 0), listOf(0, 12, 8, 0)),
            (0..3).map { offsets(inner, it) })
    }

    @Test
    fun progressionLastElementStopsOnTheStep() {
        // The steps 0, 3, 6, 9 end at 9, and 10, 7, 4, 1 end at 1; the empty range 5 up to 2 gives
        // its end.
        assertEquals(9, getProgressionLastElement(0, 10, 3))
        assertEquals(1, getProgressionLastElement(10, 0, -3))
        assertEquals(2, getProgressionLastElement(5, 2, 1))
        assertThrows(IllegalArgumentException::class.java) { getProgressionLastElement(0, 10, 0) }
    }

    @Test
    fun regionMatchesHonoursCaseAndBounds() {
        assertTrue("Hello World".regionMatches(6, "world", 0, 5, true))
        assertFalse("Hello World".regionMatches(6, "world", 0, 5, false))
        // Only lo remains from offset 3, so the region overruns and gives false rather than an
        // exception.
        assertFalse("Hello".regionMatches(3, "lo!", 0, 3, false))
    }

    @Test
    fun toMutableListCopiesAndIntIteratorYieldsItsInts() {
        val source = arrayListOf(1, 2)
        val copy = source.toMutableList()
        source.add(3)
        assertNotSame(source, copy)
        assertEquals(listOf(1, 2), copy)
        val countdown = object : IntIterator() {
            var n = 3
            override fun hasNext() = n > 0
            override fun nextInt() = n--
        }
        // Only nextInt is written and next draws on it; n-- yields 3, 2, 1.
        assertEquals(listOf(3, 2, 1), countdown.asSequence().toList())
    }
}
