package com.rennelin.android

import android.app.Application
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import unnamed.FBhelper
import unnamed.bd
import unnamed.dd
import unnamed.fd
import unnamed.ts
import unnamed.xc
import unnamed.zc

/**
 * Subscription flags in the companion are filled in by the billing callback set up here, not by
 * the purchase-update override below.
 */
class App : Application(), fd {
    private var fbHelper: FBhelper? = null
    private var billingClient: xc? = null
    override fun onCreate() {
        super.onCreate()
        instance = this
        setupBilling()
        analytics = FirebaseAnalytics.getInstance(this)
        ts.a(
            this,
            "ca-app-pub-0000000000000000~0000000000"
        )
        subscribeTopics()
    }

    private fun setupBilling() {
        val builder = xc.d(this)
        builder.b()
        builder.c(this)
        billingClient = builder.a()
        if (billingClient != null) {
            billingClient!!.g(object : zc {
                override fun a(billingResult: bd) {
                    // Purchases are queried only inside this callback, not directly in onCreate.
                    val purchasesResult = billingClient!!.e("subs")
                    val purchases: List<dd>? = purchasesResult.a()
                    // Existing subscriptions unlock the matching features
                    if (purchases != null) {
                        for (purchase: dd in purchases) {
                            // Matching either listed product ID unlocks the same feature; flags
                            // are only ever set to true here, never cleared.
                            if (purchase.e() == "com.rennelin.android.monthly" || purchase.e() == "com.rennelin.android.weekly") {
                                monthlyUnlocked = true
                                subscribed = true
                            }
                            if (purchase.e() == "com.rennelin.android.monthly.whoview" || purchase.e() == "com.rennelin.android.weekly.whoview") {
                                whoViewUnlocked = true
                                subscribed = true
                            }
                            // The special product implies every other unlock.
                            if (purchase.e() == "com.rennelin.android.special") {
                                specialUnlocked = true
                                monthlyUnlocked = true
                                whoViewUnlocked = true
                                subscribed = true
                            }
                        }
                    }
                }

                override fun b() {}
            })
        }
    }

    /**
     * Created on the first call; later calls return the same object.
     */
    fun getFbHelper(): FBhelper {
        if (fbHelper == null) fbHelper = FBhelper()
        return fbHelper!!
    }

    private fun subscribeTopics() {
        val locale: Locale? = Locale.getDefault()
        val language = locale?.language
        // Every install joins "all"; a known language also adds its own topic, and languages
        // outside the five listed also join "others".
        FirebaseMessaging.getInstance().c("all")
        if (language != null) {
            FirebaseMessaging.getInstance().c(language)
            if (language != "tr" &&
                language != "in" &&
                language != "az" &&
                language != "es" &&
                language != "it"
            ) FirebaseMessaging.getInstance().c("others")
        }
    }

    override fun c(billingResult: bd, list: MutableList<dd>?) {}

    companion object {
        var instance: App? = null
            private set
        var analytics: FirebaseAnalytics? = null
            private set
        var interstitialEnabled: Boolean = true
        var adsEnabled: Boolean = true

        /**
         * All unlock flags start false and only the subscription check sets them.
         */
        var subscribed: Boolean = false
        var specialUnlocked: Boolean = false
        var monthlyUnlocked: Boolean = false
        var whoViewUnlocked: Boolean = false
        var lang: String = ""
        private var counter: Int = 0

        fun getCounterValue(): Int {
            return counter
        }
    }
}
