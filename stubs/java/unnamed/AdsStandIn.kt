// Stand-in for the AdMob SDK, which no registry here serves: ts initialises it, os is an ad request,
// ss an interstitial and ms its listener. Nothing is fetched; each call is logged.
package unnamed

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

object ts {
    /** Initialises the ad SDK. */
    @JvmStatic
    fun a(context: Context, appId: String) {
        Log.i("ts", "initialise $appId")
    }
}

/** An ad request and the extras it carries, keyed by adapter class. */
class os private constructor(val extras: Map<Class<*>, Bundle>) {
    class a {
        private val extras = HashMap<Class<*>, Bundle>()

        fun b(adapter: Class<*>, bundle: Bundle): a {
            extras[adapter] = bundle
            return this
        }

        fun d(): os = os(HashMap(extras))
    }
}

/** Listener of an interstitial; j() is called once the ad has loaded. */
open class ms {
    open fun j() {}
}

/** An interstitial ad. */
class ss(private val context: Context) {
    private var adUnitId: String? = null
    private var listener: ms? = null

    fun c(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun b(listener: ms) {
        this.listener = listener
    }

    /** Loads the ad; the listener hears of it on the main looper. */
    fun a(request: os) {
        Log.i("ss", "load interstitial $adUnitId ${request.extras}")
        Handler(Looper.getMainLooper()).post { listener?.j() }
    }

    /** Shows the loaded ad. */
    fun f() {
        Log.i("ss", "show interstitial $adUnitId")
    }
}
