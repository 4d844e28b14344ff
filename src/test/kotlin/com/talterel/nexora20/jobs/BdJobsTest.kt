package com.talterel.nexora20.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.performScrollTo
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.signInAsBd
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tap
import com.talterel.nexora20.tapBeside
import com.talterel.nexora20.type
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The BD (sales executive) jobs, each from the app's start as the BD user runs it (issue 10). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BdJobsTest {
    @get:Rule
    val app = appRule()
    private val tag = System.nanoTime().toString().takeLast(6)

    @Before
    fun signInAsBd() = app.signInAsBd()

    /** What another user of the workspace has put on the server before: a call the app's own client would make. */
    private fun server(method: String, path: String, body: String, type: String = "application/json"): String {
        val token = NexoraAppGraph.tokenManager(app.activity).peekAccessToken()
        val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Content-Type", type)
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    private fun distributor(name: String): String =
        Regex("\"id\": ?(\\d+)").find(server("POST", "masters/distributors", """{"firm_name": "$name"}"""))!!.groupValues[1]

    @Test
    fun myDayShowsTheDaysFiguresTheTodoSummaryAndFindsByGlobalSearch() {
        distributor("Sharma Fabrics $tag")
        val count = Regex("\"id\"").findAll(URL("${StubBackend.baseUrl}/api/v1/masters/distributors").openConnection()
            .apply { setRequestProperty("Authorization", "Bearer " + NexoraAppGraph.tokenManager(app.activity).peekAccessToken()) }
            .getInputStream().bufferedReader().readText()).count()
        app.tap("To-Do")
        app.type("New task", "Call Sharma $tag")
        app.tap("Add")
        app.tap("My Day")
        app.check("Distributors $count")
        app.check("Call Sharma $tag")
        app.type("Search", "Sharma Fabrics $tag")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400)) // the search's typing pause
        app.settle(2_000)
        app.check("Distributor: Sharma Fabrics $tag")
    }

    @Test
    fun todoAddDoneReopenHoldDelete() {
        app.tap("To-Do")
        app.type("New task", "Visit Mehta $tag")
        app.tap("Add")
        app.check("Visit Mehta $tag · open")
        app.tapBeside("Done", "Visit Mehta $tag")
        app.check("Visit Mehta $tag · done")
        app.tapBeside("Reopen", "Visit Mehta $tag")
        app.check("Visit Mehta $tag · open")
        app.tapBeside("Hold", "Visit Mehta $tag")
        app.check("Visit Mehta $tag · hold")
        app.tapBeside("Delete", "Visit Mehta $tag")
        assertFalse(app.texts().toString(), app.shows("Visit Mehta $tag"))
    }

    @Test
    fun marketVisitIsRecordedEditedAndDeleted() {
        app.tap("Market Visit")
        app.type("Visit date", "2025-03-14")
        app.tap("Retailer visit")
        app.type("Customer name", "Gupta Stores $tag")
        app.type("Owner name", "Ramesh $tag")
        app.type("Location", "Surat")
        app.onNode(hasText("Issue detail")).performScrollTo()   // the chips' row scrolls sideways: the page is scrolled past it first
        app.tap("Stock shortage")
        app.type("Order potential (Rs)", "250000")
        app.type("Next action", "Send catalogue $tag")
        app.onNode(hasText("Order placed")).performScrollTo()
        app.tapBeside("B", "Opportunity score")
        app.tapBeside("B", "Customer type")
        app.type("Remarks", "Wants new designs $tag")
        app.tap("Save visit")
        app.check("Gupta Stores $tag · Surat · 2.5 lacs")
        app.check("2025-03-14 · Gupta Stores $tag")   // the month's archive
        app.type("Customer name", "gupta stores $tag")   // the party again: what was said at its last visit
        app.check("Last visit ")
        app.check("SM remarks: Wants new designs $tag")
        // Opened again, the visit shows its answers; an edit of two keeps the rest.
        val answers = { score: String ->
            listOf("Ramesh $tag", "Send catalogue $tag").all { app.onAllNodes(hasText(it) and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() } &&
                listOf("Stock shortage", score, "B").all { app.onAllNodes(hasText(it) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        }
        app.tapBeside("Edit", "Gupta Stores $tag")
        assertTrue(app.texts().toString(), answers("B"))
        app.type("Order potential (Rs)", "375000")
        app.onNode(hasText("Order placed")).performScrollTo()
        app.tapBeside("D", "Opportunity score")
        // The edit left for My Day and resumed is still the visit's: its update leaves one visit.
        app.tap("My Day")
        app.tap("Market Visit")
        app.tap("Update visit")
        app.check("Gupta Stores $tag · Surat · 3.75 lacs")
        val token = NexoraAppGraph.tokenManager(app.activity).peekAccessToken()
        assertEquals(1, Regex("\"customer_name\": ?\"Gupta Stores $tag\"").findAll(stubCall("dsr-market/visits", token = token)).count())
        app.tapBeside("Edit", "Gupta Stores $tag")
        assertTrue(app.texts().toString(), answers("D"))
        app.tapBeside("Delete", "Gupta Stores $tag")
        assertFalse(app.texts().toString(), app.shows("Gupta Stores $tag"))
    }

    @Test
    fun paymentCollectionAddsAndDeletesADepositAgainstAnOrder() {
        val dist = "Rao Traders $tag"
        val id = distributor(dist)
        val b = "----nexora$tag"
        server("POST", "filled-orders/upload", "--$b\r\nContent-Disposition: form-data; name=\"distributor_id\"\r\n\r\n$id\r\n" +
            "--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"fo_$tag.csv\"\r\nContent-Type: text/csv\r\n\r\n" +
            "item_key,qty,rate\r\nA1,10,100\r\nB2,5,200\r\n--$b--\r\n", "multipart/form-data; boundary=$b")
        app.tap("Order Desk")
        app.tap("Distributor's Payment Collection")
        app.check("fo_$tag.csv")
        app.tapBeside("Deposits", "fo_$tag.csv")
        app.type("Deposit date", "2025-03-15")
        app.type("Amount", "500")
        app.tap("Add deposit")
        app.check("2025-03-15 · ₹500")
        app.check("Bill ₹2,000 · Paid ₹500 · Due ₹1,500")
        app.tap("Delete")
        app.check("No deposits yet.")
        app.check("Bill ₹2,000 · Paid ₹0 · Due ₹2,000")
    }

    @Test
    fun filledOrderIsUploadedWithItsQuantityColumnConfirmedThenListedOpenedAndDeleted() {
        val dist = "Kapoor Mills $tag"
        distributor(dist)
        val file = java.io.File(app.activity.cacheDir, "Kapoor_Mills_$tag.csv")
        file.writeText("item_key,pieces_ordered,rate\nA1,10,100\nB2,5,200\n")
        app.tap("Order Desk")
        val shadow = shadowOf(app.activity)
        val upload = {
            app.tap("Upload filled order")
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
                android.content.Intent().setData(android.net.Uri.fromFile(file)))
            app.settle()
        }
        upload()
        app.check("Distributor: $dist?")
        app.tap("Yes")
        app.tap("Column: pieces_ordered")
        app.check("Kapoor_Mills_$tag.csv · $dist · 15.0 pcs")
        // the same order again asks first: Add to existing adds its lines to the order, Replace puts them in their place
        upload(); app.tap("Yes"); app.tap("Add to existing")
        app.check("Kapoor_Mills_$tag.csv · $dist · 30.0 pcs")
        upload(); app.tap("Yes"); app.tap("Replace")
        app.check("Kapoor_Mills_$tag.csv · $dist · 15.0 pcs")
        assertEquals(1, app.texts().count { it.startsWith("Kapoor_Mills_$tag.csv") })
        app.tapBeside("Open", "Kapoor_Mills_$tag.csv · $dist · 15.0 pcs")
        app.check("A1: 10.0 pcs")
        app.check("B2: 5.0 pcs")
        app.tap("Close")
        app.tapBeside("Delete", "Kapoor_Mills_$tag.csv · $dist · 15.0 pcs")
        assertFalse(app.texts().toString(), app.shows("Kapoor_Mills_$tag.csv"))
    }
}
