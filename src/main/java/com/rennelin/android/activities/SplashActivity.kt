/*
 * Runs the app's launch gate: a first-run terms dialog, then a network and device-clock check,
 * then a server-side splash/version check that decides whether to open MainActivity or show an
 * update or maintenance dialog. The order is fixed: onCreate either shows the terms dialog or
 * calls checkConnectivityAndTime directly, a passing clock check calls fetchSplashData, and a
 * result of 0 leads to loadSessionAndNavigate. Network work runs on the RxJava io scheduler and
 * results come back on the main thread. The fetched SplashVersion is kept in a field so the
 * main-thread subscriber can read it after the background step.
 */
package com.rennelin.android.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.rennelin.android.App
import com.rennelin.android.R
import com.rennelin.android.common.Util
import java.io.IOException
import java.util.concurrent.TimeUnit
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.apache.commons.net.time.TimeTCPClient
import unnamed.ApiClient
import unnamed.AppDialogs
import unnamed.BaseActivity
import unnamed.Prefs
import unnamed.SplashVersion

class SplashActivity : BaseActivity() {
    /**
     * Written on the io thread inside the Single and read on the main thread in its subscriber; it
     * stays null when the fetch returns nothing, which makes the flag and outdated-check steps
     * no-ops.
     */
    private var splashModel: SplashVersion? = null

    /**
     * Each function here forwards to the private instance method of the same activity, so that
     * code can reach those methods through the companion.
     */
    companion object {
        fun navigateToMain(activity: SplashActivity) {
            activity.loadSessionAndNavigate()
        }

        fun checkVersionFromModel(
            activity: SplashActivity,
            emitter: SingleEmitter<Int>,
            model: SplashVersion
        ) {
            activity.checkVersion(emitter, model)
        }

        fun runSplashFlow(activity: SplashActivity) {
            activity.fetchSplashData()
        }

        fun applyFlag(activity: SplashActivity, flag: Boolean?) {
            activity.storeFlag(flag)
        }

        fun applyOutdatedCheck(activity: SplashActivity, outdatedCheck: Int?) {
            activity.disableOutdatedFeature(outdatedCheck)
        }

        fun runConnectivityCheck(activity: SplashActivity) {
            activity.checkConnectivityAndTime()
        }
    }

    private fun loadSessionAndNavigate() {
        // Both branches open MainActivity after 500 ms; only the logged-in branch first restores
        // the stored cookies, CSRF token, user id and session id into ApiClient, so requests made
        // from MainActivity carry that session.
        if (Util.isUserLoggedOut(this)) {
            Handler().postDelayed({
                val i = Intent(this@SplashActivity, MainActivity::class.java)
                // finish() before startActivity takes the splash screen off the back stack, so
                // Back from MainActivity does not return here.
                finish()
                startActivity(i)
            }, 500)
        } else {
            ApiClient.cookies = Prefs.getString(this@SplashActivity, "cooki")
            ApiClient.setCsrfToken(Prefs.getString(this@SplashActivity, "csrf"), null)
            ApiClient.userId = Prefs.getString(this@SplashActivity, "userid")
            ApiClient.setSessionId(Prefs.getString(this@SplashActivity, "sessionid"))

            Handler().postDelayed({
                val i = Intent(this@SplashActivity, MainActivity::class.java)
                finish()
                startActivity(i)
            }, 500)
        }
    }

    // 0 = ok, 1 = outdated
    private fun checkVersion(emitter: SingleEmitter<Int>, model: SplashVersion) {
        val vc = model.versionnumber
        // A null or blank server version counts as up to date (0).
        if (vc == null || vc.trim { it <= ' ' } == "") {
            emitter.onSuccess(0)
            return
        }
        try {
            val code = vc.toInt()
            if (Util.getVersionCode(this) >= code) {
                emitter.onSuccess(0)
            } else {
                emitter.onSuccess(1)
            }
        } catch (e: Exception) {
            // A version string that does not parse, such as "abc", also yields 0, so a malformed
            // server value never blocks startup.
            emitter.onSuccess(0)
        }
    }

    private fun fetchSplashData() {
        // Result codes: 0 open main, 1 store update, 2 maintenance dialog with update link, 3
        // maintenance dialog. Example: check enabled, server "45", installed 42 gives 2; check
        // off, maintenance off, server "45" gives 1 through checkVersion.
        Single.create { e: SingleEmitter<Int> ->
            splashModel = Util.fetchSplashVersion()
            if (splashModel == null) {
                e.onSuccess(0)
            } else {
                // The enabled version check runs before the maintenance flag, so an older install
                // gets code 2 even while maintenance is on. A blank or non-numeric version skips it.
                if (splashModel!!.isVersionCheckEnabled) {
                    // toIntOrNull maps a blank or non-numeric value to 0, which no installed
                    // version code is below, so the branch is skipped.
                    val serverVersion = splashModel!!.versionnumber?.toIntOrNull() ?: 0
                    if (serverVersion > Util.getVersionCode(this@SplashActivity)) {
                        e.onSuccess(2)
                        return@create
                    }
                }
                if (splashModel!!.isMaintenance) {
                    e.onSuccess(3)
                } else {
                    checkVersionFromModel(this@SplashActivity, e, splashModel!!)
                }
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(BiConsumer { integer: Int?, throwable: Throwable? ->
                applyFlag(this@SplashActivity, splashModel?.flag)
                applyOutdatedCheck(this@SplashActivity, splashModel?.outdatedCheck)

                // If the Single ends with an error, integer is null, no branch matches, and the
                // screen stays on the splash layout.
                when (integer) {
                    0 -> navigateToMain(this@SplashActivity)
                    1 -> AppDialogs.showStoreUpdateDialog(this@SplashActivity)
                    2 -> AppDialogs.showMaintenanceDialogWithUpdate(
                        this@SplashActivity,
                        splashModel!!.redirecturl,
                        splashModel!!.redirecttext
                    )
                    3 -> AppDialogs.showMaintenanceDialog(this@SplashActivity, splashModel!!.redirecttext)
                }
            })
    }

    private fun storeFlag(flag: Boolean?) {
        if (flag != null) App.flag = flag
    }

    private fun disableOutdatedFeature(outdatedCheck: Int?) {
        val versionNumber = Util.getVersionCode(this)
        if (outdatedCheck != null) {
            try {
                // Turns monthlyUnlocked off when the server value is below the installed version
                // code. Example: outdatedCheck 40 with version 42 sets it to false; 42 or more
                // leaves it unchanged.
                if (outdatedCheck < versionNumber) App.monthlyUnlocked = false
            } catch (e: Exception) {
                /* ignore */
            }
        }
    }

    private fun checkConnectivityAndTime() {
        if (Util.isNetworkAvailable()) {
            Single.create(TimeFetcher())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { accurateTime: Long? ->
                    // The device clock must be within an hour of network time
                    val diff = Math.abs(accurateTime!! - System.currentTimeMillis())
                    // A failed time fetch sends -1, which would give a huge diff; the -1 test lets
                    // that case continue to the splash flow instead of blocking. Example: server
                    // time 2 hours ahead gives diff 7,200,000 ms ≥ 3,600,000, so the snackbar
                    // shows.
                    if (diff >= TimeUnit.HOURS.toMillis(1L) && accurateTime != -1L) {
                        // Tapping the snackbar action closes the activity, so the user has to fix
                        // the clock and relaunch.
                        Prefs.showSnackbar(
                            findViewById(android.R.id.content),
                            resources.getString(R.string.check_date),
                            View.OnClickListener { finish() })
                    } else {
                        runSplashFlow(this@SplashActivity)
                    }
                })
        } else {
            Prefs.showSnackbar(
                findViewById(android.R.id.content),
                resources.getString(R.string.check_internet),
                View.OnClickListener { finish() })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        App.analytics?.logEvent("rennelin", Bundle())

        // The terms dialog appears only until acceptance is stored under "termsAccept"; later
        // launches go straight to the connectivity check.
        if (!Prefs.getBoolean(this, "termsAccept")) {

            val termsAcceptanceDialog = AppDialogs.createTermsOfServiceDialog(this)
            val acceptDialog = termsAcceptanceDialog.findViewById<TextView>(R.id.dialogTermsAccept)
            val cancelDialog = termsAcceptanceDialog.findViewById<TextView>(R.id.dialogTermsCancel)
            val webView = termsAcceptanceDialog.findViewById<WebView>(R.id.webview)
            webView.loadUrl("https://api.example/Document/PrivacyPolicy")
            webView.setBackgroundColor(Color.TRANSPARENT)
            val settings = webView.settings
            // JavaScript is enabled for the terms page shown in the dialog's WebView.
            settings.javaScriptEnabled = true
            val cb = termsAcceptanceDialog.findViewById<CheckBox>(R.id.checkbox)

            cancelDialog.setOnClickListener {
                finish()
            }

            acceptDialog.setOnClickListener {
                // Acceptance needs the checkbox ticked; otherwise a toast is shown and the dialog
                // stays open.
                if (cb.isChecked) {
                    Prefs.putBoolean(this@SplashActivity, true, "termsAccept")
                    termsAcceptanceDialog.dismiss()
                    runConnectivityCheck(this@SplashActivity)
                } else {
                    Toast.makeText(
                        this@SplashActivity,
                        resources.getString(R.string.accept_combo),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            termsAcceptanceDialog.show()
        } else {
            checkConnectivityAndTime()
        }
    }

    /**
     * Reads the current time from the time server named in resources, for the clock comparison.
     */
    internal class TimeFetcher : SingleOnSubscribe<Long> {
        override fun subscribe(e: SingleEmitter<Long>) {
            try {
                val client = TimeTCPClient()
                try {
                    // Ten-second timeout, so an unreachable server fails with an IOException
                    // instead of holding the io thread indefinitely.
                    client.setDefaultTimeout(10 * 1000)

                    client.connect(App.instance!!.getString(R.string.time_server), App.instance!!.resources.getInteger(R.integer.time_port))
                    val time = client.getDate()
                    e.onSuccess(time.time)
                } finally {
                    // Disconnects in finally, whether getDate succeeded or threw.
                    client.disconnect()
                }
            } catch (ex: IOException) {
                // An IOException is turned into the -1 sentinel, so the subscriber gets a value
                // rather than an error and the launch can continue.
                e.onSuccess(-1L)
                ex.printStackTrace()
            }
        }
    }
}
