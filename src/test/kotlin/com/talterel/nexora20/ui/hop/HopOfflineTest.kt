package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonParser
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.HopOfflineCache
import com.talterel.nexora20.data.api.RetrofitClient
import java.io.IOException
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Hop writes made offline: queued with a placeholder answer, drawn over list reads, replayed once online. */
@RunWith(RobolectricTestRunner::class)
class HopOfflineTest {
    private val server = MockWebServer()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val net = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        server.start()
        System.setProperty("nexora.baseUrl", server.url("/").toString())
        runBlocking { NexoraAppGraph.tokenManager(ctx).saveTokens("tok", "ref", "ws-1") }
        net.setDefaultNetworkActive(false)
        HopOfflineCache.init(ctx)
    }

    @After
    fun tearDown() {
        // Nothing left queued for a later test's server.
        HopOffline.items(ctx).forEach { HopOffline.remove(ctx, it.asJsonObject["client_ref"].asString) }
        server.close()
        System.clearProperty("nexora.baseUrl")
    }

    private fun online() {
        net.setDefaultNetworkActive(true)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        net.setNetworkCapabilities(ctx.getSystemService(ConnectivityManager::class.java)!!.activeNetwork, caps)
    }

    private fun send(method: String, path: String, json: String? = null): Response {
        val req = Request.Builder().url(RetrofitClient.getBaseUrl() + path).header("Authorization", "Bearer tok")
            .method(method, json?.toRequestBody("application/json".toMediaType())).build()
        return RetrofitClient.helperClient().newCall(req).execute()
    }

    /** The network is back: the queued sync work's constraint is met and it runs to its end. */
    private fun replay() {
        val work = WorkManager.getInstance(ctx)
        val id = work.getWorkInfosForUniqueWork("hop_offline_sync").get().single().id
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(id)
        val deadline = System.currentTimeMillis() + 10_000
        while (!work.getWorkInfoById(id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun aWriteWhileOfflineIsQueuedAnsweredAndReplayedOnceOnline() {
        send("POST", "/api/v1/hop/customers", """{"name":"Ravi Traders"}""").use {
            assertEquals(200, it.code)
            assertEquals("1", it.header("X-Nexora-Offline-Queued"))
            assertTrue(it.body!!.string().contains("\"queued_offline\":true"))
        }
        // A write that needs the live server is refused, not queued.
        assertThrows(IOException::class.java) { send("POST", "/api/v1/hop/backups", "{}") }
        val queued = HopOffline.items(ctx)
        assertEquals(1, queued.size())
        assertEquals("New party", queued[0].asJsonObject["title"].asString)
        assertEquals(0, server.requestCount)

        online()
        server.enqueue(MockResponse(200, body = """{"success":true,"data":{"id":9}}"""))
        replay()

        val sent = server.takeRequest()
        assertEquals("POST", sent.method)
        assertEquals("/api/v1/hop/customers", sent.url.encodedPath)
        assertEquals("1", sent.headers["X-Nexora-Replay"])
        assertEquals("""{"name":"Ravi Traders"}""", sent.body!!.utf8())
        assertEquals(0, HopOffline.items(ctx).size())
    }

    @Test
    fun queuedWritesAreDrawnOverAListRead() {
        send("POST", "/api/v1/hop/customers", """{"name":"Ravi Traders"}""").close()
        send("PATCH", "/api/v1/hop/customers/2", """{"phone":"98100"}""").close()
        send("DELETE", "/api/v1/hop/customers/3").close()
        online()
        server.enqueue(MockResponse(200, body = """{"success":true,"data":[{"id":1,"name":"Asha"},{"id":2,"name":"Bina","phone":"1"},{"id":3,"name":"Chand"}]}""",
            headers = okhttp3.Headers.headersOf("Content-Type", "application/json")))

        val rows = send("GET", "/api/v1/hop/customers").use { JsonParser.parseString(it.body!!.string()).asJsonObject["data"].asJsonArray }

        assertEquals(listOf(1L, 2L, -1L), rows.map { it.asJsonObject["id"].asLong })
        val patched = rows[1].asJsonObject
        assertEquals("98100", patched["phone"].asString)
        assertTrue(patched["offline_pending"].asBoolean)
        assertEquals("Ravi Traders", rows[2].asJsonObject["name"].asString)
        assertTrue(rows[2].asJsonObject["offline_pending"].asBoolean)
    }

    @Test
    fun aListReadOnlineIsServedOfflineAfterASignOutAndNeverCutShort() {
        online()
        val json = okhttp3.Headers.headersOf("Content-Type", "application/json")
        // Signing out empties the store; what is read after is kept again.
        HopOfflineCache.clearAll()
        server.enqueue(MockResponse(200, body = """{"success":true,"data":[{"id":1,"name":"Asha"}]}""", headers = json))
        send("GET", "/api/v1/hop/customers").close()
        // A list over the store's 3 MB is not kept.
        server.enqueue(MockResponse(200, body = """{"success":true,"data":["${"x".repeat(3_200_000)}"]}""", headers = json))
        send("GET", "/api/v1/hop/vendors").close()
        server.close()

        assertTrue(send("GET", "/api/v1/hop/customers").use { it.body!!.string() }.contains("Asha"))
        assertThrows(IOException::class.java) { send("GET", "/api/v1/hop/vendors") }
    }

    @Test
    fun replayDropsGoneTargetsMarksRefusalsAndStopsWhenUnauthorised() {
        send("DELETE", "/api/v1/hop/customers/7").close()
        send("PATCH", "/api/v1/hop/customers/8", """{"name":"Dup"}""").close()
        send("POST", "/api/v1/hop/customers", """{"name":"Later"}""").close()
        send("POST", "/api/v1/hop/vendors", """{"name":"Never sent"}""").close()
        online()
        server.enqueue(MockResponse(404, body = "{}"))
        server.enqueue(MockResponse(422, body = """{"success":false,"error":{"message":"Name already used"}}"""))
        server.enqueue(MockResponse(401, body = "{}"))
        replay()

        assertEquals(3, server.requestCount)
        val left = HopOffline.items(ctx).map { it.asJsonObject }
        assertEquals(listOf("/api/v1/hop/customers/8", "/api/v1/hop/customers", "/api/v1/hop/vendors"), left.map { it["path"].asString })
        assertEquals("Name already used", left[0]["error"].asString)
    }
}
