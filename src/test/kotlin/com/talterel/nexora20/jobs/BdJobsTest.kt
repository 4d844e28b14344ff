package com.talterel.nexora20.jobs

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.Seed
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.activatePlanForTest
import com.talterel.nexora20.appRule
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
import java.net.HttpURLConnection
import java.net.URL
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
    fun signInAsBd() {
        // The login screen keeps the last user ID: typed over, as a user would.
        app.settle(20_000)
        type("Username", Seed.BD)
        type("Password", Seed.BD_PASSWORD)
        tap("Sign In")
        app.settle(8_000) // the plan check after sign-in answers (expired) before the gate is set active
        app.activatePlanForTest()
        app.settle(2_000)
    }

    private fun tap(text: String) {
        app.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
        app.settle()
    }

    private fun type(label: String, value: String) {
        app.onAllNodes(hasText(label) and hasSetTextAction()).onFirst().run { performTextClearance(); performTextInput(value) }
        app.settle(1_000)
    }

    /** Taps the first [button] on or below the line of [row]. */
    private fun tapBeside(button: String, row: String) {
        val y = app.onAllNodes(hasText(row, substring = true), useUnmergedTree = true).onFirst().fetchSemanticsNode().boundsInRoot.center.y
        app.onAllNodes(hasText(button) and hasClickAction()).fetchSemanticsNodes()
            .first { it.boundsInRoot.bottom > y }
            .let { node -> app.onNode(androidx.compose.ui.test.SemanticsMatcher("#${node.id}") { it.id == node.id }).performClick() }
        app.settle()
    }

    private fun check(text: String) = assertTrue("'$text' not in " + app.texts(), app.shows(text))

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
        tap("To-Do")
        type("New task", "Call Sharma $tag")
        tap("Add")
        tap("My Day")
        check("Distributors $count")
        check("Call Sharma $tag")
        type("Search", "Sharma Fabrics $tag")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400)) // the search's typing pause
        app.settle(2_000)
        check("Distributor: Sharma Fabrics $tag")
    }

    @Test
    fun todoAddDoneReopenHoldDelete() {
        tap("To-Do")
        type("New task", "Visit Mehta $tag")
        tap("Add")
        check("Visit Mehta $tag · open")
        tapBeside("Done", "Visit Mehta $tag")
        check("Visit Mehta $tag · done")
        tapBeside("Reopen", "Visit Mehta $tag")
        check("Visit Mehta $tag · open")
        tapBeside("Hold", "Visit Mehta $tag")
        check("Visit Mehta $tag · hold")
        tapBeside("Delete", "Visit Mehta $tag")
        assertFalse(app.texts().toString(), app.shows("Visit Mehta $tag"))
    }

    @Test
    fun marketVisitIsRecordedEditedAndDeleted() {
        tap("Market Visit")
        type("Visit date", "2025-03-14")
        type("Customer name", "Gupta Stores $tag")
        type("Location", "Surat")
        type("Order (lacs)", "2.5")
        tap("Save visit")
        check("Gupta Stores $tag · Surat · 2.5 lacs")
        tapBeside("Edit", "Gupta Stores $tag")
        type("Order (lacs)", "3.75")
        tap("Update visit")
        check("Gupta Stores $tag · Surat · 3.75 lacs")
        tapBeside("Delete", "Gupta Stores $tag")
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
        tap("Order Desk")
        tap("Distributor's Payment Collection")
        check("fo_$tag.csv")
        tapBeside("Deposits", "fo_$tag.csv")
        type("Deposit date", "2025-03-15")
        type("Amount", "500")
        tap("Add deposit")
        check("2025-03-15 · ₹500")
        check("Bill ₹2,000 · Paid ₹500 · Due ₹1,500")
        tap("Delete")
        check("No deposits yet.")
        check("Bill ₹2,000 · Paid ₹0 · Due ₹2,000")
    }

    @Test
    fun filledOrderIsUploadedWithItsQuantityColumnConfirmedThenListedOpenedAndDeleted() {
        val dist = "Kapoor Mills $tag"
        distributor(dist)
        val file = java.io.File(app.activity.cacheDir, "Kapoor_Mills_$tag.csv")
        file.writeText("item_key,pieces_ordered,rate\nA1,10,100\nB2,5,200\n")
        tap("Order Desk")
        tap("Upload filled order")
        val shadow = shadowOf(app.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(android.net.Uri.fromFile(file)))
        app.settle()
        check("Distributor: $dist?")
        tap("Yes")
        tap("Column: pieces_ordered")
        check("Kapoor_Mills_$tag.csv · $dist · 15.0 pcs")
        tapBeside("Open", "Kapoor_Mills_$tag.csv · $dist · 15.0 pcs")
        check("A1: 10.0 pcs")
        check("B2: 5.0 pcs")
        tap("Close")
        tapBeside("Delete", "Kapoor_Mills_$tag.csv · $dist · 15.0 pcs")
        assertFalse(app.texts().toString(), app.shows("Kapoor_Mills_$tag.csv"))
    }
}
