/*
 * Schedules and cancels a one-shot wake-up alarm that broadcasts to AlarmReceiver at the hour and
 * minute stored in Prefs. Both methods build the same broadcast PendingIntent, with request code 0
 * and the same explicit intent, so the alarm set by scheduleNotification is the one
 * disableNotification cancels.
 */
package com.welrelio.reader.reader.ui.component.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.welrelio.reader.reader.ui.component.notifications.broadcast.AlarmReceiver
import com.welrelio.reader.reader.util.Prefs

import java.util.Calendar

class NotificationHelper {

    companion object {

        fun disableNotification(context: Context) {
            val intent = Intent(context, AlarmReceiver::class.java)
            val sender = PendingIntent.getBroadcast(context, 0, intent, 0)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(sender)
        }

        fun scheduleNotification(context: Context) {
            val prefs = Prefs.getInstance(context)

            // Cancelling first leaves at most one pending alarm for this intent.
            NotificationHelper.disableNotification(context)

            val intervalHour = prefs.notificationScheduleHour
            val intervalMinute = prefs.notificationScheduleMinute
            val intent = Intent(context, AlarmReceiver::class.java)
            val sender = PendingIntent.getBroadcast(context, 0, intent, 0)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Starts from today at the saved hour and minute, while the seconds and milliseconds
            // stay those of the current moment.
            val startTime = Calendar.getInstance()
            startTime.timeInMillis = System.currentTimeMillis()
            startTime.set(Calendar.HOUR_OF_DAY, intervalHour)
            startTime.set(Calendar.MINUTE, intervalMinute)

            val now = System.currentTimeMillis()
            // A time that is not later than now moves to the next day. For example, a saved 20:00
            // with now at 21:15 becomes tomorrow at 20:00.
            if (startTime.timeInMillis == now || now >= startTime.timeInMillis) {
                startTime.add(Calendar.HOUR_OF_DAY, 24)
            }

            // From API 23, setExactAndAllowWhileIdle fires even in Doze. API 19 to 22 use
            // setExact, and older versions use set, which was exact on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    startTime.timeInMillis,
                    sender
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, startTime.timeInMillis, sender)
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, startTime.timeInMillis, sender)
            }
        }
    }
}
