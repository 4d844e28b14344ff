package com.talterel.nexora20.data

import androidx.test.core.app.ApplicationProvider
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.local.TokenManager
import com.talterel.nexora20.data.model.UserSession
import com.talterel.nexora20.data.repository.AuthRepository
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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

/** The session store, the sign-in call and the token refresh, against a local server. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val server = MockWebServer()
    private lateinit var tokens: TokenManager

    @Before
    fun setUp() {
        server.start()
        System.setProperty("nexora.baseUrl", server.url("/").toString())
        tokens = TokenManager(ApplicationProvider.getApplicationContext())
        RetrofitClient.configure(tokens)
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("nexora.baseUrl")
    }

    @Test
    fun sessionAndTokensSurviveANewInstance() = runBlocking {
        tokens.saveTokens("access-1", "refresh-1", "ws-7")
        tokens.saveUserSession(UserSession(userId = 102, username = "bd.demo", role = "sales_executive", workspaceId = "ws-7"))

        val again = TokenManager(ApplicationProvider.getApplicationContext())
        assertEquals("access-1", again.peekAccessToken())
        assertEquals("refresh-1", again.peekRefreshToken())
        val session = again.userSession.first()!!
        assertEquals(102L, session.userId)
        assertEquals("ws-7", session.workspaceId)
        assertTrue(session.isBdUser)
    }

    @Test
    fun signInSendsTheRequestAndReadsTheEnvelope() = runBlocking {
        server.enqueue(MockResponse(200, body = """{"success":true,"data":{"access_token":"a1","refresh_token":"r1","user":{"username":"bd.demo","role":"sales_executive"}}}"""))
        server.enqueue(MockResponse(401, body = """{"success":false,"error":{"code":"INVALID_CREDENTIALS","message":"Wrong user id or password"}}"""))
        val repository = AuthRepository(RetrofitClient.apiService)

        val ok = repository.login("bd.demo", "Field#2024")
        val sent = server.takeRequest()
        assertEquals("POST", sent.method)
        assertEquals("/api/v1/auth/login", sent.url.encodedPath)
        val body = sent.body!!.utf8()
        assertTrue(body, body.contains("\"username\":\"bd.demo\"") && body.contains("\"password\":\"Field#2024\""))
        assertTrue(ok.body()!!.success)
        assertEquals("a1", ok.body()!!.data!!.accessToken)
        assertEquals("sales_executive", ok.body()!!.data!!.user!!.role)

        val refused = repository.login("bd.demo", "wrong")
        assertFalse(refused.isSuccessful)
        assertEquals("Wrong user id or password", plainHttpError(null, refused))
    }

    @Test
    fun a401IsRefreshedOnceAndARefusedRefreshEndsTheSession() = runBlocking {
        tokens.saveTokens("old", "refresh-1", "ws-7")
        server.enqueue(MockResponse(401, body = """{"success":false}"""))
        server.enqueue(MockResponse(200, body = """{"success":true,"data":{"access_token":"new","refresh_token":"refresh-2"}}"""))
        server.enqueue(MockResponse(200, body = """{"success":true,"data":{"username":"bd.demo"}}"""))

        val profile = RetrofitClient.apiService.getMyProfile("Bearer old")
        assertTrue(profile.isSuccessful)
        assertEquals("Bearer old", server.takeRequest().headers["Authorization"])
        assertTrue(server.takeRequest().body!!.utf8().contains("refresh-1"))
        assertEquals("Bearer new", server.takeRequest().headers["Authorization"])
        assertEquals("new", tokens.peekAccessToken())
        assertEquals("refresh-2", tokens.peekRefreshToken())

        server.enqueue(MockResponse(401, body = """{"success":false}"""))
        server.enqueue(MockResponse(401, body = """{"success":false,"error":{"code":"INVALID_REFRESH"}}"""))
        val ended = async { withTimeout(5_000) { tokens.sessionInvalidated.first() } }
        val refused = RetrofitClient.apiService.getMyProfile("Bearer new")
        assertEquals(401, refused.code())
        assertEquals(5, server.requestCount)
        assertNull(tokens.peekAccessToken())
        assertTrue(ended.await().isNotBlank())
    }
}
