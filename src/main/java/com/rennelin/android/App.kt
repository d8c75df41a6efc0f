package com.rennelin.android

import android.app.Application
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import unnamed.FBhelper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

/**
 * Subscription flags in the companion are filled in by the billing callback set up here, not by
 * the purchase-update override below.
 */
class App : Application(), PurchasesUpdatedListener {
    private var fbHelper: FBhelper? = null
    private var billingClient: BillingClient? = null
    override fun onCreate() {
        super.onCreate()
        instance = this
        setupBilling()
        analytics = FirebaseAnalytics.getInstance(this)
        MobileAds.initialize(
            this,
            "ca-app-pub-0000000000000000~0000000000"
        )
        subscribeTopics()
    }

    private fun setupBilling() {
        val builder = BillingClient.newBuilder(this)
        builder.enablePendingPurchases()
        builder.setListener(this)
        billingClient = builder.build()
        if (billingClient != null) {
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // Purchases are queried only inside this callback, not directly in onCreate.
                    val purchasesResult = billingClient!!.queryPurchases("subs")
                    val purchases: List<Purchase>? = purchasesResult.purchasesList
                    // Existing subscriptions unlock the matching features
                    if (purchases != null) {
                        for (purchase: Purchase in purchases) {
                            // Matching either listed product ID unlocks the same feature; flags
                            // are only ever set to true here, never cleared.
                            if ("com.rennelin.android.monthly" in purchase.skus || "com.rennelin.android.weekly" in purchase.skus) {
                                monthlyUnlocked = true
                                subscribed = true
                            }
                            if ("com.rennelin.android.monthly.whoview" in purchase.skus || "com.rennelin.android.weekly.whoview" in purchase.skus) {
                                whoViewUnlocked = true
                                subscribed = true
                            }
                            // The special product implies every other unlock.
                            if ("com.rennelin.android.special" in purchase.skus) {
                                specialUnlocked = true
                                monthlyUnlocked = true
                                whoViewUnlocked = true
                                subscribed = true
                            }
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {}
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
        FirebaseMessaging.getInstance().subscribeToTopic("all")
        if (language != null) {
            FirebaseMessaging.getInstance().subscribeToTopic(language)
            if (language != "tr" &&
                language != "in" &&
                language != "az" &&
                language != "es" &&
                language != "it"
            ) FirebaseMessaging.getInstance().subscribeToTopic("others")
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {}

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
        var flag: Boolean = false
        var lastSearch: String = ""
        private var counter: Int = 0

        fun getCounterValue(): Int {
            return counter
        }

        fun isAdFree(): Boolean {
            return subscribed
        }
    }
}
