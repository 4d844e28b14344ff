package com.talterel.nexora20.data.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import kotlin.concurrent.thread
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The change-passcode guard on Hop writes: the server's passcode answers lead to an ask and a retry with the header. */
@RunWith(RobolectricTestRunner::class)
class ChangePasscodeTest {
    private val server = MockWebServer()
    private val refusal = """{"success":false,"error":{"code":"PASSCODE_REQUIRED","message":"Enter the owner's passcode"}}"""

    @Before
    fun setUp() {
        server.start()
        System.setProperty("nexora.baseUrl", server.url("/").toString())
        // Online, as the app is when these writes reach the server (the offline queue would hold them otherwise).
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        HopOfflineCache.init(ctx)
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("nexora.baseUrl")
    }

    /** Cancels the bill through the app's helper client while [answer] plays the user at the dialog. */
    private fun cancelBill(answer: (ChangePasscode.Ask) -> String?): Pair<Int, ChangePasscode.Ask?> {
        var seen: ChangePasscode.Ask? = null
        val user = thread {
            val deadline = System.currentTimeMillis() + 10_000
            while (ChangePasscode.asking.value == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
            ChangePasscode.asking.value?.let { seen = it; it.answer.complete(answer(it)) }
        }
        val req = Request.Builder().url(RetrofitClient.getBaseUrl() + "/api/v1/hop/party-transactions/42/cancel")
            .header("Authorization", "Bearer tok-1")
            .post("{}".toRequestBody("application/json".toMediaType())).build()
        val code = RetrofitClient.helperClient().newCall(req).execute().use { it.code }
        user.join()
        return code to seen
    }

    @Test
    fun aPasscodeAskIsAnsweredAndTheCallRetriedWithTheHeader() {
        server.enqueue(MockResponse(403, body = refusal))
        server.enqueue(MockResponse(200, body = """{"success":true,"data":{}}"""))

        val (code, ask) = cancelBill { "4321" }

        assertEquals(200, code)
        assertEquals("enter", ask!!.kind)
        assertEquals("Enter the owner's passcode", ask.message)
        assertNull(server.takeRequest().headers[ChangePasscode.HEADER])
        val retry = server.takeRequest()
        assertEquals("/api/v1/hop/party-transactions/42/cancel", retry.url.encodedPath)
        assertEquals("4321", retry.headers[ChangePasscode.HEADER])
        assertEquals(2, server.requestCount)
    }

    @Test
    fun aPasscodeNotYetSetIsSetOnTheServerThenSent() {
        server.enqueue(MockResponse(423, body = """{"success":false,"error":{"code":"PASSCODE_NOT_SET","message":"No passcode"}}"""))
        server.enqueue(MockResponse(200, body = """{"success":true,"data":{}}"""))
        server.enqueue(MockResponse(200, body = """{"success":true,"data":{}}"""))

        val (code, ask) = cancelBill { "2468" }

        assertEquals(200, code)
        assertEquals("set", ask!!.kind)
        server.takeRequest()
        val set = server.takeRequest()
        assertEquals("/api/v1/hop/change-passcode", set.url.encodedPath)
        assertEquals("Bearer tok-1", set.headers["Authorization"])
        assertEquals("""{"new":"2468"}""", set.body!!.utf8())
        assertEquals("2468", server.takeRequest().headers[ChangePasscode.HEADER])
    }

    @Test
    fun aCancelledAskGivesBackTheRefusalWithoutRetrying() {
        server.enqueue(MockResponse(403, body = refusal))

        val (code, ask) = cancelBill { null }

        assertEquals(403, code)
        assertEquals("enter", ask!!.kind)
        assertEquals(1, server.requestCount)
    }
}
