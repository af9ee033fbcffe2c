package com.welrelio.reader.reader.money.controllers

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

/**
 * One interstitial is loaded ahead and shown when a screen asks for it; banners are loaded per
 * screen.
 */
object AdsController {
    /**
     * Google's published sample unit for interstitials.
     */
    private const val INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"

    private var interstitialAd: InterstitialAd? = null

    fun prepareInterstitialAd(context: Context) {
        val ad = InterstitialAd(context)
        ad.adUnitId = INTERSTITIAL_AD_UNIT_ID
        ad.adListener = object : AdListener() {
            override fun onAdClosed() {
                ad.loadAd(AdRequest.Builder().build())
            }
        }
        ad.loadAd(AdRequest.Builder().build())
        interstitialAd = ad
    }

    /**
     * Shows the ad only once it has loaded; the next one loads when it is closed.
     */
    fun showInterstitial() {
        val ad = interstitialAd ?: return
        if (ad.isLoaded) ad.show()
    }

    fun loadBannerAd(adView: AdView) {
        adView.loadAd(AdRequest.Builder().build())
    }

    fun destroyBannerAd(adView: AdView) {
        adView.destroy()
    }
}
