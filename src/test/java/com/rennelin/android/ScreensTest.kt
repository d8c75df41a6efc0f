package com.rennelin.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.github.chrisbanes.photoview.PhotoView
import com.rennelin.android.activities.CommentActivity
import com.rennelin.android.activities.DetailActivity
import com.rennelin.android.activities.FollowActivity
import com.rennelin.android.activities.LoginWithFaceBookActivity
import com.rennelin.android.activities.MainActivity
import com.rennelin.android.activities.WhoViewActvity
import com.rennelin.android.common.RennelinRomanEdittext
import com.rennelin.android.common.Util
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import unnamed.ApiClient
import unnamed.EntityModel
import unnamed.FeedFragment
import unnamed.MediaItem
import unnamed.Prefs
import unnamed.ResultModel
import unnamed.SearchFragment
import unnamed.SettingsFragment

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Sign-in must store exactly this URL as picUrl, and the photo test expects its bytes to equal
     * src/test/resources/pic.png.
     */
    private val media = app.getString(R.string.instagram_url) + "media/pic.png"

    @Before
    fun setUp() {
        StandInServer.start(TEST_DATA)
        // Cleared so that no search from an earlier test carries into this one.
        App.lastSearch = ""
    }

    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun shown(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.mainContainer)

    private fun openSettings(main: MainActivity): View {
        main.findViewById<View>(R.id.settingsIv).performClick()
        // Idling runs the pending fragment transaction, so the settings fragment and its view
        // exist.
        shadowOf(Looper.getMainLooper()).idle()
        return shown(main)!!.requireView()
    }

    /**
     * nextStartedActivity removes the intent it returns, so two calls see two successive starts.
     */
    private fun started(main: android.app.Activity) = shadowOf(main).nextStartedActivity

    private fun openDetail(item: MediaItem) = Robolectric.buildActivity(DetailActivity::class.java,
        Intent(app, DetailActivity::class.java).putExtra("dataObject", item)).setup().get()

    @Test
    fun settingsRowsOpenTheirPagesAndIntents() {
        signIn()
        val main = startMain()
        // Signed in, main opens on the search fragment.
        assertTrue(shown(main) is SearchFragment)
        val settings = openSettings(main)
        assertTrue(shown(main) is SettingsFragment)
        assertEquals(app.getString(R.string.logout), settings.findViewById<TextView>(R.id.settingsLogin).text.toString())
        for ((row, title, text) in listOf(
            Triple(R.id.settingsAbout, R.string.about_title, R.string.about),
            Triple(R.id.settingsPrivacy, R.string.privacy_policy_title, R.string.privacy),
            Triple(R.id.settingsTerms, R.string.terms_of_use_title, R.string.terms)
        )) {
            settings.findViewById<View>(row).performClick()
            val page = ShadowDialog.getLatestDialog()
            // texts reads depth first, so title, close button and body appear in layout order.
            assertEquals(listOf(title, R.string.close, text).map { app.getString(it) }, texts(page.window!!.decorView))
            page.findViewById<View>(R.id.dialogCommonCancel).performClick()
            assertFalse(page.isShowing)
        }
        settings.findViewById<View>(R.id.settingsRateLl).performClick()
        assertEquals("market://details?id=com.rennelin.android", started(main).dataString)
        settings.findViewById<View>(R.id.settingsContactLl).performClick()
        assertEquals("mailto:" + app.getString(R.string.feedback_email), started(main).dataString)
        settings.findViewById<View>(R.id.settingsWhoViewLl).performClick()
        assertEquals(WhoViewActvity::class.java.name, started(main).component!!.className)
    }

    @Test
    fun signedOutTheSearchFieldTheLoginRowAndTheBarsOpenSignIn() {
        val main = startMain()
        // Merely focusing the search field while signed out starts sign-in.
        main.findViewById<View>(R.id.searchEt).requestFocus()
        assertEquals(LoginWithFaceBookActivity::class.java.name, started(main).component!!.className)
        main.findViewById<View>(R.id.followersBar).performClick()
        assertEquals(LoginWithFaceBookActivity::class.java.name, started(main).component!!.className)
        val settings = openSettings(main)
        assertEquals(app.getString(R.string.login_with_insta), settings.findViewById<TextView>(R.id.settingsLogin).text.toString())
        settings.findViewById<View>(R.id.settingsLogout).performClick()
        assertEquals(LoginWithFaceBookActivity::class.java.name, started(main).component!!.className)
    }

    @Test
    fun signInStoresTheSessionAndRestartsMain() {
        val login = Robolectric.buildActivity(LoginWithFaceBookActivity::class.java).setup().get()
        val webView = login.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val page = app.getString(R.string.instagram_url) + "accounts/login/"
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        // With no cookies set yet, the first page load must leave sign-in open.
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        assertFalse(login.isFinishing)
        // Once csrftoken, ds_user_id and sessionid are set on the page URL, the next load finishes
        // sign-in. The prefs check below shows they land as userid 2, sessionid s2 and csrf tok.
        for (cookie in listOf("csrftoken=tok", "ds_user_id=2", "sessionid=s2")) CookieManager.getInstance().setCookie(page, cookie)
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        // Waits instead of asserting at once, so the looper and any background work can run until
        // the activity finishes.
        waitFor("the restart") { login.isFinishing }
        assertEquals(MainActivity::class.java.name, started(login).component!!.className)
        assertEquals(listOf("2", "s2", "tok", media), listOf("userid", "sessionid", "csrf", "picUrl").map { Prefs.getString(app, it) })
        assertEquals("2", ApiClient.userId)
        assertFalse(Util.isUserLoggedOut(app))
    }

    @Test
    fun logoutForgetsTheSession() {
        signIn()
        // Sets a session cookie on the media URL, which logout must clear.
        CookieManager.getInstance().setCookie(media, "sessionid=s1")
        val main = startMain()
        openSettings(main).findViewById<View>(R.id.settingsLogout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Util.isUserLoggedOut(app))
        assertNull(ApiClient.userId)
        assertNull(CookieManager.getInstance().getCookie(media))
        assertTrue(main.isFinishing)
        val restart = started(main)
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // Masking checks that the clear-task bit is set, whatever other flags the restart carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun rowsOpenPostsThePostAndItsComments() {
        signIn()
        val main = startMain()
        main.findViewById<RennelinRomanEdittext>(R.id.searchEt).setText("grace")
        waitFor("the search") { main.findViewById<RecyclerView>(R.id.searchRv).adapter!!.itemCount == 1 }
        val results = main.findViewById<RecyclerView>(R.id.searchRv)
        // A RecyclerView binds no holders until laid out, so findViewHolderForAdapterPosition
        // would give null without this size.
        results.layout(0, 0, 1000, 1000)
        results.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The clicked result reaches the fragment as its baseModel argument.
        assertEquals("3", (shown(main)!!.requireArguments().getSerializable("baseModel") as ResultModel).id)

        main.onBackPressed()
        // The wait below covers both the switch to the feed fragment and its adapter being set.
        openSettings(main).findViewById<View>(R.id.mainIv).performClick()
        waitFor("the posts") { (shown(main) as? FeedFragment)?.view?.findViewById<RecyclerView>(R.id.feedRv)?.adapter != null }
        val grid = main.findViewById<RecyclerView>(R.id.feedRv)
        grid.layout(0, 0, 1000, 1000)
        val cell = grid.findViewHolderForAdapterPosition(0)!!.itemView
        cell.findViewById<View>(R.id.feedIv).performClick()
        val detail = started(main)
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        // The image and the comments count of the same cell both pass post id 114 on.
        assertEquals("114", (detail.getSerializableExtra("dataObject") as MediaItem).id)
        cell.findViewById<View>(R.id.feedCommentsTv).performClick()
        val comments = started(main)
        assertEquals(CommentActivity::class.java.name, comments.component!!.className)
        assertEquals("114", comments.getStringExtra("mediaId"))
        assertEquals("1", (comments.getSerializableExtra("dataModel") as EntityModel).entityId)
    }

    @Test
    fun theBarsOpenTheSignedInUsersFollowersAndFollowing() {
        signIn()
        val main = startMain()
        for ((bar, isFollower) in listOf(R.id.followersBar to true, R.id.followingBar to false)) {
            main.findViewById<View>(bar).performClick()
            val follow = started(main)
            assertEquals(FollowActivity::class.java.name, follow.component!!.className)
            // The default is the opposite of the expected value, so a missing extra fails.
            assertEquals(isFollower, follow.getBooleanExtra("isFollower", !isFollower))
            // All three come from signIn's default user: id 1 twice and session s1.
            assertEquals(listOf("1", "1", "s1"), listOf("userId", "dsUserId", "sessionId").map { follow.getStringExtra(it) })
        }
    }

    @Test
    fun aPhotoShowsAndDownloadsOnceStorageIsGranted() {
        // false marks a photo, as the gone video view shows.
        val detail = openDetail(MediaItem("101", false, media, ""))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.detailVideo).visibility)
        waitFor("the photo") { detail.findViewById<PhotoView>(R.id.detailImg).drawable != null }
        detail.findViewById<View>(R.id.download).performClick()
        // The click only requests storage, and Robolectric delivers no answer, so the test grants
        // the permission and passes the result itself.
        val request = shadowOf(detail).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The download is expected under DCIM/Rennelin in Robolectric's external storage, and
        // exactly one file must be there.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Rennelin")
        waitFor("the download") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.download_success) }
        assertArrayEquals(File("src/test/resources/pic.png").readBytes(), folder.listFiles()!!.single().readBytes())
    }

    @Test
    fun aDownloadThatFailsSaysSo() {
        val missing = app.getString(R.string.instagram_url) + "media/missing.png"
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The first item is a photo with a missing URL. The second is a video whose third argument
        // is the working picture URL and whose fourth is the missing one. Both downloads must
        // fail.
        for (item in listOf(MediaItem("103", false, missing, ""), MediaItem("102", true, media, missing))) {
            // Resetting drops the previous item's error toast, which would otherwise end the next
            // wait at once.
            ShadowToast.reset()
            openDetail(item).findViewById<View>(R.id.download).performClick()
            // Any toast other than the download text ends the wait, so a download notice shown on
            // the click does not.
            waitFor("the answer") { ShadowToast.getTextOfLatestToast() != app.getString(R.string.download) }
            assertEquals(app.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun aVideoPlays() {
        // Here the fourth argument is the media URL, which must become the video path.
        val detail = openDetail(MediaItem("102", true, media, media))
        val video = shadowOf(detail.findViewById<VideoView>(R.id.detailVideo))
        assertEquals(media, video.videoPath)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // The progress bar is still visible after the video has been started.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.itemCaroselPb).visibility)
    }
}
