/*
 * Robolectric tests for the rating dialog that the home screen shows after five minutes. Each test
 * builds MainActivity and advances the main looper to just short of five minutes to confirm no
 * dialog is up, then one more second so it appears. It then calls the dialog's rating bar listener
 * directly. The tested low ratings, 1 and 2.5, lead to a mailto intent, or to an "Error" toast
 * when nothing handles it. The high ratings 3, 4 and 5 try a market link, then a web store link,
 * then the toast. A handled rating sets the rated flag in AppPreferences, which keeps the dialog
 * from being created again, while the close button leaves the flag alone.
 */
package com.welrelio.reader.reader.home

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.Button
import android.widget.RatingBar
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.AppPreferences
import com.welrelio.reader.reader.ui.component.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RatingPromptTest {

    /**
     * Returns a home activity with the dialog just shown. The check after 299 seconds uses "!=
     * true" so it passes both when no dialog was ever created and when an earlier test's dialog is
     * closed.
     */
    private fun homeAfterFiveMinutes(): MainActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(299, TimeUnit.SECONDS)
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return home
    }

    /**
     * Fires the listener with fromUser true, the same path a user's drag takes, without emulating
     * touches on the bar.
     */
    private fun rate(dialog: Dialog, stars: Float) {
        val bar = dialog.findViewById<RatingBar>(R.id.rating_bar)
        bar.onRatingBarChangeListener.onRatingChanged(bar, stars, true)
    }

    @Test
    fun lowRatingOpensSupportMailAndMarksRated() {
        val home = homeAfterFiveMinutes()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        rate(dialog, 2.5f)
        val mail = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals("mailto", mail.data?.scheme)
        assertFalse(dialog.isShowing)
        assertTrue(AppPreferences(home).isRated())
    }

    @Test
    fun lowRatingWithNoMailAppShowsAnError() {
        // With activity checking on, Robolectric refuses to start an intent that no installed
        // activity resolves, so the mailto launch fails and the app's error path runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val home = homeAfterFiveMinutes()
        rate(ShadowDialog.getLatestDialog(), 1f)
        assertNull(shadowOf(home).nextStartedActivity)
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun closeOnlyDismissesAndRatedAppIsNotAskedAgain() {
        var home = homeAfterFiveMinutes()
        val first = ShadowDialog.getLatestDialog()
        // The rating is set on the bar without the rate helper, so only the close button's effect
        // is observed.
        first.findViewById<RatingBar>(R.id.rating_bar).rating = 4f
        assertTrue(first.isShowing)
        first.findViewById<Button>(R.id.close_button).performClick()
        assertFalse(first.isShowing)
        assertNull(shadowOf(home).nextStartedActivity)
        assertFalse(AppPreferences(home).isRated())

        // A fresh MainActivity shows the dialog again, because closing left the app unrated.
        home = homeAfterFiveMinutes()
        val second = ShadowDialog.getLatestDialog()
        rate(second, 4f)
        // Activity checking is off here, so the market intent is recorded even though no store app
        // exists.
        assertEquals("market://details?id=${home.packageName}", shadowOf(home).nextStartedActivity.dataString)
        assertTrue(AppPreferences(home).isRated())

        // After the app is marked rated, the latest dialog is still the second one, so no new
        // dialog was created.
        homeAfterFiveMinutes()
        assertSame(second, ShadowDialog.getLatestDialog())
    }

    @Test
    fun highRatingFallsBackToWebPageThenToast() {
        val app = RuntimeEnvironment.getApplication()
        // With checking on, the market link cannot resolve; only the web intent registered below
        // can.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${app.packageName}"))
        // A made-up resolver entry, so that the https store link counts as handled by some
        // browser.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(web, browser)

        var home = homeAfterFiveMinutes()
        rate(ShadowDialog.getLatestDialog(), 3f)
        assertEquals(web.dataString, shadowOf(home).nextStartedActivity.dataString)

        // Clearing the flag lets the dialog come back for the second half of the test.
        AppPreferences(home).setRated(false)
        // With the browser entry gone, both the market and the web link fail, leaving only the
        // toast.
        shadowOf(app.packageManager).removeResolveInfosForIntent(web, "browser")
        home = homeAfterFiveMinutes()
        rate(ShadowDialog.getLatestDialog(), 5f)
        assertNull(shadowOf(home).nextStartedActivity)
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
    }
}
