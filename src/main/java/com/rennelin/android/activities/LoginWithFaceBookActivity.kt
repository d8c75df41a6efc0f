package com.rennelin.android.activities

import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.rennelin.android.R
import com.rennelin.android.common.Util
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers
import unnamed.ApiClient
import unnamed.BaseActivity
import unnamed.CookieUtils
import unnamed.Prefs

/**
 * The service's own sign-in page in a WebView. Once a finished page leaves a session cookie, the
 * session is stored and MainActivity starts afresh, signed in.
 */
class LoginWithFaceBookActivity : BaseActivity() {
    private var signingIn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                val cookies = CookieManager.getInstance().getCookie(url)
                if (!signingIn && CookieUtils().isSessionCookie(cookies)) signIn(cookies)
            }
        }
        webView.loadUrl(getString(R.string.instagram_url) + "accounts/login/")
    }

    private fun signIn(cookies: String) {
        signingIn = true
        val values = cookies.split(";").map { it.trim().split("=", limit = 2) }
            .filter { it.size == 2 }.associate { it[0] to it[1] }
        val userId = values["ds_user_id"]
        val sessionId = values["sessionid"]
        Prefs.putString(this, cookies, "cooki")
        Prefs.putString(this, userId, "userid")
        Prefs.putString(this, sessionId, "sessionid")
        ApiClient.cookies = cookies
        ApiClient.userId = userId
        ApiClient.setCsrfToken(values["csrftoken"], this)
        ApiClient.setSessionId(sessionId)
        // The profile picture is read with the new session; without it the picture stays empty.
        Single.fromCallable {
            ApiClient.get(R.string.instagram_url, "api/v1/users/$userId/info/").getJSONObject("user").getString("profile_pic_url")
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(BiConsumer { picUrl: String?, _: Throwable? ->
                Prefs.putString(this, picUrl, "picUrl")
                Util.restartMainActivity(this)
            })
    }
}
