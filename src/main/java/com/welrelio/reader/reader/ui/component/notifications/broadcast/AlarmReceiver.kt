/*
 * Shows a motivational notification each time this receiver gets a broadcast, then asks
 * NotificationHelper.scheduleNotification to schedule again. The notification text is a random
 * entry from the motivators string array, and tapping the notification opens MotivatorsActivity.
 * On Android O and later, the channel named by CHANNEL_ID is created before posting, so that the
 * notification has a channel to go to.
 */
package com.welrelio.reader.reader.ui.component.notifications.broadcast

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.component.motivators.MotivatorsActivity
import com.welrelio.reader.reader.ui.component.notifications.NotificationHelper
import java.util.Collections
import java.util.Random

class AlarmReceiver : BroadcastReceiver() {

    /**
     * Used both as the builder's channel and as the ID of the channel created on O+, so the two
     * must stay the same value.
     */
    var CHANNEL_ID = "my_channel_01"

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("Alarm", "On receive")
        showNotification(context, intent)
    }

    private fun showNotification(ctx: Context, intent: Intent) {
        val pushIntent = Intent(ctx, MotivatorsActivity::class.java)
        pushIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP

        // Current millis truncated to Int serves as both the PendingIntent request code and the
        // notification ID, so successive alarms usually post separate notifications instead of
        // replacing one.
        val uniqueID = System.currentTimeMillis().toInt()
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request code before
        // making the new one.
        val pIntent = PendingIntent.getActivity(ctx, uniqueID, pushIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        val notifyBuilder = NotificationCompat.Builder(ctx).apply {
            setContentText(getRandomMotivatorText(ctx))
            setSmallIcon(R.mipmap.ic_launcher)
            priority = NotificationCompat.PRIORITY_DEFAULT
            setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            setContentIntent(pIntent)
            setChannelId(CHANNEL_ID)
            setAutoCancel(true)
        }
        val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = ctx.getString(R.string.channel_name)
            val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(uniqueID, notifyBuilder.build())
        // Scheduling runs only after the current notification is posted.
        NotificationHelper.scheduleNotification(ctx)
    }

    private fun getRandomRulesOfSuccessText(context: Context): String {
        val ruleNumber = (1..73).random()
        val all = context.getString(R.string.rules_of_success_description_message)
        var start = all.indexOf("$ruleNumber") + 3
        var end = if (ruleNumber < 73) all.indexOf("${ruleNumber + 1}") else all.lastIndex
        return all.substring(start, end).trim()
    }

    private fun getRandomMotivatorText(context: Context): String {
        val list = context.resources?.getStringArray(R.array.motivators_array)?.toMutableList()
                ?: mutableListOf()
        // Shuffling the whole list and taking its head picks one motivator uniformly at random.
        Collections.shuffle(list)
        return list.first()
    }

    /**
     * Uniform pick inside an inclusive range: for 1..73, nextInt(73) yields 0..72, then adding 1
     * gives 1..73.
     */
    fun ClosedRange<Int>.random() = Random().nextInt(endInclusive + 1 - start) + start
}
