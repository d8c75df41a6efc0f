// Stand-in for the AdMob mediation adapter, which no registry here serves: used only as the key of an ad request's extras.
package com.google.ads.mediation.admob

/**
 * Empty, unlike AdMob's adapter.
 */
class AdMobAdapter
