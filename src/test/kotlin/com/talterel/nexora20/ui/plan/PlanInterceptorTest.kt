package com.talterel.nexora20.ui.plan

import androidx.test.core.app.ApplicationProvider
import com.talterel.nexora20.data.api.HopOfflineCache
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.local.TokenManager
import java.io.File
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PlanUi's states as the app's HTTP client reports the server's plan refusals to it. */
@RunWith(RobolectricTestRunner::class)
class PlanInterceptorTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty("nexora.baseUrl", server.url("/").toString())
        RetrofitClient.configure(TokenManager(ApplicationProvider.getApplicationContext()))
        PlanUi.reset()
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("nexora.baseUrl")
        PlanUi.reset()
    }

    private fun answer(code: Int, body: String): String? = runBlocking {
        server.enqueue(MockResponse(code, body = body))
        RetrofitClient.apiService.getMyProfile("Bearer t").errorBody()?.string()
    }

    @Test
    fun a402EndsThePlanAndSaysWhenTheCompanysPlanEnded() {
        val body = """{"success":false,"error":{"code":"PLAN_EXPIRED","message":"Your plan has ended"}}"""
        assertEquals(body, answer(402, body))
        assertTrue(PlanUi.expired.value)
        assertFalse(PlanUi.companyEnded.value)

        answer(402, """{"success":false,"via_company": true}""")
        assertTrue(PlanUi.expired.value)
        assertTrue(PlanUi.companyEnded.value)

        // A later plan status other than "expired" lifts the gate again.
        PlanUi.setStatus(PlanStatus(status = "active", planActive = true))
        assertFalse(PlanUi.expired.value)
    }

    @Test
    fun a403ReportsTheBlockedAccountOrTheLoginApprovalState() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        HopOfflineCache.init(ctx)
        val saved = File(ctx.filesDir, "hop_offline_cache/saved.json").apply { writeText("{}") }

        answer(403, """{"error":{"code":"LOGIN_PENDING"}}""")
        assertEquals("pending", PlanUi.approval.value)
        assertTrue(PlanUi.signInNeedsOwner())
        answer(403, """{"error":{"code":"LOGIN_DENIED"}}""")
        assertEquals("denied", PlanUi.approval.value)
        assertFalse(PlanUi.signInNeedsOwner())
        answer(403, """{"error":{"code":"SESSION_REVOKED"}}""")
        assertEquals("ended", PlanUi.approval.value)
        assertFalse(PlanUi.blocked.value)
        assertTrue(saved.exists())

        // A blocked account outranks an approval marker in the same body and wipes the saved data.
        answer(403, """{"error":{"code":"ACCOUNT_BLOCKED","detail":"LOGIN_PENDING"}}""")
        assertTrue(PlanUi.blocked.value)
        assertEquals("ended", PlanUi.approval.value)
        assertFalse(saved.exists())

        // A 403 that names none of these is only a refusal.
        PlanUi.reset()
        answer(403, """{"error":{"code":"FORBIDDEN"}}""")
        assertFalse(PlanUi.blocked.value || PlanUi.expired.value)
        assertNull(PlanUi.approval.value)
    }
}
