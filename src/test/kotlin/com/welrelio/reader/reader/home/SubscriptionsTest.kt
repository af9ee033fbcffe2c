/*
 * Robolectric tests for the subscriptions screen and the paid flag kept by PurchaseController. The
 * shadow class replaces BillingClient.queryPurchases, so a test decides which purchases billing
 * reports for each sku type. The first test opens the screen from the crown button without that
 * shadow. It checks that the price shows a dash, that plan taps only toast a connection error, and
 * that purchase calls return a non-zero code and unlock nothing. The second test resumes
 * MainActivity with different owned purchases and checks that each resume sets the paid flag from
 * them and hides the crown only when the flag is set.
 */
package com.welrelio.reader.reader.home

import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.money.SubscriptionsActivity
import com.welrelio.reader.reader.money.controllers.PurchaseController
import com.welrelio.reader.reader.ui.component.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Test shadow: the billing client returns the purchases a test puts here, by sku type. */
@Implements(BillingClient::class)
class ShadowOwningBillingClient {
    companion object {
        /**
         * Static, so a test can set it without a handle on the shadow instance. Keys are sku types
         * such as "inapp" and "subs", and values are purchase JSON strings. It outlives a test, so
         * the test that uses it resets it first.
         */
        var owned: Map<String, List<String>> = emptyMap()
    }

    @Implementation
    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        // Each JSON string becomes a Purchase with an empty signature; a sku type with no entry
        // gives an empty list.
        val purchases = owned[skuType].orEmpty().map { Purchase(it, "") }
        // PurchasesResult has no public constructor, so it is built by reflection and always
        // reports OK.
        val make = Purchase.PurchasesResult::class.java.getDeclaredConstructor(Int::class.java, List::class.java)
        make.isAccessible = true
        return make.newInstance(BillingClient.BillingResponse.OK, purchases)
    }
}

@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {

    @Test
    fun unpaidStandInShowsErrorAndNothingUnlocks() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.crown_btn).performClick()
        // Lets the crown click's posted launch happen before the started intent is read.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        val screen = Robolectric.buildActivity(SubscriptionsActivity::class.java,
            shadowOf(home).nextStartedActivity).setup().get()

        assertEquals("Full version", screen.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("—", screen.findViewById<TextView>(R.id.tv_price_one_month).text.toString())
        for (id in listOf(R.id.price_three_months_container, R.id.price_full_version_container)) {
            // Clears earlier toasts so the assertion sees only the toast from this tap.
            ShadowToast.reset()
            screen.findViewById<View>(id).performClick()
            assertEquals("Please check your internet connection, and try again", ShadowToast.getTextOfLatestToast())
        }
        // the purchase flow the plans go through fails at the stand-in
        assertNotEquals(0, PurchaseController.payForSubscription(screen, "3_month"))
        assertNotEquals(0, PurchaseController.payForFullVersion(screen, "full_version"))
        // The failed purchases leave the screen open instead of finishing it.
        assertFalse(screen.isFinishing)
        assertFalse(PurchaseController.isPayed())
    }

    @Test
    @Config(shadows = [ShadowOwningBillingClient::class], instrumentedPackages = ["com.android.billingclient.api"])
    fun billingCheckOnResumeClearsPaidFlagAndGrantsOnlyForReturnedPurchase() {
        // The flag starts set, so the resume in setup must actively clear it when billing reports
        // nothing.
        PurchaseController.setPay(true)
        ShadowOwningBillingClient.owned = emptyMap()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val crown = controller.get().findViewById<View>(R.id.crown_btn)
        // Setup's resume with no purchases has already cleared the flag, and the crown is visible.
        assertFalse(PurchaseController.isPayed())
        assertEquals(View.VISIBLE, crown.visibility)

        // Swaps billing's answer and pauses and resumes so the controller checks again. It then
        // requires the subscription flag to match the paid flag, and the crown to be GONE exactly
        // when paid, and returns the paid flag.
        fun resumeOwning(owned: Map<String, List<String>>): Boolean {
            ShadowOwningBillingClient.owned = owned
            controller.pause().resume()
            assertEquals(PurchaseController.isPayed(), PurchaseController.haveSubscription())
            assertEquals(if (PurchaseController.isPayed()) View.GONE else View.VISIBLE, crown.visibility)
            return PurchaseController.isPayed()
        }
        // The full_version in-app product grants access and a promo book does not. A 3_month
        // subscription grants it only while autoRenewing is true.
        assertTrue(resumeOwning(mapOf("inapp" to listOf("""{"productId":"full_version"}"""))))
        assertFalse(resumeOwning(mapOf("inapp" to listOf("""{"productId":"inapp_promo_book"}"""))))
        assertTrue(resumeOwning(mapOf("subs" to listOf("""{"productId":"3_month","autoRenewing":true}"""))))
        assertFalse(resumeOwning(mapOf("subs" to listOf("""{"productId":"3_month","autoRenewing":false}"""))))
    }
}
