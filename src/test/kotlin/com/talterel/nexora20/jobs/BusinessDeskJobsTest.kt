package com.talterel.nexora20.jobs

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonObject
import com.talterel.nexora20.MainActivity
import com.talterel.nexora20.Seed
import com.talterel.nexora20.activatePlanForTest
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.checkGone
import com.talterel.nexora20.openPage
import com.talterel.nexora20.settle
import com.talterel.nexora20.signIn
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tapFirst
import com.talterel.nexora20.typeLast
import com.talterel.nexora20.reminders.FeedbackNotifyWorker
import com.talterel.nexora20.ui.hop.HopOffline
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Issues 24 and 26: the founder's grievance desk, the invite codes card and the dashboard's offline card, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp-xhdpi")
class BusinessDeskJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private fun data(path: String, token: String): JsonObject = Phone.call(path, token = token).second.getAsJsonObject("data")

    /**
     * A customer's ticket reaches the founder: the care notification's tap opens Admin's grievance desk, the limits
     * take whole numbers only, and the answer goes out with an AI draft, a status, a priority and the fixed version.
     */
    @Test
    fun theFounderSetsTheLimitsAndAnswersATicketWithAnAiDraft() {
        val biz = Phone.token(Seed.BUSINESS, Seed.BUSINESS_PASSWORD)
        val id = Phone.call("hop/feedback", """{"kind":"problem","text":"Bill PDF is blank $tag","screen":"Sale Invoices"}""", biz)
            .second.getAsJsonObject("data")["id"].asLong
        fun ticket() = data("hop/feedback", biz).getAsJsonArray("tickets").map { it.asJsonObject }.first { it["id"].asLong == id }
        app.signIn(Seed.OWNER, Seed.OWNER_PASSWORD)
        app.settle(6_000)
        app.activatePlanForTest()
        app.onNodeWithText("Admin").performClick()
        app.settle()
        app.runOnUiThread { // the care notification's tap (its intent keeps the one the activity started with)
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
                .invoke(app.activity, Intent(app.activity.intent).putExtra(FeedbackNotifyWorker.EXTRA_OPEN_FEEDBACK, "grievances"))
        }
        app.check("biz.demo · Bill PDF is blank $tag · open · problem · Sale Invoices")

        app.tapFirst("Edit limits")
        app.typeLast("Tickets a day", "ten")
        app.typeLast("Messages a day", "20")
        app.typeLast("Seconds between messages", "30")
        app.tapFirst("Save limits")
        app.check("Type whole numbers for the limits")
        app.typeLast("Tickets a day", "5")
        app.tapFirst("Save limits")
        app.check("5 tickets a day · 20 messages a day · 30 s between")
        assertEquals(5, data("hop/feedback/limits", biz)["tickets_per_day"].asInt)

        app.tapFirst("Answer")
        app.tapFirst("Draft with AI")
        app.waitUntil(10_000) { ticket().has("ai_draft") }
        app.tapFirst("answered")
        app.tapFirst("urgent")
        app.typeLast("Fixed in version", "2.0.5")
        app.tapFirst("Send answer")
        app.check("biz.demo · Bill PDF is blank $tag · answered · urgent · problem · Sale Invoices · 2.0.5")
        app.check("owner.demo: Hello Bina Books, thank you for telling us about \"Bill PDF is blank $tag\" on Sale Invoices.")
        assertEquals("2.0.5", ticket()["fixed_in"].asString)
    }

    /**
     * The Salary page lists the owner's invite codes: an open one with its use and a used-up one with who joined; the
     * open code, stopped from its menu, goes to the past codes.
     */
    @Test
    fun inviteCodesShowTheirJoinersAndAStoppedCodeGoesToThePast() {
        val owner = Phone.token(Seed.OWNER, Seed.OWNER_PASSWORD)
        fun invite(role: String, uses: Int) = Phone.call("invites", """{"role":"$role","max_uses":$uses}""", owner)
            .second.getAsJsonObject("data")["code"].asString
        val used = invite("sales_executive", 1)
        Phone.call("signup", """{"username":"joiner.$tag","password":"Member#2024","full_name":"Joiner $tag","invite_code":"$used"}""")
        val open = invite("hop_admin", 2)
        app.startBusiness(Seed.OWNER, Seed.OWNER_PASSWORD)
        app.openPage("Salary")
        app.check(open)
        app.check("Hop Admin · used 0 of 2")
        app.tapFirst("Past codes (1)", substring = true)
        app.check("Sales Executive · used 1 of 1 · joiner.$tag")
        app.check("Used up")

        app.onAllNodesWithContentDescription("More options").onLast().performClick()
        app.settle()
        app.tapFirst("Revoke code")
        app.check("Stop code $open? No one can join with it after this.")
        app.tapFirst("Delete")
        app.check("Past codes (2)")
        app.check("Stopped")
        assertEquals("revoked", data("invites", owner).getAsJsonArray("invites").map { it.asJsonObject }.first { it["code"].asString == open }["status"].asString)
    }

    /**
     * A party kept offline is refused when the phone sends it (a colleague kept one of that name meanwhile); the
     * dashboard's card shows why, and once the colleague's copy is gone "Send again" gets it onto the server.
     */
    @Test
    fun aChangeTheServerRefusedIsSentAgainFromTheDashboard() {
        val biz = Phone.token(Seed.BUSINESS, Seed.BUSINESS_PASSWORD)
        val party = "Offline Mart $tag"
        fun onServer() = Phone.call("hop/customers?q=Offline%20Mart%20$tag", token = biz).second.getAsJsonArray("data").size()
        app.startBusiness()
        app.openPage("Parties")
        online(false)
        app.tapFirst("Add party")
        app.typeLast("Party name", party)
        app.tapFirst("Save")
        assertEquals(0, onServer())
        val theirs = Phone.call("hop/customers", """{"company":"$party"}""", biz).second.getAsJsonObject("data")["id"].asLong
        online(true)
        val work = WorkManager.getInstance(app.activity).getWorkInfosForUniqueWork("hop_offline_sync").get().first { !it.state.isFinished }
        WorkManagerTestInitHelper.getTestDriver(app.activity)!!.setAllConstraintsMet(work.id)
        app.waitUntil(20_000) { HopOffline.items(app.activity).any { it.asJsonObject.has("error") } }

        app.openPage("Dashboard")
        app.tapFirst("⚠ 1 change not accepted")
        app.check("A party named $party already exists")
        stubCall("hop/customers/$theirs", "{}", biz, "DELETE")
        app.tapFirst("Send again")
        app.checkGone("⚠ 1 change not accepted")
        assertEquals(1, onServer())
    }

    private fun online(on: Boolean) {
        val net = app.activity.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }
}
