// Stand-in for the AdMob banner view, which no registry here serves: a plain view that logs the requests it loads.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /** Loads a banner. */
    fun loadAd(request: AdRequest) {
        // Only logs; AdMob's AdView fetches the banner.
        Log.i("AdView", "load banner ${request.extras}")
    }
}
