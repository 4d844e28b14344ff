package com.talterel.nexora20.widgets

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the two home-screen widgets show, built from the server's answers. */
@RunWith(RobolectricTestRunner::class)
class WidgetSnapshotTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private val tokens get() = NexoraAppGraph.tokenManager(ctx)

    @Before
    fun setUp() {
        server.start()
        System.setProperty("nexora.baseUrl", server.url("/").toString())
        RetrofitClient.configure(tokens)
        runBlocking { tokens.saveTokens("access-w", "refresh-w", "ws-1") }
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("nexora.baseUrl")
    }

    @Test
    fun theTodoWidgetListsTheMostPressingOpenTasks() = runBlocking {
        val todos = listOf(
            """{"id":1,"task_title":"Low one","priority":"low"}""",
            """{"id":2,"task_title":"  ","priority":"normal","due_date":"2026-05-03"}""",
            """{"id":3,"task_title":"Urgent call","priority":"urgent","due_date":"2026-05-02","category":"Work"}""",
            """{"id":4,"task_title":"Medium","priority":"medium"}""",
            """{"id":5,"task_title":"High early","priority":"high","due_date":"2026-05-01"}""",
            """{"id":6,"task_title":"B"}""",
            """{"id":7,"task_title":"A"}""",
        ).joinToString(",")
        server.enqueue(MockResponse(200, body = """{"success":true,"data":{"todos":[$todos]}}"""))

        val snap = NexoraWidgetRepository.loadTodoSnapshot(ctx)
        val sent = server.takeRequest()
        assertEquals("/api/v1/personal-todos", sent.url.encodedPath)
        assertEquals("pending", sent.url.queryParameter("status"))
        assertEquals("Bearer access-w", sent.headers["Authorization"])
        assertTrue(snap.signedIn)
        assertEquals("6 open · tap to open", snap.headline)
        assertEquals(listOf("High early", "Urgent call", "Medium", "A", "B", "Untitled"), snap.lines.map { it.title })
        assertEquals("Due 2026-05-02 · Work · urgent", snap.lines[1].meta)
        assertEquals("Due 2026-05-03", snap.lines[5].meta)

        server.enqueue(MockResponse(200, body = """{"success":true,"data":{"todos":[]}}"""))
        assertEquals("No open tasks", NexoraWidgetRepository.loadTodoSnapshot(ctx).headline)
    }

    @Test
    fun thePjpWidgetShowsTheWeeksPlaces() = runBlocking {
        val days = listOf(
            """{"plan_date":"2026-05-04","place_to_visit":" Agra "}""",
            """{"plan_date":"2026-05-05","place_to_visit":"Mathura","day_type":"holiday"}""",
            """{"plan_date":"2026-05-06","place_to_visit":"leave"}""",
            """{"plan_date":"2026-05-07"}""",
            """{"plan_date":"2026-05-09","place_to_visit":"Kanpur"}""",
            """{"plan_date":"2026-05-10"}""",
            """{"plan_date":"bad"}""",
        ).joinToString(",")
        server.enqueue(MockResponse(200, body = """{"success":true,"data":{"start_date":"2026-05-04","end_date":"2026-05-10","days":[$days]}}"""))

        val snap = NexoraWidgetRepository.loadPjpSnapshot(ctx)
        assertEquals("/api/v1/pjp/week", server.takeRequest().url.encodedPath)
        assertEquals("4 May – 10 May", snap.rangeLabel)
        assertEquals(listOf("Mon", "Tue", "Wed", "Thu", "Sat", "Sun", "—"), snap.days.map { it.dayLabel })
        assertEquals(
            listOf("Agra", "Holiday", "Leave", "Not planned", "Kanpur", "Weekend", "Not planned"),
            snap.days.map { it.place },
        )
        assertEquals("This week · 2 planned", snap.headline)

        server.enqueue(MockResponse(200, body = """{"success":true,"data":{"days":[],"planned_days":5}}"""))
        val counted = NexoraWidgetRepository.loadPjpSnapshot(ctx)
        assertEquals("This week · 5 planned", counted.headline)
        assertEquals("Mon – Sun", counted.rangeLabel)
    }

    @Test
    fun aRefusalAnOutageOrNoSignInEachSayWhy() = runBlocking {
        server.enqueue(MockResponse(500, body = """{"success":false}"""))
        val refused = NexoraWidgetRepository.loadTodoSnapshot(ctx)
        assertTrue(refused.signedIn)
        assertEquals("Couldn’t refresh tasks", refused.error)
        server.enqueue(MockResponse(200, body = """{"success":false,"error":{"message":"no"}}"""))
        assertEquals("Couldn’t refresh PJP", NexoraWidgetRepository.loadPjpSnapshot(ctx).error)

        server.close()
        val offline = NexoraWidgetRepository.loadPjpSnapshot(ctx)
        assertTrue(offline.signedIn)
        assertEquals("Offline — open app to sync", offline.error)

        tokens.clearTokens()
        val signedOut = NexoraWidgetRepository.loadTodoSnapshot(ctx)
        assertFalse(signedOut.signedIn)
        assertEquals("Sign in to Nexora to see tasks", signedOut.error)
    }
}
