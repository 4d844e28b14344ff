package com.talterel.nexora20.jobs

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import java.time.LocalDate
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The BD user's planning and master jobs (issue 10): PJP, Target vs Achievement, Customers, Article Master. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BdPlanJobsTest {
    @get:Rule
    val app = appRule()
    private val tag = System.nanoTime().toString().takeLast(6)

    @Before
    fun signInAsBd() {
        app.settle(20_000)
        type("Username", Seed.BD)
        type("Password", Seed.BD_PASSWORD)
        tap("Sign In")
        app.settle(8_000)
        app.activatePlanForTest()
        app.settle(2_000)
    }

    private fun tap(text: String) {
        app.onAllNodes(hasText(text) and hasClickAction()).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        app.settle()
    }

    private fun type(label: String, value: String) {
        app.onAllNodes(hasText(label) and hasSetTextAction()).onFirst().run { performTextClearance(); performTextInput(value) }
        app.settle(1_000)
    }

    private fun drawer(item: String) {
        app.onNode(hasContentDescription("Menu")).performClick()
        app.settle()
        tap(item)
        app.settle(2_000)
    }

    /** Taps the first [button] on or below the line of [row]. */
    private fun tapBeside(button: String, row: String) {
        val line = app.onAllNodes(hasText(row, substring = true), useUnmergedTree = true).onFirst()
        runCatching { line.performScrollTo() }
        val y = line.fetchSemanticsNode().boundsInRoot.center.y
        app.onAllNodes(hasText(button) and hasClickAction()).fetchSemanticsNodes()
            .first { it.boundsInRoot.bottom > y }
            .let { node -> app.onNode(androidx.compose.ui.test.SemanticsMatcher("#${node.id}") { it.id == node.id }) }
            .apply { runCatching { performScrollTo() } }.performClick()
        app.settle()
    }

    private fun check(text: String) = assertTrue("'$text' not in " + app.texts(), app.shows(text))

    /** Feeds [file] to the file picker the last tap opened. */
    private fun pick(file: java.io.File) {
        val shadow = shadowOf(app.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(android.net.Uri.fromFile(file)))
        app.settle(2_000)
    }

    /** What the BD user has put on the server before: a call the app's own client would make. */
    private fun server(method: String, path: String, body: String): String {
        val token = NexoraAppGraph.tokenManager(app.activity).peekAccessToken()
        val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    @Test
    fun pjpDayIsPlannedShownInTheMonthAndWeekThenCleared() {
        val today = LocalDate.now().toString()
        drawer("Permanent Journey Plan (PJP)")
        type("Plan date", today)
        type("Place to visit", "Surat $tag")
        type("Business activity", "Dealer meet")
        tap("Save day")
        check("$today · Surat $tag · Dealer meet")
        assertTrue(app.texts().toString(), app.texts().any { it.endsWith("$today: Surat $tag") })
        tapBeside("Clear", "$today · Surat $tag")
        assertFalse(app.texts().toString(), app.shows("Surat $tag"))
    }

    @Test
    fun pjpImportSavesTheFreeDaysAndAsksAboutAClash() {
        server("PUT", "pjp/days/2031-03-10", """{"place_to_visit": "Old $tag"}""")
        val file = java.io.File(app.activity.cacheDir, "pjp_$tag.csv")
        file.writeText("plan_date,place_to_visit\n2031-03-10,New $tag\n2031-03-11,Free $tag\n")
        drawer("Permanent Journey Plan (PJP)")
        tap("Import Excel")
        pick(file)
        check("Conflict 1 of 1: 2031-03-10")
        check("Saved: Old $tag · Excel: New $tag")
        tap("Use Excel")
        app.settle(2_000)
        check("2031-03-10 · New $tag")
        check("2031-03-11 · Free $tag")
        assertFalse(app.shows("Old $tag"))
    }

    @Test
    fun targetYearIsCreatedAndItsTargetShowsInTheOverview() {
        drawer("Target vs Achievement")
        type("Financial year", "FY-$tag")
        tap("Create FY")
        app.settle(2_000)
        check("FY FY-$tag · Target 0.0 lakhs · Achieved 0.0 (0.0%)")
        type("FY target (₹)", "2500000")
        tapBeside("Set target", "FY FY-$tag")
        app.settle(2_000)
        check("FY FY-$tag · Target 25.0 lakhs · Achieved 0.0 (0.0%)")
    }

    @Test
    fun distributorIsAddedWithItsGstinLookedUpEditedAndDeleted() {
        drawer("Customers")
        type("Firm name", "Patel Textiles $tag")
        type("Phone", "98250$tag")
        tap("Add")
        app.settle(2_000)
        check("Patel Textiles $tag · 98250$tag")
        tapBeside("360", "Patel Textiles $tag")
        app.settle(2_000)
        check("360: Patel Textiles $tag")
        check("Phone 98250$tag · 0 filled order(s) · 0 visit(s)")
        tap("Close 360")
        tapBeside("Edit", "Patel Textiles $tag")
        type("Phone", "99099$tag")
        tap("Update")
        app.settle(2_000)
        check("Patel Textiles $tag · 99099$tag")
        tapBeside("Delete", "Patel Textiles $tag")
        app.settle(2_000)
        assertFalse(app.texts().toString(), app.shows("Patel Textiles $tag"))
    }

    @Test
    fun gstinAndIfscAreLookedUpAndAPartyAddedElsewhereArrivesBySync() {
        val gstin = "24AAACP${tag.takeLast(4)}A1Z5"
        server("POST", "masters/distributors", """{"firm_name": "Desai Mills $tag", "gst_no": "$gstin"}""")
        drawer("Customers")
        tap("Sync")
        app.settle(3_000)
        check("Desai Mills $tag · — · $gstin")
        type("GSTIN", gstin)
        tap("Look up")
        app.settle(2_000)
        check("Desai Mills $tag · Active")
        type("GSTIN", "24AAACP")
        tap("Look up")
        app.settle(2_000)
        check("GST lookup failed")
        type("IFSC", "HDFC0001234")
        app.settle(3_000)
        check("HDFC Bank — Branch 001234")
    }

    @Test
    fun retailersAreAddedBulkUploadedAndExported() {
        val file = java.io.File(app.activity.cacheDir, "retailers_$tag.csv")
        file.writeText("firm_name,phone\nBulk One $tag,111\nBulk Two $tag,222\n")
        drawer("Customers")
        tap("Retailers")
        type("Shop name", "Verma Stores $tag")
        type("Phone", "97000$tag")
        tap("Add")
        app.settle(2_000)
        check("Verma Stores $tag · 97000$tag")
        tap("Bulk upload")
        pick(file)
        tap("Sync")
        app.settle(3_000)
        check("Bulk One $tag · 111")
        check("Bulk Two $tag · 222")
        tap("Export")
        app.settle(2_000)
        assertTrue(app.texts().toString(), app.texts().any { it.startsWith("Exported retailers.xlsx · ") })
    }

    @Test
    fun prospectGetsANoteAndIsConfirmedAsADistributor() {
        drawer("Customers")
        tap("Prospects")
        type("Firm name", "Joshi Linen $tag")
        type("City / area", "Rajkot")
        tap("Add")
        app.settle(2_000)
        check("Joshi Linen $tag · Rajkot · 0 note(s) · New")
        type("Note", "Wants samples $tag")
        tapBeside("Add note", "Joshi Linen $tag")
        app.settle(2_000)
        check("Joshi Linen $tag · Rajkot · 1 note(s) · New")
        tapBeside("Confirm", "Joshi Linen $tag")
        app.settle(2_000)
        tap("Distributors")
        app.settle(2_000)
        check("Joshi Linen $tag · —")
    }

    @Test
    fun distributorTargetsMonthlyEntriesAndOthersLinesMakeTheYearsAchievement() {
        val fy = "2040-$tag"
        drawer("Target vs Achievement")
        type("Financial year", fy)
        tap("Create FY")
        app.settle(2_000)
        tapBeside("Open", "FY $fy")
        type("Distributor", "Shah $tag")
        type("Amount (₹)", "500000")
        tap("Save distributor target")
        app.settle(2_000)
        check("Shah $tag: 5.0 lakhs")
        type("Month", "2040-05")
        type("Amount (₹)", "200000")
        tap("Save monthly")
        app.settle(2_000)
        check("2040-05 · Shah $tag: ₹200000.0")
        type("Distributor", "Counter sales")
        type("Amount (₹)", "50000")
        tap("Add Others line")
        app.settle(3_000)
        check("Counter sales: 0.5 lakhs")
        check("Shah $tag: 2.0 of 5.0 lakhs (40.0%)")
        check("FY $fy · Target 5.0 lakhs · Achieved 2.5 (50.0%)")
        // a manual FY target under the distributors' total needs a confirmation
        type("FY target (₹)", "400000")
        tapBeside("Set target", "FY $fy")
        app.settle(2_000)
        check("FY $fy · Target 5.0 lakhs · Achieved 2.5 (50.0%)")
        tap("Keep both")
        app.settle(2_000)
        check("FY $fy · Target 4.0 lakhs · Achieved 2.5 (62.5%)")
    }

    @Test
    fun manualCategoriesAreAddedAndRemovedAndAChannelSwitched() {
        val fy = "2041-$tag"
        drawer("Target vs Achievement")
        type("Financial year", fy)
        tap("Create FY")
        app.settle(2_000)
        tapBeside("Open", "FY $fy")
        tapBeside("SO off", "FY $fy")
        app.settle(2_000)
        check("SO on")
        type("Category", "Towels $tag")
        tap("Add category")
        app.settle(2_000)
        check("Towels $tag")
        tap("Remove") // the new year has no distributor targets: the only Remove is the category's
        app.settle(2_000)
        assertFalse(app.texts().toString(), app.shows("Towels $tag"))
    }

    @Test
    fun articleIsAddedManuallyListedAndOpened() {
        drawer("Article Master")
        type("Category", "Bed")
        type("Brand", "Aurora $tag")
        type("Size", "90x100")
        type("MRP", "1499")
        type("PTR", "999")
        tap("Save article")
        app.settle(2_000)
        check("Aurora $tag · 90x100 · MRP 1499.0")
        tapBeside("Open", "Aurora $tag · 90x100")
        app.settle(2_000)
        check("Aurora $tag · 90x100 · Bed")
        check("MRP 1499.0 · PTR 999.0 · Season —")
    }

    @Test
    fun articleRepricedForANewSeasonKeepsItsPriceHistoryAndSeasons() {
        drawer("Article Master")
        for ((mrp, season) in listOf("1499" to "SS-26", "1599" to "AW-26")) {
            type("Category", "Bath")
            type("Brand", "Nimbus $tag")
            type("Size", "70x140")
            type("MRP", mrp)
            type("Season", season)
            tap("Save article")
            app.settle(2_000)
        }
        check("Nimbus $tag · 70x140 · MRP 1599.0")
        tapBeside("Open", "Nimbus $tag · 70x140")
        app.settle(2_000)
        assertTrue(app.texts().toString(), app.texts().any { it.endsWith(" mrp: 1499.0 → 1599.0") })
        check("SS-26: MRP 1499.0 · PTR —")
        check("AW-26: MRP 1599.0 · PTR —")
    }
}
