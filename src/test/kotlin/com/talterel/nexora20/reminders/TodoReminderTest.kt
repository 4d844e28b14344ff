package com.talterel.nexora20.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.model.PersonalTodo
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** To-Do reminders: alarms at the exact time, the overdue catch-up, and snoozing from the notification. */
@RunWith(RobolectricTestRunner::class)
class TodoReminderTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java)!!)
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)!!)
    private val server = MockWebServer()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ctx.getSharedPreferences("todo_reminder_schedules", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("nexora.baseUrl")
    }

    private fun alarmsFor(todoId: Long) =
        alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.getLongExtra("todo_id", -1) == todoId }

    private fun shownTitle(todoId: Long): String? =
        notifications.getNotification(TodoReminderScheduler.notificationId(todoId))
            ?.extras?.getCharSequence("android.text")?.toString()

    @Test
    fun aReminderIsAnAlarmClockAtItsExactTimeAndShowsWhenItFires() {
        val first = System.currentTimeMillis() + 3_600_000L
        TodoReminderScheduler.schedule(ctx, 42, "Call Shree Traders", first)
        val moved = first + 1_800_000L
        TodoReminderScheduler.schedule(ctx, 42, "Call Shree Traders", moved)

        val alarm = alarmsFor(42).single()
        assertEquals(moved, alarm.triggerAtTime)
        assertEquals(moved, alarm.alarmClockInfo!!.triggerTime)
        assertNull(shownTitle(42))

        alarms.fireAlarm(alarm)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Call Shree Traders", shownTitle(42))
    }

    @Test
    fun aPassedReminderShowsAtOnceButOnlyOnceForItsTime() {
        val past = System.currentTimeMillis() - 600_000L
        TodoReminderScheduler.schedule(ctx, 7, "Collect payment", past)
        assertTrue(alarmsFor(7).isEmpty())
        assertEquals("Collect payment", shownTitle(7))

        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        TodoReminderScheduler.schedule(ctx, 7, "Collect payment", past)
        TodoReminderScheduler.fireOverdueFromPrefs(ctx)
        assertNull(shownTitle(7))
    }

    @Test
    fun theTodoListKeepsAlarmsForOpenTimedTodosOnly() {
        val at = Instant.now().plusSeconds(7_200)
        TodoReminderScheduler.schedule(ctx, 8, "Old task", at.toEpochMilli())
        TodoReminderScheduler.syncFromTodos(
            ctx,
            listOf(
                PersonalTodo(id = 5, taskTitle = "Visit Agra", status = "pending", reminderDatetime = at.toString()),
                PersonalTodo(id = 6, taskTitle = "No time", status = "pending"),
                PersonalTodo(id = 8, taskTitle = "Old task", status = "done", reminderDatetime = at.toString()),
            ),
        )
        assertEquals(at.toEpochMilli(), alarmsFor(5).single().triggerAtTime)
        assertTrue(alarmsFor(6).isEmpty())
        assertTrue(alarmsFor(8).isEmpty())
    }

    @Test
    fun snoozingAsksTheServerAndMovesTheAlarmToItsAnswer() {
        server.start()
        System.setProperty("nexora.baseUrl", server.url("/").toString())
        val tokens = NexoraAppGraph.tokenManager(ctx)
        RetrofitClient.configure(tokens)
        runBlocking { tokens.saveTokens("access-s", "refresh-s", "ws-1") }
        TodoReminderScheduler.schedule(ctx, 42, "Call Shree Traders", System.currentTimeMillis() + 60_000L)
        val snoozed = Instant.now().plusSeconds(3_600).truncatedTo(ChronoUnit.SECONDS)
        server.enqueue(MockResponse(200, body = """{"success":true,"data":{"id":42,"task_title":"Call Shree Traders","reminder_datetime":"$snoozed"}}"""))

        ActivityScenario.launch<TodoSnoozeActivity>(
            Intent(ctx, TodoSnoozeActivity::class.java).putExtra("todo_id", 42L).putExtra("todo_title", "Call Shree Traders")
        ).use {
            compose.onNodeWithText("In 1 hour").performClick()
            val sent = server.takeRequest()
            assertEquals("/api/v1/personal-todos/42/snooze", sent.url.encodedPath)
            assertEquals("Bearer access-s", sent.headers["Authorization"])
            assertTrue(sent.body!!.utf8(), sent.body!!.utf8().contains("\"preset\":\"1h\""))
            val deadline = System.currentTimeMillis() + 10_000
            while (alarmsFor(42).singleOrNull()?.triggerAtTime != snoozed.toEpochMilli() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                shadowOf(android.os.Looper.getMainLooper()).idle()
            }
            assertNotNull(alarmsFor(42).singleOrNull { it.triggerAtTime == snoozed.toEpochMilli() })
        }
    }
}
