// Stand-in for Google's consent SDK: the answer to a consent status request.
package com.google.ads.consent

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus?)

    fun onFailedToUpdateConsentInfo(errorDescription: String?)
}
