// Stand-in for the Google Mobile Ads SDK: a banner slot that sits in a layout and keeps the last
// request it was given. No ad is fetched or drawn; the layout's background shows the slot.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var request: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        this.request = request
    }

    // The SDK's AdView is a Java class, through which Kotlin reaches View's constants.
    companion object {
        const val VISIBLE = View.VISIBLE
    }
}
