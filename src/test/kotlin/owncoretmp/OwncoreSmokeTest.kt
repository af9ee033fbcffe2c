package owncoretmp

import android.content.DialogInterface
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.money.SubscriptionsActivity
import com.welrelio.reader.reader.money.controllers.PurchaseController
import com.welrelio.reader.reader.ui.component.MainActivity
import com.welrelio.reader.reader.ui.course.CourseActivity
import com.welrelio.reader.reader.ui.course.modules.moduleitems.Module
import com.welrelio.reader.reader.ui.course.modules.moduleitems.ModuleDialog
import com.welrelio.reader.reader.ui.course.modules.moduleitems.ModuleTraining
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OwncoreSmokeTest {
    @Test fun main() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MAIN score=" + a.findViewById<TextView>(R.id.tv_current_course_score).text +
                " title=" + a.findViewById<TextView>(R.id.tv_max_score_title).text +
                " module=" + a.findViewById<TextView>(R.id.tv_current_module).text +
                " progress=" + a.findViewById<TextView>(R.id.tv_current_course_progress).text +
                " rank=" + a.findViewById<ProgressBar>(R.id.course_rating_progress_bar).progress +
                " payed=" + PurchaseController.isPayed())
        PurchaseController.setPay(true)
        println("payed after set=" + PurchaseController.isPayed() + " sub=" + PurchaseController.haveSubscription())
        a.findViewById<android.view.View>(R.id.btnPromoBookRead).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        println("PROMO " + started?.component + " " + started?.getBooleanExtra("PROMO_BOOK_KEY", false) + " " + started?.getSerializableExtra("book"))
    }

    @Test fun subs() {
        val a = Robolectric.buildActivity(SubscriptionsActivity::class.java).setup().get()
        a.findViewById<android.view.View>(R.id.price_full_version_container).performClick()
        println("SUBS ok " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test fun course() {
        val t = Module.shultTable_5x5_Multicolor_Eyes.getIntent(org.robolectric.RuntimeEnvironment.getApplication())
        println("INTENT " + t.component + " " + t.extras?.keySet()?.map { it + "=" + t.extras?.get(it) })
        val c = Robolectric.buildActivity(CourseActivity::class.java).setup().get()
        var dismissed = false
        val d = Module.dialogAfterPart1.getDialog(c, DialogInterface.OnDismissListener { dismissed = true })
        d.show(); d.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        println("DIALOG dismissed=$dismissed")
    }
}
