/*
 * Screen for turning the daily notification on or off and choosing its time. Both controls write
 * to Prefs and then call NotificationHelper to schedule or cancel the alarm. displayScheduleTime
 * reads Prefs back into the time label and the switch.
 */
package com.welrelio.reader.reader.ui.component.notifications

import android.app.TimePickerDialog
import android.os.Bundle
import android.view.Menu
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity

class NotificationSettingsActivity: BaseActivity() {
    override fun getLayoutId(): Int
        = R.layout.activity_notification_settings
    override val showBannerAd: Boolean
        get() = true
    override val showInterstitialAd: Boolean
        get() = false
    override fun initPresenter() {
    }
    override fun initTypeface() {
    }

    override fun initListeners() {
        // Stores the new flag before scheduling or cancelling, so Prefs and the alarm agree.
        findViewById<Switch>(R.id.notification_switch_btn).setOnCheckedChangeListener { _, enabled ->
            prefs?.setLocalNotificationEnabled(enabled)
            if(enabled) {
                NotificationHelper.scheduleNotification(this)
            } else {
                NotificationHelper.disableNotification(this)
            }
        }

        findViewById<LinearLayout>(R.id.notification_schedule_time_btn).setOnClickListener{
            val hour =prefs?.notificationScheduleHour ?: 20
            val minute = prefs?.notificationScheduleMinute ?: 0

            // The final true asks for a 24-hour picker, which opens at the saved time, or at 20:00
            // when prefs is null.
            val timePicker = TimePickerDialog(this, R.style.TimePickerTheme,
                TimePickerDialog.OnTimeSetListener { _, newHour, newMinute ->
                    prefs?.saveNotificationScheduleMinute(newMinute)
                    prefs?.saveNotificationScheduleHour(newHour)
                    prefs?.setLocalNotificationEnabled(true)

                    // The flag is set to true first, so displayScheduleTime checks the switch. If
                    // the switch was off, its listener also calls scheduleNotification, which does
                    // no harm because each call cancels the previous alarm.
                    displayScheduleTime()

                    NotificationHelper.scheduleNotification(this)
                }, hour, minute, true
            )

            timePicker.show()
        }
    }

    internal fun displayScheduleTime() {
        val hour =prefs?.notificationScheduleHour ?: 20
        val minute = prefs?.notificationScheduleMinute ?: 0

        // Pads each value to two digits, so hour 9 and minute 5 show as 09:05.
        val strHour = String.format("%02d", hour)
        val strMinute = String.format("%02d", minute)

        findViewById<TextView>(R.id.notification_schedule_time_tv).text = "$strHour:$strMinute"
        findViewById<Switch>(R.id.notification_switch_btn).isChecked = prefs?.isLocalNotificationEnabled() ?: false
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Clears any existing items before the base handling runs.
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        displayScheduleTime()
    }
}
