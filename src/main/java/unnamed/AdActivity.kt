/*
 * Base activity for ad-supported screens. When App.isAdFree() is false, it loads a banner into the
 * layout's adView and, through a stored call counter, an interstitial that shows itself once
 * loaded. Both requests get the same content-rating extra from addContentRatingExtras.
 */
package unnamed

import android.os.Bundle
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.rennelin.android.App
import com.rennelin.android.R

open class AdActivity : AppCompatActivity() {

    /**
     * Adds an AdMob adapter extras bundle limiting ad content to the G rating; both request paths
     * call this before build().
     */
    fun addContentRatingExtras(builder: AdRequest.Builder) {
        val bundle = Bundle()
        bundle.putString("max_ad_content_rating", "G")
        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
    }

    fun loadBannerAd() {
        if (!App.isAdFree()) {
            // The subclass layout must contain an AdView with id adView before this is called.
            val adView = findViewById<AdView>(R.id.adView)
            adView.setVisibility(View.VISIBLE)
            val builder = AdRequest.Builder()
            addContentRatingExtras(builder)
            adView.loadAd(builder.build())
        }
    }

    // Counts calls and loads an interstitial once the stored count reaches 13
    fun maybeShowInterstitial(adUnitString: String) {
        if (!App.isAdFree()) {
            val count = Prefs.getInt(this, "Count")
            // With a stored count of 12, this call saves 13; the next call sees 13, resets the
            // count to 0 and loads an ad.
            if (count >= 13) {
                Prefs.saveInt(this, 0, "Count")
                val interstitial = InterstitialAd(this)
                interstitial.adUnitId = adUnitString
                val builder = AdRequest.Builder()
                addContentRatingExtras(builder)
                interstitial.loadAd(builder.build())
                // The listener shows the ad from onAdLoaded, so the interstitial appears only
                // after loading completes.
                interstitial.adListener = AdCloseListener(interstitial)
            } else {
                Prefs.saveInt(this, count + 1, "Count")
            }
        }
    }
}
