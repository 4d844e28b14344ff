package com.talterel.nexora20.jobs

import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.appRule
import com.talterel.nexora20.openPage
import com.talterel.nexora20.check
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tapFirst
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
import java.time.LocalDate
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 23, the Business reminders' cards and the reports' AI insights, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessMiscJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private fun tap(text: String) = app.tapFirst(text)

    /** What another user of the firm has put on the server before: a call the app's own client would make. */
    private fun server(path: String, body: String) =
        stubCall(path, body, NexoraAppGraph.tokenManager(app.activity).peekAccessToken())

    @Test
    fun aBillDueTodayIsRemindedOnWhatsAppByEmailAndSms() {
        app.startBusiness()
        val today = LocalDate.now().toString()
        val kiran = Regex("\"id\": ?(\\d+)").find(server("hop/customers", """{"company": "Kiran $tag", "mobile": "98$tag", "email": "kiran$tag@example.in"}"""))!!.groupValues[1]
        server("hop/party-transactions", """{"txn_type": 1, "party_id": $kiran, "party_type": "customer", "txn_date": "$today", "due_date": "$today", "amount": 700}""")
        app.openPage("Reminders (payment & service)")
        app.check("Kiran $tag")
        tap("WhatsApp")
        assertTrue(shadowOf(app.activity).nextStartedActivity.data.toString().startsWith("https://wa.me/98$tag?text="))
        app.check("Noted — reminder sent on WhatsApp")
        app.check("Last reminded")
        tap("Email")
        app.check("Emailed Kiran $tag")
        tap("Send SMS")
        app.check("Noted — reminder sent by SMS")
        tap("Refresh")
        assertFalse(app.texts().toString(), app.shows("Noted — reminder sent by SMS"))
        tap("How reminders work")
        app.check("5. A payment saved against the bill takes it off this list.")
    }

    @Test
    fun theSaleReportsAiInsightsReadItsFigures() {
        app.startBusiness()
        server("hop/party-transactions", """{"txn_type": 1, "bill_to_name": "Uma $tag", "txn_date": "${LocalDate.now()}", "amount": 640}""")
        app.openPage("Reports (all)")
        tap("Sale Report")
        tap("Run")
        app.check("Uma $tag")
        assertFalse(app.texts().toString(), app.shows("Rows: 1"))   // the report itself shows "Rows (1)"
        tap("✨ AI insights")
        app.check("Rows: 1")
    }
}
