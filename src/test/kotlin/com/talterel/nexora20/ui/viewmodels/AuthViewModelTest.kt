package com.talterel.nexora20.ui.viewmodels

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.talterel.nexora20.AuthViewModelFactory
import com.talterel.nexora20.MainActivity
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.repository.AuthRepository
import com.talterel.nexora20.ui.lock.AppLock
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Sign-in and the end of a session, through AuthViewModel as AuthViewModelFactory builds it from
 * NexoraAppGraph's singletons, against a local server.
 */
@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private val store = ViewModelStore()
    private lateinit var vm: AuthViewModel

    @Before
    fun setUp() {
        // The device is online: its active network reaches the internet.
        val net = ctx.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(net).setDefaultNetworkActive(true)
        shadowOf(net).setNetworkCapabilities(
            net.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
        server.start()
        System.setProperty("nexora.baseUrl", server.url("/").toString())
        val tokens = NexoraAppGraph.tokenManager(ctx)
        RetrofitClient.configure(tokens)
        runBlocking { tokens.clearTokens() }
        val factory = AuthViewModelFactory(
            AuthRepository(RetrofitClient.apiService),
            tokens,
            NexoraAppGraph.partyMasterCache(ctx),
            NexoraAppGraph.gdriveFileCache(ctx),
            Robolectric.buildActivity(MainActivity::class.java).get(),
        )
        vm = ViewModelProvider(store, factory)[AuthViewModel::class.java]
        idleUntil { true }
    }

    @After
    fun tearDown() {
        store.clear()
        server.close()
        System.clearProperty("nexora.baseUrl")
    }

    /** Runs the main thread's queued work until [done], as the app's looper would. */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
        throw AssertionError("timed out; auth state ${vm.authState.value}")
    }

    private fun signIn(answer: MockResponse, user: String = "accounts.demo"): AuthState {
        server.enqueue(answer)
        vm.login(user, "Ledger#2024")
        idleUntil { vm.authState.value.let { it is AuthState.Success || it is AuthState.Error } }
        return vm.authState.value
    }

    private val welcome = MockResponse(
        200,
        body = """{"success":true,"data":{"access_token":"a1","refresh_token":"r1",""" +
            """"user":{"id":31,"username":"accounts.demo","role":"accountant","workspace_id":"ws-9"}}}""",
    )

    @Test
    fun signingInKeepsTheSessionAndTheUsername() {
        AppLock.freshSignIn = false
        assertEquals(AuthState.Success("a1"), signIn(welcome, user = "  accounts.demo "))

        val sent = server.takeRequest()
        assertEquals("/api/v1/auth/login", sent.url.encodedPath)
        assertTrue(sent.body!!.utf8(), sent.body!!.utf8().contains("\"username\":\"accounts.demo\""))
        val session = vm.userSession.value!!
        assertEquals(31L, session.userId)
        assertEquals("accountant", session.role)
        assertEquals("ws-9", session.workspaceId)
        assertEquals("a1", vm.peekAccessToken())
        assertTrue(AppLock.freshSignIn)
        idleUntil { "accounts.demo" in vm.rememberedUsernames.value }
    }

    @Test
    fun aWrongPasswordIsToldAsSuchAndNothingIsKept() {
        val refused = signIn(MockResponse(401, body = """{"success":false,"error":{"code":"INVALID_CREDENTIALS","message":"bad"}}"""))
        assertEquals(AuthState.Error("Invalid username or password"), refused)
        assertEquals(1, server.requestCount)
        assertNull(vm.peekAccessToken())
        assertNull(vm.userSession.value)
    }

    @Test
    fun aServerFailureShowsTheServersMessageElseAPlainReason() {
        assertEquals(
            AuthState.Error("Database unavailable"),
            signIn(MockResponse(500, body = """{"success":false,"error":{"message":"Database unavailable"}}""")),
        )
        assertEquals(
            AuthState.Error("Could not sign in. NEXORA could not finish this. Try again in a minute."),
            signIn(MockResponse(500, body = "<html><body>Internal Server Error</body></html>")),
        )
    }

    @Test
    fun aRefusedOrIncompleteAnswerIsAnError() {
        assertEquals(
            AuthState.Error("Account suspended"),
            signIn(MockResponse(200, body = """{"success":false,"error":{"message":"Account suspended"}}""")),
        )
        assertEquals(
            AuthState.Error("Login response missing data"),
            signIn(MockResponse(200, body = """{"success":true,"data":{"access_token":"a1","refresh_token":"r1"}}""")),
        )
        assertNull(vm.peekAccessToken())
    }

    @Test
    fun withoutANetworkTheSignInSaysSo() {
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)!!).setActiveNetworkInfo(null)
        server.close()
        vm.login("accounts.demo", "Ledger#2024")
        idleUntil { vm.authState.value is AuthState.Error }
        assertEquals(AuthState.Error("No internet / DNS failed. Check emulator network."), vm.authState.value)
    }

    /** Signs in, then loads the article list, whose answer is [articles] (and [refresh] for a token refresh). */
    private fun loadArticlesAnswered(articles: MockResponse, refresh: MockResponse? = null) {
        assertTrue(signIn(welcome) is AuthState.Success)
        server.enqueue(articles)
        refresh?.let { server.enqueue(it) }
        vm.fetchArticles()
        idleUntil { !vm.isArticlesLoading.value }
    }

    @Test
    fun onlyA401ThatSaysSoIsADeadSession() {
        val deps = vm.deps
        listOf("", """{"error":{"code":"INVALID_TOKEN"}}""", """{"error":"Session timeout"}""", """{"error":"Token expired"}""")
            .forEach { assertTrue(it, deps.isSessionDead(401, it)) }
        assertFalse(deps.isSessionDead(401, """{"error":{"message":"No access to articles"}}"""))
        assertFalse(deps.isSessionDead(403, """{"error":"Your access has expired"}"""))
        assertEquals("Session expired — please sign in again", deps.authFailureMessage(401, null))
        assertEquals(
            "Signed out — this account was opened on another device",
            deps.authFailureMessage(401, """{"error":{"code":"SESSION_REVOKED"}}"""),
        )
    }

    @Test
    fun aDeadSessionAnswerSignsOutAndTheNextSignInClearsIt() {
        loadArticlesAnswered(
            MockResponse(401, body = """{"success":false,"error":{"code":"INVALID_TOKEN","message":"Token has expired"}}"""),
            refresh = MockResponse(500, body = "{}"),
        )
        assertTrue(vm.sessionExpired.value)
        assertEquals("Session expired — please sign in again", vm.snackbarMessage.value)
        assertEquals(AuthState.Idle, vm.authState.value)
        assertNull(vm.userSession.value)
        idleUntil { vm.peekAccessToken() == null }

        assertTrue(signIn(welcome) is AuthState.Success)
        assertFalse(vm.sessionExpired.value)
    }

    @Test
    fun aRefusedTokenRefreshEndsTheSession() {
        loadArticlesAnswered(
            MockResponse(401, body = """{"success":false,"error":{"message":"No access to articles"}}"""),
            refresh = MockResponse(401, body = """{"success":false,"error":{"code":"INVALID_REFRESH"}}"""),
        )
        idleUntil { vm.authState.value == AuthState.Idle }
        assertTrue(vm.sessionExpired.value)
        assertEquals("Session expired — please sign in again", vm.snackbarMessage.value)
        assertNull(vm.peekAccessToken())
    }

    @Test
    fun otherRefusalsLeaveTheSessionAlone() {
        loadArticlesAnswered(
            MockResponse(401, body = """{"success":false,"error":{"message":"No access to articles"}}"""),
            refresh = MockResponse(503, body = "{}"),
        )
        assertEquals("No access to articles", vm.articlesError.value)
        assertFalse(vm.sessionExpired.value)
        assertEquals(AuthState.Success("a1"), vm.authState.value)

        // Only a 401 can end a session, whatever a 403 says.
        server.enqueue(MockResponse(403, body = """{"success":false,"error":{"message":"Your article access has expired"}}"""))
        vm.fetchArticles()
        idleUntil { !vm.isArticlesLoading.value }
        assertEquals("Your article access has expired", vm.articlesError.value)
        assertFalse(vm.sessionExpired.value)
        assertEquals("a1", vm.peekAccessToken())
    }
}
