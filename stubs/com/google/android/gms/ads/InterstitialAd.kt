// Stand-in for the Google Mobile Ads SDK: an interstitial is loaded once loadAd is called; show()
// opens and closes it through its listener and leaves it unloaded until the next loadAd.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    var request: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        this.request = request
        isLoaded = true
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        adListener?.onAdOpened()
        adListener?.onAdClosed()
    }
}
