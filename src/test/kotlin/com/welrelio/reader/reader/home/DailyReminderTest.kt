/*
 * Tests the daily reminder end to end. The settings screen's switch and time picker store the time
 * in Prefs and schedule an RTC_WAKEUP alarm through NotificationHelper. Firing that alarm's
 * PendingIntent reaches AlarmReceiver, which posts a motivator notification and schedules the next
 * alarm for the same time. The default time zone is forced to UTC around each test, so the hour
 * and minute read from alarm times do not depend on the machine's zone.
 */
package com.welrelio.reader.reader.home

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.component.MainActivity
import com.welrelio.reader.reader.ui.component.motivators.MotivatorsActivity
import com.welrelio.reader.reader.ui.component.notifications.NotificationHelper
import com.welrelio.reader.reader.ui.component.notifications.NotificationSettingsActivity
import com.welrelio.reader.reader.ui.component.notifications.broadcast.AlarmReceiver
import com.welrelio.reader.reader.util.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class DailyReminderTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the application's AlarmManager. It exposes the alarms Robolectric records instead
     * of firing them.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private var zone: TimeZone? = null

    @Before
    fun utc() {
        // The default TimeZone is JVM-wide, so it is saved here for @After to restore and keep
        // other tests unaffected.
        zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Reads the hour and minute in the default zone, which is UTC during these tests.
     */
    private fun hourMinute(millis: Long): Pair<Int, Int> =
        Calendar.getInstance().apply { timeInMillis = millis }.let { it.get(Calendar.HOUR_OF_DAY) to it.get(Calendar.MINUTE) }

    @Test
    fun switchAndTimePickerScheduleTheReminderAndTheAlarmPostsAMotivator() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(home).clickMenuItem(R.id.action_settings)
        val screen = Robolectric.buildActivity(NotificationSettingsActivity::class.java,
            shadowOf(home).nextStartedActivity).setup().get()
        val switch = screen.findViewById<Switch>(R.id.notification_switch_btn)
        // 20:00 is the time shown before any schedule has been chosen.
        assertEquals("20:00", screen.findViewById<TextView>(R.id.notification_schedule_time_tv).text.toString())

        // Switching on stores the flag and schedules an alarm at the shown time; switching off
        // removes it.
        switch.performClick()
        assertTrue(Prefs.getInstance(app).isLocalNotificationEnabled())
        assertEquals(20 to 0, hourMinute(alarms.nextScheduledAlarm!!.triggerAtTime))
        switch.performClick()
        assertEquals(false, Prefs.getInstance(app).isLocalNotificationEnabled())
        assertNull(alarms.nextScheduledAlarm)

        screen.findViewById<View>(R.id.notification_schedule_time_btn).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // Picking a time also switches the reminder on and reschedules for 07:05, displayed
        // zero-padded.
        picker.updateTime(7, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("07:05", screen.findViewById<TextView>(R.id.notification_schedule_time_tv).text.toString())
        assertTrue(switch.isChecked)
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(7 to 5, hourMinute(alarm.triggerAtTime))
        // savedIntent exposes the broadcast intent that the PendingIntent wraps.
        val fire = shadowOf(alarm.operation).savedIntent
        assertEquals(AlarmReceiver::class.java.name, fire.component?.className)

        // The alarm is cancelled first, so any alarm present after firing must have been scheduled
        // by the receiver.
        NotificationHelper.disableNotification(app)
        assertNull(alarms.nextScheduledAlarm)
        // Sending the PendingIntent by hand delivers the broadcast, and idling the looper lets the
        // receiver run.
        alarm.operation!!.send()
        ShadowLooper.idleMainLooper()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(manager)
        val posted = notifications.allNotifications.single()
        assertEquals("my_channel_01", posted.channelId)
        assertEquals("Daily reminder", manager.getNotificationChannel("my_channel_01").name)
        val text = posted.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString()
        // The body is one of the motivator strings, not a fixed one, so only membership is
        // checked.
        assertTrue(app.resources.getStringArray(R.array.motivators_array).contains(text))
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MotivatorsActivity::class.java.name, open.component?.className)
        // The flags must equal exactly these two, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP, open.flags)
        assertEquals(7 to 5, hourMinute(alarms.nextScheduledAlarm!!.triggerAtTime))
    }

    @Test
    fun alarmGoesTodayIfTheTimeIsAheadElseTomorrow() {
        // Pass 1 targets one hour ahead and expects an alarm one hour away. Pass 2 targets one
        // hour ago; that time has passed today, so it expects an alarm 23 hours away.
        val prefs = Prefs.getInstance(app)
        val hour = 3_600_000L
        for ((offset, expected) in listOf(hour to hour, -hour to 23 * hour)) {
            val now = System.currentTimeMillis()
            val (h, m) = hourMinute(now + offset)
            prefs.saveNotificationScheduleHour(h)
            prefs.saveNotificationScheduleMinute(m)
            NotificationHelper.scheduleNotification(app)
            val scheduled = alarms.scheduledAlarms
            // Exactly one alarm after each pass shows that rescheduling replaces the earlier alarm
            // rather than adding another.
            assertEquals(1, scheduled.size)
            // The one-minute tolerance absorbs the seconds lost by storing only hour and minute,
            // plus clock drift during the test.
            assertTrue(abs(scheduled[0]!!.triggerAtTime - now - expected) < 60_000)
        }
    }
}
