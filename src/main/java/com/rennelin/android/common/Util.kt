package com.rennelin.android.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.text.TextUtils
import com.rennelin.android.App
import com.rennelin.android.R
import com.rennelin.android.activities.MainActivity
import unnamed.ApiClient
import unnamed.ContactItem
import unnamed.CookieUtils
import unnamed.FriendItem
import unnamed.Prefs
import unnamed.SplashVersion

object Util {
    private val sessionKeys = listOf("cooki", "csrf", "userid", "sessionid", "picUrl")

    fun isUserLoggedOut(context: Context?): Boolean = TextUtils.isEmpty(Prefs.getString(context, "sessionid"))

    fun getVersionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    fun isNetworkAvailable(): Boolean {
        val manager = App.instance!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** Null on any failure, so the splash goes on to main. */
    fun fetchSplashVersion(): SplashVersion? {
        return try {
            val answer = ApiClient.get(R.string.backend_url, "splash")
            SplashVersion(
                if (answer.has("versionnumber")) answer.getString("versionnumber") else null,
                answer.optBoolean("versionCheckEnabled"),
                answer.optBoolean("maintenance"),
                if (answer.has("flag")) answer.getBoolean("flag") else null,
                if (answer.has("outdatedCheck")) answer.getInt("outdatedCheck") else null,
                answer.optString("redirecturl"),
                answer.optString("redirecttext")
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** Who viewed the user's profile; null on failure. */
    fun fetchFriendList(userId: String?): ArrayList<FriendItem>? {
        return try {
            ContactItem.listFromJson(ApiClient.get(R.string.backend_url, "whoview?userid=$userId"))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun sendFeedbackEmail(context: Context?) {
        context?.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_email))))
    }

    /** Forgets the session everywhere it is kept, then starts MainActivity afresh. */
    fun logout(context: Context?) {
        for (key in sessionKeys) Prefs.putString(context, null, key)
        ApiClient.cookies = null
        ApiClient.userId = null
        ApiClient.setCsrfToken(null, null)
        ApiClient.setSessionId(null)
        CookieUtils().clearCookies(context!!)
        restartMainActivity(context)
    }

    fun restartMainActivity(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        (context as? Activity)?.finish()
        context.startActivity(intent)
    }
}
