package unnamed

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd

/**
 * Shows the ad it was built with whenever onAdLoaded() fires.
 */
class AdCloseListener(private val ad: InterstitialAd) : AdListener() {
    override fun onAdLoaded() {
        ad.show()
    }
}
