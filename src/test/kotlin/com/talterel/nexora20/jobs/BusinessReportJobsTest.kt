package com.talterel.nexora20.jobs

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.openPage
import com.talterel.nexora20.check
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.typeLast
import com.talterel.nexora20.tapFirst
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Business reports, GST, Tally, forecast, targets, commission and staff-role jobs, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessReportJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private fun type(field: String, value: String) = app.typeLast(field, value)

    private fun tap(text: String, part: Boolean = false) = app.tapFirst(text, part)

    /** A call on the stand-in from outside the app (another user's phone); gives the answer's body. */
    private fun server(path: String, body: String, token: String? = null): String {
        val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Authorization", "Bearer " + (token ?: NexoraAppGraph.tokenManager(app.activity).peekAccessToken()))
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    private fun get(path: String): String {
        val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer " + NexoraAppGraph.tokenManager(app.activity).peekAccessToken())
        return c.inputStream.bufferedReader().readText()
    }

    private fun field(answer: String, key: String) = Regex("\"$key\": ?\"?([^\",}]+)").find(answer)!!.groupValues[1]

    /** A new owner with a workspace of its own (for figures no other test may touch); gives its token. */
    private fun newOwner(name: String): String = field(server("signup", """{"username":"$name","password":"Owner#$tag","full_name":"Oscar $tag",
        "workspace_name":"Firm $tag","secret_question":"What was the name of your first pet?","secret_answer":"Rex"}"""), "access_token")

    private val today = LocalDate.now().toString()

    @Test
    fun theGstReportSumsTheSaleLinesByHsnAndRate() {
        app.startBusiness()
        server("hop/party-transactions", """{"txn_type":1,"bill_to_name":"Gita $tag","txn_date":"$today",
            "lines":[{"item_name":"Sheet","qty":2,"rate":500,"tax_pct":5,"hsn":"63$tag"},{"item_name":"Towel","qty":1,"rate":200,"tax_pct":5,"hsn":"63$tag"}]}""")
        app.openPage("GST reports")
        tap("Run")
        app.check("HSN 63$tag · 5% · taxable ₹1,200 · tax ₹60")
        app.check("· Gita $tag · ₹1,260")
    }

    @Test
    fun theTallyExportOfThePeriodIsSavedToDownloads() {
        app.startBusiness()
        val number = field(server("hop/party-transactions", """{"txn_type":1,"bill_to_name":"Tara $tag","txn_date":"$today","amount":730}"""), "txn_number")
        app.openPage("Export to Tally")
        tap("Export XML")
        app.check("Saved nexora_tally_export.xml to Downloads")
        val ctx = app.activity
        val xml = ctx.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!.use { c ->
            c.moveToLast()
            ctx.contentResolver.openInputStream(android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))!!
                .bufferedReader().readText()
        }
        assertTrue(xml, "<NUMBER>$number</NUMBER><DATE>$today</DATE><PARTY>Tara $tag</PARTY><AMOUNT>730.00</AMOUNT>" in xml)
    }

    @Test
    fun theCashForecastAddsTheBillsDueInAndTakesThoseDueOut() {
        val t = newOwner("fc$tag")
        server("hop/bank-accounts", """{"name":"Cash","opening_balance":5000}""", t)
        server("hop/party-transactions", """{"txn_type":1,"bill_to_name":"Uma $tag","txn_date":"$today","due_date":"$today","amount":2000}""", t)
        server("hop/party-transactions", """{"txn_type":2,"bill_to_name":"Mill $tag","txn_date":"$today","due_date":"$today","amount":500}""", t)
        app.startBusiness("fc$tag", "Owner#$tag")
        app.openPage("Forecast")
        app.check("Today ₹5,000")
        tap("committed")
        app.check("Projected end balance (committed)")
        app.check("₹6,500")
    }

    @Test
    fun aYearlyTargetIsSplitIntoMonthsAndSetAgainstTheSales() {
        val t = newOwner("tg$tag")
        server("hop/party-transactions", """{"txn_type":1,"bill_to_name":"Ila $tag","txn_date":"$today","amount":2500}""", t)
        app.startBusiness("tg$tag", "Owner#$tag")
        app.openPage("Targets (yearly + monthly)")
        type("Amount", "120000")
        tap("Save yearly target")
        app.check("Yearly ₹120000 split evenly (₹10000 x 12).")
        app.check("Year: 2.1% of the yearly target done")
        app.check("10,000*  25%")
    }

    @Test
    fun anAgentsCommissionIsWorkedOutOnAnInvoiceAndPaid() {
        app.startBusiness()
        val number = field(server("hop/party-transactions", """{"txn_type":1,"bill_to_name":"Kiran $tag","txn_date":"$today","amount":1000}"""), "txn_number")
        app.openPage("Commission")
        tap("$number · Kiran $tag", part = true)
        type("Agent", "Raju $tag")
        type("Commission %", "5")
        type("TDS %", "10")
        app.onAllNodesWithText("Notes").onFirst().performTextReplacement("Slab $tag")   // the drawer holds "Notes" too
        tap("Save worksheet")
        app.check("Raju $tag · $number · commission ₹50 · TDS ₹5 · net ₹45 · unpaid")
        tap("$number · Kiran $tag", part = true)   // the saved worksheet comes back; a new rate keeps the rest
        app.onNodeWithText("Slab $tag").assertExists()
        type("Commission %", "6")
        tap("Save worksheet")
        app.check("Raju $tag · $number · commission ₹60 · TDS ₹6 · net ₹54 · unpaid")
        tap("Mark paid")
        type("Paid on", "2026-12-01")
        tap("Save paid")
        app.check("Raju $tag · $number · commission ₹60 · TDS ₹6 · net ₹54 · paid on 2026-12-01")
        tap("Raju $tag · $number", part = true)
        tap("Delete entry")
        assertTrue(app.texts().toString(), !app.shows("Raju $tag"))
    }

    @Test
    fun theOwnerChecksAndSavesAStaffRole() {
        newOwner("sr$tag")
        app.startBusiness("sr$tag", "Owner#$tag")
        app.openPage("Staff & roles")
        type("Role name", "Counter $tag")
        tap("Sales: none"); tap("Sales: view"); tap("Reports: none")
        tap("Check role")
        app.check("Can change: sales · can only see: reports")
        tap("Save role")
        app.check("Counter $tag · sales edit, reports view")
    }

    @Test
    fun aChatExportIsReadIntoExpensesAndSavedToTheBooks() {
        app.startBusiness()
        val chat = File(File(app.activity.cacheDir, "ai-scan").apply { mkdirs() }, "WhatsApp Chat with Mill $tag.txt")
        chat.writeText("15/12/26, 10:15 - Ravi: Paid ₹450 for tea $tag\n15/12/26, 10:16 - Ravi: ok\n16/12/26, 18:02 - Sita: Rs 1,200 diesel $tag\n")
        app.openPage("WhatsApp expenses")
        tap("Choose files")
        val shadow = shadowOf(app.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app.activity, "${app.activity.packageName}.fileprovider", chat)))
        app.settle(2_000)
        tap("Continue")
        app.check("Mill $tag · no party yet")
        app.check("2026-12-15 · Paid ₹450 for tea $tag")
        app.check("2026-12-16 · Rs 1,200 diesel $tag")
        runCatching { app.onAllNodesWithText("Save 2 to the books").onLast().performClick() }.onFailure { throw AssertionError(app.texts().toString(), it) }
        app.settle(2_000)
        app.check("2 saved")
        val books = get("hop/party-transactions?txn_type=7&source=whatsapp:Mill%20$tag")
        assertTrue(books, "\"total_amount\": 450.0" in books && "\"total_amount\": 1200.0" in books)
    }
}
