package com.talterel.nexora20.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.drawer
import com.talterel.nexora20.signInAsBd
import com.talterel.nexora20.tap
import com.talterel.nexora20.tapBeside
import com.talterel.nexora20.type
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.dialogType
import com.talterel.nexora20.pump
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
import android.content.ContentUris
import android.provider.MediaStore
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The BD user's Distributor Zone and call list jobs, from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BdZoneJobsTest {
    private val app = appRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(object : org.junit.rules.TestWatcher() {
        override fun succeeded(d: org.junit.runner.Description) = println("RESULT PASS ${d.methodName}")
        override fun failed(e: Throwable, d: org.junit.runner.Description) = println("RESULT FAIL ${d.methodName}: ${e.toString().take(1500)}")
    })
    private val tag = System.nanoTime().toString().takeLast(6)

    @Before
    fun signInAsBd() = app.signInAsBd()

    /** Taps the first node matching [what] on or below the line of [row]. */
    private fun tapBeside(what: SemanticsMatcher, row: String) {
        val y = app.onAllNodes(hasText(row, substring = true), useUnmergedTree = true).onFirst().fetchSemanticsNode().boundsInRoot.center.y
        app.onAllNodes(what).fetchSemanticsNodes()
            .first { it.boundsInRoot.bottom > y }
            .let { node -> app.onNode(SemanticsMatcher("#${node.id}") { it.id == node.id }).performClick() }
        app.settle()
    }

    private fun tapBeside(button: String, row: String) = tapBeside(hasText(button) and hasClickAction(), row)

    /** Opens a dialog from the screen and lets it come up (its text fields keep Compose busy). */
    private fun openDialog(text: String) {
        app.mainClock.autoAdvance = false
        app.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
        app.pump()
    }

    private fun closeDialogWith(text: String) {
        app.dialogTap(text, 3_000)
        app.mainClock.autoAdvance = true
        app.settle(2_000)
    }

    private fun server(method: String, path: String, body: String, type: String = "application/json"): JSONObject {
        val token = NexoraAppGraph.tokenManager(app.activity).peekAccessToken()
        val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = method != "GET"
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Content-Type", type)
        if (method != "GET") c.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    private fun upload(path: String, file: String, bytes: String, vararg fields: Pair<String, String>): JSONObject {
        val b = "----nexora$tag"
        val body = fields.joinToString("") { "--$b\r\nContent-Disposition: form-data; name=\"${it.first}\"\r\n\r\n${it.second}\r\n" } +
            "--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$file\"\r\nContent-Type: text/csv\r\n\r\n$bytes\r\n--$b--\r\n"
        return server("POST", path, body, "multipart/form-data; boundary=$b")
    }

    private fun distributor(name: String): Long =
        server("POST", "masters/distributors", """{"firm_name": "$name"}""").getJSONObject("data").getLong("id")

    @Test
    fun paymentStatusTakesDepositsCdAndTdsAgainstTheSoTotal() {
        val name = "Kapoor Traders $tag"
        val id = distributor(name)
        upload("filled-orders/upload", "so_$tag.csv", "article,qty,rate\nBS-1,60,500\nBS-2,80,250\n",
            "distributor_id" to "$id", "season" to "SS26", "category" to "Bedsheets")
        app.drawer("Distributor Zone")
        app.tap("Distributors Payment Status")
        app.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(name, substring = true))
        app.tap(name, substring = true)
        app.check("Season SS26")
        app.check("SO total ₹50,000 · net ₹50,000")
        openDialog("CD %")
        app.dialogType("CD %", "2")
        closeDialogWith("Save")
        app.check("CD 2.0% = ₹1,000 · bill after CD ₹49,000")
        tapBeside(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState), "TDS not applicable")
        app.check("TDS 0.1% = ₹49")
        openDialog("+ Add deposit")
        app.dialogType("Amount (₹)", "20000")
        app.dialogType("Note (optional)", "NEFT $tag")
        closeDialogWith("Save")
        app.check("Paid ₹20,000 · balance ₹28,951")
        app.check("NEFT $tag")
        app.mainClock.autoAdvance = false
        tapBeside("Edit", "NEFT $tag")
        app.pump()
        app.dialogType("Amount (₹)", "25000")
        closeDialogWith("Save")
        app.check("Paid ₹25,000 · balance ₹23,951")
        tapBeside("Delete", "NEFT $tag")
        app.dialogTap("Delete")
        app.settle()
        app.check("Paid ₹0 · balance ₹48,951")
    }

    @Test
    fun theHubCardsShowTheYearAndPaymentStatusFollowsAPaymentSavedElsewhere() {
        val name = "Rao Fabrics $tag"
        val id = distributor(name)
        val now = LocalDate.now()
        val fy = if (now.monthValue >= 4) now.year else now.year - 1
        val label = "FY $fy-%02d".format((fy + 1) % 100)
        val year = server("POST", "target-achievement/years", """{"year": "${label.drop(3)}"}""").getJSONObject("data").getLong("year_id")
        server("POST", "target-achievement/years/$year/distributor-target", """{"distributor_name": "$name", "target_rupees": 500000}""")
        server("POST", "target-achievement/monthly", """{"year_month": "${now.toString().take(7)}", "distributor_name": "$name", "amount_rupees": 200000}""")
        server("POST", "distributor-secondary-sales/entries", """{"distributor_id": $id, "year": ${now.year}, "month": ${now.monthValue}, "amount": 40000}""")
        upload("filled-orders/upload", "so_$tag.csv", "article,qty,rate\nRF-1,60,700\n", "distributor_id" to "$id", "season" to "AW26", "category" to "Towels")
        app.drawer("Distributor Zone")
        app.check("$label target ₹5.00 Lakh · achieved ₹2.00 Lakh (40.0%)")
        app.check("Secondary $label: ₹40,000 · latest ")
        app.tap("Distributors Payment Status")
        app.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(name))
        app.check("Total SO")
        app.check("₹42,000")
        // a payment saved from the ledger: the status reloads by itself
        server("POST", "distributor-payments/deposits", """{"distributor_id": $id, "season": "AW26", "category": "Towels", "amount": 12345,
            "payment_date": "$now", "note": "From ledger"}""")
        com.talterel.nexora20.ui.screens.PaymentEvents.changed.tryEmit(Unit)
        app.check("₹12,345")
        app.check("₹29,655")
    }

    @Test
    fun aDraftsPartyIsFoundByItsNameAndTheDraftLinkedToIt() {
        val party = server("POST", "masters/retailers", """{"firm_name": "Lotus Linen House $tag", "city": "Kochi"}""").getJSONObject("data").getLong("id")
        app.tap("Market Visit")
        app.type("Customer name", "lotus linen $tag")
        app.type("Location", "Kochi")
        app.tap("Save as draft")
        app.check("Draft: lotus linen $tag")
        app.tapBeside("Find party", "Draft: lotus linen $tag")
        app.check("Lotus Linen House $tag · retailer · Kochi · name shares: ")
        app.tapBeside("Link", "Lotus Linen House $tag · retailer")
        app.settle()
        assertFalse(app.shows("Draft: lotus linen $tag"))
        val visits = server("GET", "dsr-market/visits", "").getJSONArray("data")
        val visit = (0 until visits.length()).map { visits.getJSONObject(it) }.single { it.optString("customer_name") == "lotus linen $tag" }
        assertEquals(party, visit.getLong("linked_retailer_id"))
    }

    @Test
    fun secondarySaleMonthsAddUpByFiscalYear() {
        val name = "Bansal Agencies $tag"
        val id = distributor(name)
        server("POST", "distributor-secondary-sales/entries", """{"distributor_id": $id, "year": 2024, "month": 5, "amount": 40000}""")
        app.drawer("Distributor Zone")
        app.tap("Secondary Sale")
        app.tap(name)
        app.check("FY 2024-25 · ₹40,000")
        openDialog("+ Add month")
        app.dialogType("Amount (₹)", "25000")
        closeDialogWith("Save")
        app.check("Total ₹65,000")
        val now = LocalDate.now()
        openDialog("₹25,000")
        app.dialogType("Amount (₹)", "30000")
        closeDialogWith("Save")
        app.check("Total ₹70,000")
        val fy = if (now.monthValue >= 4) now.year else now.year - 1
        app.check("FY $fy-%02d · ₹30,000".format((fy + 1) % 100))
    }

    @Test
    fun openGrievanceIsAToDoUntilResolved() {
        val id = distributor("Mehta Mills $tag")
        val g = server("POST", "distributor-grievances", """{"distributor_id": $id, "problem_text": "Wrong shade $tag",
            "problem_date": "${LocalDate.now()}", "complaint_mode": "Call"}""").getJSONObject("data")
        app.tap("To-Do")
        app.check("Grievance: Mehta Mills $tag — Wrong shade $tag · open")
        server("POST", "distributor-grievances/${g.getLong("id")}/resolve", """{"solution_text": "Replaced $tag"}""")
        app.tap("My Day")
        app.tap("To-Do")
        app.check("Grievance: Mehta Mills $tag — Wrong shade $tag · done")
    }

    @Test
    fun aCallListIsUploadedCalledWithFeedbackAndExported() {
        app.drawer("Call List")
        app.tap("Batch uploads")
        app.tap("Upload Excel")
        pick(java.io.File(app.activity.cacheDir, "Leads_$tag.csv").apply {
            writeText("shop_name,phone,town_city,state\nVerma Stores $tag,9811$tag,Surat,Gujarat\nGupta Linen $tag,9822$tag,Pune,Maharashtra\n")
        })
        app.check("Leads_$tag.csv")
        app.check(" of 2 retailers")
        app.check("Verma Stores $tag")
        app.check("Gupta Linen $tag")
        app.mainClock.autoAdvance = false
        tapBeside("Add feedback", "Verma Stores $tag")
        app.pump()
        app.dialogTap("Follow up")
        app.dialogType("Notes", "Call back Monday $tag")
        closeDialogWith("Save")
        app.onNode(hasContentDescription("Export CSV")).performClick()
        app.settle(3_000)
        val ctx = app.activity
        val bytes = ctx.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use { c ->
            c.moveToLast()
            assertEquals("Leads_${tag}_csv_feedback.xlsx", c.getString(1))
            ctx.contentResolver.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))!!.readBytes()
        }
        val parts = java.util.zip.ZipInputStream(bytes.inputStream()).use { z ->
            generateSequence { z.nextEntry }.associate { it.name to z.readBytes().decodeToString() }
        }
        val sheet = parts["xl/worksheets/sheet1.xml"] ?: error("${bytes.size} bytes: ${parts.keys} " + bytes.take(80).toByteArray().decodeToString())
        assertTrue(sheet, Regex("Verma Stores $tag.*>follow_up, called<.*Call back Monday $tag.*Gupta Linen $tag.*pending").containsMatchIn(sheet))
    }

    @Test
    fun aDailyRetailerCallTakesAnswersAndAStatusIntoTheArchive() {
        server("POST", "masters/retailers", """{"firm_name": "Kiran Stores $tag", "phone": "97$tag"}""")
        server("POST", "call-lists/daily-retailers/questions", """{"question": "Best selling brand $tag"}""")
        app.drawer("Call List")
        app.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Kiran Stores $tag"))
        app.mainClock.autoAdvance = false
        tapBeside("Add notes (Q & A)", "Kiran Stores $tag")
        app.pump()
        app.dialogTap("Best selling brand $tag")
        app.dialogType("Answer", "Spaces $tag")
        closeDialogWith("Save")
        app.check("Best selling brand $tag: Spaces $tag")
        tapBeside("Called", "Kiran Stores $tag")
        assertFalse(app.texts().toString(), app.shows("Kiran Stores $tag"))
        app.tap("Archive")
        app.tap("${LocalDate.now().toString().takeLast(2)} · ", substring = true)
        app.check("Kiran Stores $tag")
        app.check("Best selling brand $tag: Spaces $tag")
    }

    /** Hands [file] back to the picker the app launched last, as the system's document picker does. */
    private fun pick(file: java.io.File) {
        org.robolectric.Robolectric.setupContentProvider(ZoneFiles::class.java, "bdzone.picker")
        val uri = android.net.Uri.parse("content://bdzone.picker" + file.path)
        shadowOf(app.activity.contentResolver).registerInputStream(uri, file.inputStream())
        val shadow = shadowOf(app.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
        app.settle(2_000)
    }
}

/** The document picker's side of a picked file (content://bdzone.picker/<path>): its name; pick() hands over its bytes. */
class ZoneFiles : android.content.ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: android.net.Uri) = "text/csv"
    override fun query(uri: android.net.Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        android.database.MatrixCursor(arrayOf(android.provider.OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(java.io.File(uri.path!!).name)) }
    override fun insert(uri: android.net.Uri, v: android.content.ContentValues?) = null
    override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: android.net.Uri, s: String?, a: Array<out String>?) = 0
}
