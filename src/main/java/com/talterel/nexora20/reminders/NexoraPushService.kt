package com.talterel.nexora20.reminders

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.talterel.nexora20.ui.hop.HopFeedback
import com.talterel.nexora20.ui.hop.HopSync

/**
 * Receives FCM push messages and posts them as notifications through
 * [FeedbackNotifyWorker].
 */
class NexoraPushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        NexoraPush.upload(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        if (d["kind"] == "update") {
            // New APK published — let the update worker check and notify.
            WorkManager.getInstance(applicationContext).enqueue(
                OneTimeWorkRequest.Builder(AppUpdateNotifyWorker::class.java).build()
            )
            return
        }
        if (d["kind"] == "sync") {
            // Server change signal.
            HopSync.onPush(d["v"].orEmpty())
            return
        }
        // With no title in the data or the notification payload the message is dropped: nothing is
        // posted and the badge is not raised.
        val title = d["title"] ?: message.notification?.title ?: return
        val body = d["body"] ?: message.notification?.body.orEmpty()
        // A blank "open", or an "open" on any kind other than "work", falls through to the general
        // path below without a page to open.
        d["open"]?.takeIf { it.isNotBlank() }?.let { page ->
            // Work messages carry the page to open on tap.
            if (d["kind"] == "work") {
                val wo = page
                // The id comes from the task, or else the title, so a repeat push for the same
                // task replaces its notification instead of adding another.
                FeedbackNotifyWorker.notify(
                    applicationContext,
                    (d["task"] ?: title).hashCode(),
                    loud = d["priority"] == "urgent",
                    care = false, title = title, text = body, openView = wo
                )
                return
            }
        }
        val id = d["ticket"] ?: ""
        val grievance = d["kind"] == "grievance"
        // Grievances add 7 to the id so they do not collide with a non-grievance message for the
        // same ticket. All messages without a ticket share one id and replace each other.
        FeedbackNotifyWorker.notify(
            applicationContext,
            id.hashCode() + if (grievance) 7 else 0,
            loud = grievance && title.contains("URGENT"),
            care = grievance, title = title, text = body
        )
        // Badge the chat icon so the user sees there's something waiting.
        val b = HopFeedback.badge
        // Only this general path raises the badge. Update, sync and work pushes leave it
        // unchanged.
        b.value += 1
    }
}
