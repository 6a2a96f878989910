/*
 * Keeps a process-wide count of running services and mirrors it in one ongoing group-summary
 * notification. register and unregister change the atomic counter, then call publishSummary, which
 * reads the count afresh and either posts or cancels the summary. Each register needs exactly one
 * matching unregister, because the count alone decides whether the summary shows.
 */
package io.github.dalvatro.nyral

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import java.util.concurrent.atomic.AtomicInteger

/** Publishes or clears the group-summary notification shared by the app's services. The count of
 *  registered services decides whether the summary is shown. */
internal object ServiceNotifGroup {
    const val GROUP_KEY = "nyral_services"
    const val SUMMARY_CHANNEL_ID = "nyral_service_summary"
    const val SUMMARY_NOTIF_ID = 1004
    private val activeCount = AtomicInteger(0)

    /** Posts the summary notification with the current service count, or cancels it when no
     *  services are active. */
    fun publishSummary(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Read once so the check and the shown number agree even if another thread changes the
        // count meanwhile.
        val active = activeCount.get()
        // Also catches a count pushed below zero by an unmatched unregister.
        if (active <= 0) {
            nm.cancel(SUMMARY_NOTIF_ID)
            return
        }
        nm.createNotificationChannel(NotificationChannel(SUMMARY_CHANNEL_ID,
            context.getString(R.string.notif_channel_summary),
            NotificationManager.IMPORTANCE_LOW))
        val b = Notification.Builder(context, SUMMARY_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(context.getString(R.string.notif_service_title))
            .setContentText(context.getString(R.string.notif_service_text, active))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setGroup(GROUP_KEY)
            .setGroupSummary(true)
        nm.notify(SUMMARY_NOTIF_ID, b.build())
    }

    /** Counts one more active service and refreshes the summary. */
    fun register(context: Context) {
        activeCount.incrementAndGet()
        publishSummary(context)
    }

    /** Counts one service less; clears the summary on the last unregister. */
    fun unregister(context: Context) {
        activeCount.decrementAndGet()
        publishSummary(context)
    }
}
