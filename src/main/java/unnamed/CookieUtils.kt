package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.CookieSyncManager

class CookieUtils {

    /**
     * Remove all cookies
     * @param context non null context
     */
    @SuppressLint("Deprecated")
    fun clearCookies(context: Context) {
        // API 22 and up removes cookies asynchronously and flushes to storage. Older releases go
        // through CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // With a null callback, removal may still be pending when this returns.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            // createInstance comes before CookieManager use on these releases. The final sync
            // pushes the removals to storage.
            val cookieSyncMgr = CookieSyncManager.createInstance(context)
            cookieSyncMgr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMgr.stopSync()
            cookieSyncMgr.sync()
        }
    }

    /**
     * Whether the cookie string holds a session id
     * @param cookie Cookie string in a valid Cookie format
     * @return true if the cookie string contains "sessionid"
     */
    fun isSessionCookie(cookie: String?): Boolean {
        // A plain case-sensitive substring test, so "sessionid" anywhere in a name or value
        // counts.
        return cookie != null
                && !TextUtils.isEmpty(cookie)
                && cookie.contains("sessionid")
    }

}
