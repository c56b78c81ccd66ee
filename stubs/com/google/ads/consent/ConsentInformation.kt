// Stand-in for Google's consent SDK: the consent status is kept on the device, UNKNOWN until the
// app sets it, and a status request is answered later on the main thread, as the network would.
package com.google.ads.consent

import android.content.Context
import android.os.Handler
import android.os.Looper

class ConsentInformation private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("consent_information", Context.MODE_PRIVATE)

    var consentStatus: ConsentStatus?
        get() = ConsentStatus.valueOf(prefs.getString(STATUS_KEY, ConsentStatus.UNKNOWN.name)!!)
        set(value) {
            prefs.edit().putString(STATUS_KEY, (value ?: ConsentStatus.UNKNOWN).name).apply()
        }

    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        Handler(Looper.getMainLooper()).postDelayed({ listener.onConsentInfoUpdated(consentStatus) }, ANSWER_DELAY_MS)
    }

    companion object {
        private const val STATUS_KEY = "consent_status"
        private const val ANSWER_DELAY_MS = 300L

        @JvmStatic
        fun getInstance(context: Context) = ConsentInformation(context.applicationContext)
    }
}
