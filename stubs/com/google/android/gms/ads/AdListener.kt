// Stand-in for the Google Mobile Ads SDK: the events an interstitial reports.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdOpened() {
    }

    open fun onAdClosed() {
    }
}
