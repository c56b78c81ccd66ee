// Stand-in for the Google Mobile Ads SDK: ad sizes in dp.
package com.google.android.gms.ads

class AdSize(private val width: Int, private val height: Int) {
    fun getHeight() = height

    companion object {
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
