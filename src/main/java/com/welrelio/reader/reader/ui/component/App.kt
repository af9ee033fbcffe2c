/*
 * Sets up process-wide services when the application starts: it stores itself in a static
 * instance, then initializes analytics, mobile ads, an interstitial ad, crash reporting and Koin
 * with the app and billing modules. It also provides a database accessor and a lazily created
 * analytics tracker. getAppContext reads the static instance, so it only works after onCreate has
 * run.
 */
package com.welrelio.reader.reader.ui.component

import android.content.Context
import androidx.multidex.MultiDexApplication

import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.appModule
import com.welrelio.reader.reader.billingModule
import com.welrelio.reader.reader.money.controllers.AdsController

import io.fabric.sdk.android.Fabric

import ninja.sakib.pultusorm.core.PultusORM

import org.koin.android.ext.android.startKoin

class App : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        sAnalytics = GoogleAnalytics.getInstance(this);
        MobileAds.initialize(this)
        AdsController.prepareInterstitialAd(this)
        Fabric.with(this, Crashlytics())
        startKoin(applicationContext, listOf(appModule, billingModule))
    }


    /**
     * Each access builds a new PultusORM over "test.db" in the app's files directory. Callers that
     * need one handle should keep the returned object.
     */
    val dbInstance: PultusORM get() {
        return PultusORM("test.db", applicationContext.filesDir.absolutePath)
    }

    private var sAnalytics: GoogleAnalytics? = null
    private var sTracker: Tracker? = null

    /**
     * Singleton pattern
     */
    companion object {
        lateinit var instance : App
            private set
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker. It relies on sAnalytics
     * having been set in onCreate.
     */
    @Synchronized fun getDefaultTracker(): Tracker {
        // Tracker is created lazily on first request.
        if (sTracker == null) {
            sTracker = sAnalytics?.newTracker(R.xml.global_tracker)
        }
        return sTracker!!
    }

}

fun getAppContext() : Context{
    return App.instance.applicationContext
}
