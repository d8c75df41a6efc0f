/*
 * Robolectric tests of SplashActivity's start. They cover the messaging topics it joins by locale,
 * the terms dialog, the offline and wrong-clock warnings, how each variant of the server's splash
 * line ends, and restoring a stored session. startSplash stores the terms choice before building
 * the activity. outcome waits until the splash starts an activity or shows another dialog.
 */
package com.rennelin.android

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.rennelin.android.activities.MainActivity
import com.rennelin.android.activities.SplashActivity
import java.time.Duration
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import unnamed.ApiClient
import unnamed.Prefs

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        setDeviceClock()
    }

    private fun startSplash(termsAccepted: Boolean = true): SplashActivity {
        Prefs.putBoolean(app, termsAccepted, "termsAccept")
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    /** Waits for the splash to open the next screen or show a dialog; the intent it started, if any. */
    private fun outcome(splash: SplashActivity, dialogsBefore: Int = 0): Intent? {
        waitFor("the splash to go on") {
            // peek leaves the intent queued. dialogsBefore skips dialogs already counted, such as
            // the terms dialog.
            shadowOf(splash).peekNextStartedActivity() != null || ShadowDialog.getShownDialogs().size > dialogsBefore
        }
        // Null means the splash stopped at a dialog.
        return shadowOf(splash).nextStartedActivity
    }

    private fun topics() = ShadowLog.getLogsForTag("FirebaseMessaging").map { it.msg }

    @Test
    @Config(qualifiers = "fr")
    fun startUpJoinsTopicsAndUnlocksNothingWithoutAStore() {
        // The topics are logged while Robolectric creates the application, before any activity, so
        // fr joins all, fr and others.
        assertEquals(listOf("subscribe all", "subscribe fr", "subscribe others"), topics())
        shadowOf(Looper.getMainLooper()).idle()
        // Idling lets queued start-up callbacks run before the unlock flags are read.
        assertFalse(App.subscribed || App.monthlyUnlocked || App.whoViewUnlocked || App.specialUnlocked || App.isAdFree())
    }

    @Test
    @Config(qualifiers = "tr")
    fun aListedLanguageJoinsNoOthers() {
        // tr joins no others topic, unlike fr.
        assertEquals(listOf("subscribe all", "subscribe tr"), topics())
    }

    @Test
    fun tickedAcceptGoesOnAndIsRemembered() {
        StandInServer.start(TEST_DATA)
        val splash = startSplash(termsAccepted = false)
        val terms = ShadowDialog.getLatestDialog()
        terms.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        terms.findViewById<View>(R.id.dialogTermsAccept).performClick()
        assertFalse(terms.isShowing)
        assertTrue(Prefs.getBoolean(app, "termsAccept"))
        // dialogsBefore 1 covers the terms dialog, so only a start or a second dialog ends the
        // wait.
        assertEquals(MainActivity::class.java.name, outcome(splash, 1)!!.component!!.className)
        // A second splash must show no new dialog, so the shown total stays at 1.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun untickedAcceptAsksForTheTickAndCancelCloses() {
        val splash = startSplash(termsAccepted = false)
        val terms = ShadowDialog.getLatestDialog()
        terms.findViewById<View>(R.id.dialogTermsAccept).performClick()
        assertEquals(app.getString(R.string.accept_combo), ShadowToast.getTextOfLatestToast())
        assertTrue(terms.isShowing)
        assertFalse(Prefs.getBoolean(app, "termsAccept"))
        terms.findViewById<View>(R.id.dialogTermsCancel).performClick()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun offlineSaysCheckInternetAndItsActionCloses() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network is how the shadow reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = startSplash()
        waitFor("the snackbar") { texts(splash.window.decorView).contains(app.getString(R.string.check_internet)) }
        splash.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertTrue(splash.isFinishing)
        // The snackbar action closes without opening any screen.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    /** Only with the app's classes instrumented does their clock follow the device clock. */
    @Test
    @Config(instrumentedPackages = ["com.rennelin.android.activities"])
    fun aClockHoursOffSaysCheckDate() {
        StandInServer.start(TEST_DATA)
        // Three hours ahead of real time must be enough to raise the date warning.
        setDeviceClock(Duration.ofHours(3))
        val splash = startSplash()
        waitFor("the snackbar") { texts(splash.window.decorView).contains(app.getString(R.string.check_date)) }
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun serverOkOpensMainAndAppliesTheFlag() {
        StandInServer.start(TEST_DATA)
        // Preset to false so that only the splash can make it true.
        App.flag = false
        val splash = startSplash()
        assertEquals(MainActivity::class.java.name, outcome(splash)!!.component!!.className)
        assertTrue(App.flag)
    }

    @Test
    fun newerVersionOffersTheStoreUpdate() {
        // Only the splash row differs from TEST_DATA; with 5 in its version field the splash
        // offers the store.
        StandInServer.start(dataWithSplash("splash\t5\tfalse\tfalse"))
        val splash = startSplash()
        assertNull(outcome(splash))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.dialogStoreUpdate).performClick()
        // With no package field on this line, the link names the app's own package.
        assertEquals("market://details?id=com.rennelin.android", shadowOf(splash).nextStartedActivity.dataString)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun maintenanceShowsTheServersText() {
        // The last field, Back soon, is the text the dialog must show.
        StandInServer.start(dataWithSplash("splash\t1\tfalse\ttrue\t\t\tcom.other.app\tBack soon"))
        val splash = startSplash()
        assertNull(outcome(splash))
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertEquals("Back soon", dialog.findViewById<TextView>(R.id.dialogInviteSubTitleTv).text.toString())
        // In maintenance the store button is hidden.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.dialogStoreUpdate).visibility)
    }

    @Test
    fun versionCheckOnWithANonNumericVersionOpensMain() {
        // An unparseable version does not stop the splash.
        StandInServer.start(dataWithSplash("splash\tabc\ttrue\tfalse"))
        assertEquals(MainActivity::class.java.name, outcome(startSplash())!!.component!!.className)
    }

    @Test
    fun versionCheckOnShowsTheUpdateLink() {
        StandInServer.start(dataWithSplash("splash\t5\ttrue\ttrue\t\t\tcom.other.app\tPlease update"))
        val splash = startSplash()
        assertNull(outcome(splash))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Please update", dialog.findViewById<TextView>(R.id.dialogInviteSubTitleTv).text.toString())
        dialog.findViewById<View>(R.id.dialogStoreUpdate).performClick()
        // Here the store link names the package from the splash line rather than the app's own.
        assertEquals("market://details?id=com.other.app", shadowOf(splash).nextStartedActivity.dataString)
    }

    @Test
    fun aStoredSessionIsRestoredAtStart() {
        StandInServer.start(TEST_DATA)
        Prefs.putString(app, "2", "userid")
        Prefs.putString(app, "s2", "sessionid")
        Prefs.putString(app, "tok", "csrf")
        // Cleared so that the assertion below shows the splash restored it.
        ApiClient.userId = null
        // The result is ignored; this only waits until the splash has finished its start.
        outcome(startSplash())
        assertEquals("2", ApiClient.userId)
        // tok is not among the arguments, so the cookie's csrftoken has to come from the restored
        // state.
        assertEquals("sessionid=s2; ds_user_id=2; csrftoken=tok", ApiClient.sessionCookie("2", "s2"))
    }
}
