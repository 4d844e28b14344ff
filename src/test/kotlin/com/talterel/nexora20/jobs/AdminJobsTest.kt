package com.talterel.nexora20.jobs

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.Seed
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.activatePlanForTest
import com.talterel.nexora20.appRule
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.signIn
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.texts
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.local.dataStore
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.dialogTexts
import com.talterel.nexora20.pump
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Another person's phone: calls on the backend stand-in, outside the app under test. */
object Phone {
    private val http = OkHttpClient()

    /** The answer's status and body. */
    fun call(path: String, body: String? = null, token: String? = null): Pair<Int, JsonObject> {
        val rq = Request.Builder().url(StubBackend.baseUrl + "/api/v1/" + path)
        token?.let { rq.header("Authorization", "Bearer $it") }
        body?.let { rq.post(it.toRequestBody("application/json".toMediaType())) }
        http.newCall(rq.build()).execute().use { return it.code to JsonParser.parseString(it.body.string()).asJsonObject }
    }

    fun signIn(user: String, password: String) = call("auth/login", """{"username":"$user","password":"$password"}""")

    fun token(user: String, password: String): String =
        signIn(user, password).second.getAsJsonObject("data")["access_token"].asString

    /** A new member of the owner's team, joined through an invite; gives the member's user name. */
    fun newMember(tag: String): String {
        val owner = token(Seed.OWNER, Seed.OWNER_PASSWORD)
        val code = call("invites", """{"role":"sales_executive"}""", owner).second.getAsJsonObject("data")["code"].asString
        val name = "$tag.${System.nanoTime() % 100000}"
        call("signup", """{"username":"$name","password":"Member#2024","full_name":"Member $name","invite_code":"$code"}""")
        return name
    }

    fun member(user: String): JsonObject = call("invites/team", token = token(Seed.OWNER, Seed.OWNER_PASSWORD)).second
        .getAsJsonObject("data").getAsJsonArray("members").map { it.asJsonObject }.first { it["username"].asString == user }
}

/** The owner's Admin shell, from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp-xhdpi")
class AdminJobsTest {
    @get:Rule
    val app = appRule()

    private fun openAdmin(page: String? = null) {
        app.signIn(Seed.OWNER, Seed.OWNER_PASSWORD)
        app.settle(6_000) // the gate reads the plan for the new session first
        app.activatePlanForTest()
        app.onNodeWithText("Admin").performClick()
        app.settle()
        page?.let { go(it) }
    }

    private fun go(page: String) {
        app.onNodeWithContentDescription("Menu").performClick()
        app.settle(1_000)
        app.onNodeWithText(page).performClick()
        app.settle()
    }

    private fun click(text: String) {
        val node = app.onAllNodesWithText(text).onFirst()
        runCatching { node.performScrollTo() } // nodes outside a scrolling list have nothing to scroll
        node.performClick()
        app.settle()
    }

    /** Taps the [button] on the same line as [row]. */
    private fun tapBeside(button: String, row: String) {
        val y = app.onAllNodes(hasText(row, substring = true), useUnmergedTree = true).onFirst().fetchSemanticsNode().boundsInRoot.center.y
        val node = app.onAllNodes(hasText(button) and hasClickAction()).fetchSemanticsNodes().first { it.boundsInRoot.bottom > y }
        app.onNode(SemanticsMatcher("#${node.id}") { it.id == node.id }).performClick()
        app.settle()
    }

    @Test
    fun invitesSeatsActivationCodesUsersAndSeatRequests() {
        val owner = Phone.token(Seed.OWNER, Seed.OWNER_PASSWORD)
        val more = 10 + System.nanoTime() % 80
        Phone.call("invites/team-request", """{"members":$more}""", owner)
        openAdmin("Plan & team")
        val desk = Phone.call("invites", token = owner).second.getAsJsonObject("data")
        assertTrue(app.texts().toString(), app.shows("${desk["member_count"].asInt} of ${desk["team_limit"].asInt} seats used"))
        assertTrue(app.shows("owner.demo · expired") && app.shows("owner.demo asks for $more more"))

        click("Add staff")
        click("Make code")
        fun invites() = Phone.call("invites", token = owner).second.getAsJsonObject("data").getAsJsonArray("invites").map { it.asJsonObject }
        val invite = invites().last()
        assertEquals("sales_executive", invite["role"].asString)
        assertTrue(app.shows(invite["code"].asString))
        click("Done")
        tapBeside("Revoke", invite["code"].asString)
        assertEquals("revoked", invites().last()["status"].asString)

        val note = "Batch ${System.nanoTime()}"
        app.onNodeWithText("How many codes").performScrollTo().performTextReplacement("2")
        app.onNodeWithText("Note").performScrollTo().performTextInput(note)
        click("Make codes")
        fun codes() = Phone.call("subscription/codes", token = owner).second.getAsJsonObject("data").getAsJsonArray("codes")
            .map { it.asJsonObject }.filter { it["note"]?.takeIf { n -> !n.isJsonNull }?.asString == note }
        val made = codes()
        assertEquals(listOf(30, 30), made.map { it["duration_days"].asInt })
        assertTrue(app.shows("Made: " + made.joinToString { it["code"].asString }))
        tapBeside("Revoke", made[0]["code"].asString)
        assertEquals(listOf("revoked", "unused"), codes().map { it["status"].asString })
    }

    @Test
    fun memberFeaturesAreSavedAndAnInviteCarriesItsFeatures() {
        val owner = Phone.token(Seed.OWNER, Seed.OWNER_PASSWORD)
        val user = Phone.newMember("feat")
        openAdmin("Plan & team")
        tapBeside("Features", "$user · every feature")
        app.onAllNodesWithText("dsr").onLast().performScrollTo().performClick()   // the member's ticks stand below the invite's
        app.settle()
        click("Save access")
        assertEquals("order_desk", Phone.member(user)["features"].asJsonArray.first().asString)   // dsr taken away
        assertTrue(app.texts().toString(), app.shows("$user · order_desk, todo, pjp"))

        app.onNodeWithText("Uses").performScrollTo().performTextReplacement("two")   // not a number: one use
        click("todo")
        click("pjp")
        click("Create invite")
        val invite = Phone.call("invites", token = owner).second.getAsJsonObject("data").getAsJsonArray("invites").last().asJsonObject
        assertEquals(listOf("todo", "pjp"), invite["features"].asJsonArray.map { it.asString })
        assertEquals(1, invite["max_uses"].asInt)
        assertTrue(app.texts().toString(), app.shows("Code ${invite["code"].asString} · sales_executive · 1 use(s)"))
    }

    @Test
    fun founderOverviewWithAiBalanceEntriesAndDevices() {
        openAdmin()
        assertTrue(app.texts().toString(), app.shows("Founder Zone"))
        val logins = Phone.call("admin/logins", token = Phone.token(Seed.OWNER, Seed.OWNER_PASSWORD)).second
            .getAsJsonObject("data").getAsJsonArray("logins").size()
        val texts = app.texts()
        assertEquals(texts.toString(), logins.toString(), texts[texts.indexOf("Logins") - 1])

        val note = "Recharge ${System.nanoTime()}"
        app.onNodeWithText("Amount ₹").performScrollTo().performTextInput("250")
        app.onNodeWithText("Note").performTextInput(note)
        click("Add recharge")
        assertTrue(app.texts().toString(), app.shows(note))
        app.onAllNodesWithText("Remove").onLast().performScrollTo().performClick()
        app.settle()
        assertFalse(app.texts().toString(), app.shows(note))

        click("Bharat Field")
        assertTrue(app.shows("Devices for Bharat Field"))
        app.onAllNodesWithText("+").onFirst().performClick()
        click("Save")
        assertTrue(app.texts().toString(), app.shows("2 phones · 1 computer"))
    }

    @Test
    fun signInKeepsTheTokensSealedAndCachesTheBrandAndDesignation() {
        val user = Phone.newMember("seal")
        Phone.call("invites/members/${Phone.member(user)["id"].asLong}/designation", """{"designation":"Zone Lead"}""",
            Phone.token(Seed.OWNER, Seed.OWNER_PASSWORD))
        stubCall("me/secret-question", """{"secret_question":"What was the name of your first pet?","secret_answer":"Rex"}""",
            Phone.token(user, "Member#2024"), "PUT")   // else the app asks the new member for it first
        app.signIn(user, "Member#2024")
        app.settle(6_000)
        app.activatePlanForTest()
        val ctx = app.activity
        val stored = runBlocking { ctx.dataStore.data.first() }
        // Kept sealed on the phone, opened on reading: the opened token is the one the app's calls carry.
        assertTrue(stored.toString(), stored[stringPreferencesKey("access_token")]!!.startsWith("tc1:"))
        assertTrue(stored[stringPreferencesKey("refresh_token")]!!.startsWith("tc1:"))
        val token = runBlocking { NexoraAppGraph.tokenManager(ctx).accessToken.first() }!!
        assertEquals(200, Phone.call("me/profile", token = token).first)
        assertEquals("Demo Textiles", ctx.getSharedPreferences("nexora_company_brand", 0).getString("brand", null))
        app.onNodeWithContentDescription("Menu").performClick()
        app.settle(1_000)
        assertTrue(app.texts().toString(), app.shows("Zone Lead"))
    }

    @Test
    fun memberDesignationRoleAccessAndPassword() {
        val user = Phone.newMember("team")
        openAdmin("Team & access")
        app.onAllNodesWithText("Manage").onLast().performScrollTo().performClick()
        app.settle()
        app.onNodeWithText("Designation (max 60)").performScrollTo().performTextInput("Area Manager")
        click("Save")
        click("Business UI")
        val m = Phone.member(user)
        assertEquals("Area Manager", m["designation"].asString)
        assertEquals("hop_admin", m["role"].asString)

        click("Switch off")
        assertEquals(403, Phone.signIn(user, "Member#2024").first)
        click("Switch on")
        assertEquals(200, Phone.signIn(user, "Member#2024").first)

        click("Set a new password")
        app.onNodeWithText("New password").performTextInput("Changed#2025")
        app.onNodeWithText("Confirm").performTextInput("Changed#2025")
        click("Set password")
        assertTrue(app.texts().toString(), app.shows("Password set."))
        assertEquals(401, Phone.signIn(user, "Member#2024").first)
        assertEquals(200, Phone.signIn(user, "Changed#2025").first)
    }

    @Test
    fun aMemberIsDeletedAndCantSignInWhileCancellingKeepsThem() {
        val user = Phone.newMember("gone")
        openAdmin("Plan & team")
        tapBeside("Delete account", "$user · every feature")
        assertTrue(app.texts().toString(), app.shows("Delete Member $user’s account?"))
        click("Cancel")
        assertEquals(200, Phone.signIn(user, "Member#2024").first)
        tapBeside("Delete account", "$user · every feature")
        app.dialogTap("Delete account")
        app.settle()
        assertEquals(401, Phone.signIn(user, "Member#2024").first)
        assertFalse(app.texts().toString(), app.shows(user))
    }

    @Test
    fun signOutAMemberThenApproveOrDenyTheirSignIn() {
        val user = Phone.newMember("away")
        Phone.signIn(user, "Member#2024")
        openAdmin("Team & access")
        app.onAllNodesWithText("Manage").onLast().performScrollTo().performClick()
        app.settle()
        click("Sign out their phone")
        assertEquals("LOGIN_PENDING", Phone.signIn(user, "Member#2024").second.getAsJsonObject("error")["code"].asString)

        click("Refresh")
        assertTrue(app.texts().toString(), app.shows("Waiting for your approval"))
        click("Approve")
        assertEquals(200, Phone.signIn(user, "Member#2024").first)

        click("Sign out their phone")
        Phone.signIn(user, "Member#2024")
        click("Refresh")
        click("Deny")
        assertEquals("LOGIN_DENIED", Phone.signIn(user, "Member#2024").second.getAsJsonObject("error")["code"].asString)
    }

    /**
     * A plan still running, set in test code alone: a proxy before the stand-in that answers the plan status as
     * active while [paid] and passes every other call on unchanged.
     */
    private class PaidPlanProxy : Dispatcher() {
        @Volatile var paid = true
        val server = MockWebServer().also { it.dispatcher = this; it.start() }
        private val http = OkHttpClient()

        override fun dispatch(request: RecordedRequest): MockResponse {
            val rq = Request.Builder().url(StubBackend.baseUrl + request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: ""))
            request.headers["Authorization"]?.let { rq.header("Authorization", it) }
            rq.method(request.method, request.body?.toRequestBody("application/json".toMediaType()))
            http.newCall(rq.build()).execute().use { r ->
                var text = r.body.string()
                if (paid && request.url.encodedPath.endsWith("/subscription/status"))
                    text = text.replace("\"status\": \"expired\"", "\"status\": \"active\"").replace("\"plan_active\": false", "\"plan_active\": true")
                return MockResponse(r.code, headersOf("Content-Type", "application/json"), text)
            }
        }
    }

    @Test
    fun plansShowBuyingOpensAnUnpaidOrderAndTheGateStays() {
        openAdmin("Plans & billing")
        assertTrue(app.texts().toString(), app.shows("Checkout is in test mode") && app.shows("Solo · 1 month"))

        val proxy = PaidPlanProxy()
        System.setProperty("nexora.baseUrl", proxy.server.url("/").toString())
        app.onNodeWithContentDescription("Menu").performClick()
        app.settle(1_000)
        app.onNodeWithText("Plan & activation code").performClick() 
        app.pump()
        app.dialogTap("Solo · 1 month")
        val token = NexoraAppGraph.tokenManager(app.activity).peekAccessToken()!!
        val stored = Phone.call("billing/subscriptions", token = token).second
            .getAsJsonObject("data").getAsJsonArray("subscriptions").last().asJsonObject
        assertEquals(proxy.server.url(stored["pay_path"].asString).toString(), shadowOf(app.activity).nextStartedActivity.dataString)
        assertEquals("created", stored["status"].asString)
        assertTrue(dialogTexts().toString(), dialogTexts().any { "Finish the subscription" in it })
        app.pump()
        assertTrue(dialogTexts().toString(), dialogTexts().any { "Solo · 1 month · ₹499 / per month · created" in it })
        app.dialogTap("Cancel subscription")
        app.pump()
        assertTrue(dialogTexts().toString(), dialogTexts().any { "Solo · 1 month · ₹499 / per month · ends with this period" in it })
        assertTrue(Phone.call("billing/subscriptions", token = token).second.getAsJsonObject("data").getAsJsonArray("subscriptions")
            .last().asJsonObject["cancel_at_end"].asBoolean)

        proxy.paid = false  // the stand-in's own answer: the order was never paid
        app.dialogTap("Check the plan again")
        app.pump()
        proxy.server.close()
        System.setProperty("nexora.baseUrl", StubBackend.baseUrl)
        app.settle()
        assertTrue(app.texts().toString(), app.shows("Your NEXORA plan has ended"))
        app.onNodeWithText("Activation code").performTextInput("NX-NOTREAL")
        click("Redeem code")
        assertTrue(app.texts().toString(), app.shows("This activation code is not valid.") && app.shows("Your NEXORA plan has ended"))
    }
}
