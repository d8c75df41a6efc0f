// Stand-in for the AdMob SDK, which no registry here serves: MobileAds initialises it, AdRequest is an
// ad request, InterstitialAd an interstitial and AdListener its listener. Nothing is fetched; each call
// is logged.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

object MobileAds {
    /** Initialises the ad SDK. */
    @JvmStatic
    fun initialize(context: Context, appId: String) {
        Log.i("MobileAds", "initialise $appId")
    }
}

/** An ad request and the extras it carries, keyed by adapter class. */
class AdRequest private constructor(val extras: Map<Class<*>, Bundle>) {
    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapter: Class<*>, bundle: Bundle): Builder {
            extras[adapter] = bundle
            return this
        }

        fun build(): AdRequest = AdRequest(HashMap(extras))
    }
}

/** Listener of an interstitial; onAdLoaded() is called once the ad has loaded. */
open class AdListener {
    open fun onAdLoaded() {}
}

/** An interstitial ad. */
class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    /** Loads the ad; the listener hears of it on the main looper. */
    fun loadAd(request: AdRequest) {
        Log.i("InterstitialAd", "load interstitial $adUnitId ${request.extras}")
        // Always reports a load; the SDK fetches over the network and can report failure.
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }

    /** Shows the loaded ad. */
    fun show() {
        // Logs only; the SDK opens the ad full screen.
        Log.i("InterstitialAd", "show interstitial $adUnitId")
    }
}
