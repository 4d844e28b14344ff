package com.talterel.nexora20.ui.hop

import com.talterel.nexora20.util.HopSettingsSync
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** HopPerms.canOpen's order of checks, with the switches, work modules and permissions loaded from a local server. */
@RunWith(RobolectricTestRunner::class)
class HopPermsTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty("nexora.baseUrl", server.url("/").toString())
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("nexora.baseUrl")
    }

    private fun serve(settings: String, permissions: String, modules: String) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.url.encodedPath) {
                "/api/v1/hop/app-settings" -> settings
                "/api/v1/hop/my-permissions" -> permissions
                "/api/v1/hop/work/modules" -> modules
                else -> null
            }?.let { MockResponse(200, body = """{"success":true,"data":$it}""") } ?: MockResponse(404)
        }
        runBlocking {
            HopSettingsSync.refresh("tok")
            HopPerms.load("tok", force = true)
        }
    }

    @Test
    fun staffAreCheckedByAlwaysOpenScreensThenOwnerOnlyThenArea() {
        serve(
            settings = """{"values":{}}""",
            permissions = """{"owner":false,"areas":{"sales":"none","crm":"none","items":"view"}}""",
            modules = """{"modules":[]}""",
        )

        assertTrue(HopPerms.canOpen("app_updates"))
        assertTrue(HopPerms.canOpen("my_claims"))
        assertTrue(HopPerms.canOpen("of_movements"))
        assertFalse(HopPerms.canOpen("change_passcode"))
        assertFalse(HopPerms.canOpen("invoices"))
        assertTrue(HopPerms.canOpen("products"))
        // A missing area reads as open, but employees need a salary or team_admin area.
        assertTrue(HopPerms.canOpen("banking"))
        assertFalse(HopPerms.canOpen("employees"))
        // Unmapped keys fall back to the crm area.
        assertFalse(HopPerms.canOpen("some_new_page"))
    }

    @Test
    fun aFailedLoadForAnotherSignInKeepsNoOwnerRights() {
        serve(settings = """{"values":{}}""", permissions = """{"owner":true}""", modules = """{"modules":[]}""")
        assertTrue(HopPerms.canOpen("wipe_data"))
        // A staff member signs in on this phone while the server can't answer.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse(500)
        }
        runBlocking { HopPerms.load("staff-tok") }
        assertFalse(HopPerms.canOpen("wipe_data"))
    }
}
