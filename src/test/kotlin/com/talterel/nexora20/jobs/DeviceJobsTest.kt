package com.talterel.nexora20.jobs

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
import java.io.File
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import com.talterel.nexora20.Seed
import com.talterel.nexora20.activatePlanForTest
import com.talterel.nexora20.appRule
import com.talterel.nexora20.reminders.AiBalanceNotifyWorker
import com.talterel.nexora20.reminders.AppUpdateNotifyWorker
import com.talterel.nexora20.reminders.FeedbackNotifyWorker
import com.talterel.nexora20.reminders.NexoraPushService
import com.talterel.nexora20.reminders.PlanReminderWorker
import com.talterel.nexora20.reminders.SoMailNotifyWorker
import com.talterel.nexora20.reminders.TodoDueReminderWorker
import com.talterel.nexora20.reminders.TodoLocalCatchupWorker
import com.talterel.nexora20.reminders.TodoReminderScheduler
import com.talterel.nexora20.settle
import com.talterel.nexora20.signIn
import com.talterel.nexora20.ui.hop.HopFeedback
import com.talterel.nexora20.ui.hop.HopSync
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/** The device side, signed in from the app's start: push messages and the background notifications. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp-xhdpi")
class DeviceJobsTest {
    @get:Rule
    val app = appRule()

    private val ctx get() = app.activity.applicationContext

    private fun signedIn(): String {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val net = ctx.getSystemService(ConnectivityManager::class.java)!! // the phone is online
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        app.signIn(Seed.OWNER, Seed.OWNER_PASSWORD)
        app.settle(6_000)
        app.activatePlanForTest()
        return Phone.token(Seed.OWNER, Seed.OWNER_PASSWORD)
    }

    private fun notes(): List<Notification> =
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    private fun shown(title: String): Notification? = notes().firstOrNull { title in it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    private inline fun <reified W : ListenableWorker> runOnce(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<W>(ctx).build().startWork().get() }

    private fun push(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("nexora@fcm").setData(mapOf(*data)).build()

    @Test
    fun pushTokenIsRegisteredAndEachPushKindDoesWhatItSays() {
        val owner = signedIn()
        val service = Robolectric.setupService(NexoraPushService::class.java)
        val device = "device-${System.nanoTime()}"
        service.onNewToken(device)
        fun registered() = Phone.call("hop/push-token", token = owner).second.getAsJsonObject("data").getAsJsonArray("tokens")
            .any { it.asJsonObject["token"].asString == device }
        repeat(50) { if (!registered()) Thread.sleep(100) } // the upload runs on a thread of its own
        assertTrue(registered())

        service.onMessageReceived(push("kind" to "update"))
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosByTag(AppUpdateNotifyWorker::class.java.name).get().isNotEmpty())

        val wake = HopSync.wake.intValue
        service.onMessageReceived(push("kind" to "sync", "v" to "7"))
        app.settle(500)
        assertEquals(wake + 1, HopSync.wake.intValue)

        service.onMessageReceived(push("kind" to "work", "open" to "tasks", "task" to "42", "title" to "Task due", "body" to "Call the dealer"))
        val work = shown("Task due")!!
        assertEquals("view:tasks", shadowOf(work.contentIntent).savedIntent.getStringExtra(FeedbackNotifyWorker.EXTRA_OPEN_FEEDBACK))

        val badge = HopFeedback.badge.value
        service.onMessageReceived(push("kind" to "grievance", "ticket" to "T9", "title" to "URGENT ticket T9", "body" to "No stock"))
        assertEquals("grievances", shadowOf(shown("URGENT ticket T9")!!.contentIntent).savedIntent.getStringExtra(FeedbackNotifyWorker.EXTRA_OPEN_FEEDBACK))
        assertEquals(badge + 1, HopFeedback.badge.value)
    }

    @Test
    fun eachBackgroundWorkerPostsItsNotification() {
        val owner = signedIn()
        val due = LocalDateTime.now().minusMinutes(5).truncatedTo(ChronoUnit.SECONDS)
        Phone.call("personal-todos", """{"task_title":"Pay the printer","reminder_datetime":"$due"}""", owner)
        assertEquals(ListenableWorker.Result.success(), runOnce<TodoDueReminderWorker>())
        assertTrue(notes().any { "Pay the printer" in it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })

        TodoReminderScheduler.schedule(ctx, 777_001L, "Ring the bank", System.currentTimeMillis() - 1_000)
        runOnce<TodoLocalCatchupWorker>()
        assertTrue(notes().any { "Ring the bank" in it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })

        runOnce<SoMailNotifyWorker>() // the first run takes the backlog as seen
        Phone.call("so-mail/imports", """{"distributor_name":"Shree Traders","status":"review"}""", owner)
        runOnce<SoMailNotifyWorker>()
        assertTrue(shown("SO mail needs your answer")!!.extras.getCharSequence(Notification.EXTRA_TEXT)!!.startsWith("Shree Traders"))

        Phone.call("hop/feedback", """{"text":"The app logs me out","priority":"urgent"}""", owner)
        runOnce<FeedbackNotifyWorker>()
        assertTrue(notes().toString(), notes().any { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString().let { t -> t.startsWith("New ticket") && "URGENT" in t } })

        runOnce<AiBalanceNotifyWorker>()
        assertTrue(notes().toString(), shown("AI balance") != null)

        // The stand-in's plan is expired, not ending: the gate covers it and no ending reminder is posted.
        assertEquals(ListenableWorker.Result.success(), runOnce<PlanReminderWorker>())
        assertTrue(notes().toString(), notes().none { "ends" in it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })
    }

    @Test
    fun theAppsOwnApkIsSharedFromSettingsUpdates() {
        val installed = File(ctx.applicationInfo.sourceDir) // the installed app's package
        app.signIn(Seed.BUSINESS, Seed.BUSINESS_PASSWORD)
        app.activatePlanForTest()
        app.onNodeWithContentDescription("Menu").performClick()
        app.settle(1_000)
        app.onNode(hasScrollToIndexAction() and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle))).performScrollToNode(hasText("Updates"))
        app.onAllNodes(hasText("Updates") and hasClickAction()).onFirst().performClick()
        app.settle()
        app.onNodeWithText("Share the app").performClick()
        var chooser: Intent? = null
        repeat(30) { chooser = chooser ?: shadowOf(app.activity).nextStartedActivity ?: null.also { app.settle(500) } } // the copy runs off the main thread
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/vnd.android.package-archive", send.type)
        val apk = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertArrayEquals(installed.readBytes(), File(ctx.cacheDir, "share-app/" + apk.lastPathSegment).readBytes())
    }
}
