// Stand-in for the AdMob mediation adapter: only its class is used, as the key of the extras
// bundle ("npa") on an ad request.
package com.google.ads.mediation.admob

class AdMobAdapter
