// Stand-in for the Google Mobile Ads SDK, which this build has no copy of: there is no ad
// service here, so initialising needs nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context, applicationCode: String) {
    }
}
