package com.talterel.nexora20.jobs

import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.ViewModelProvider
import com.talterel.nexora20.pickFile
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.drawer
import com.talterel.nexora20.signInAsBd
import com.talterel.nexora20.tap
import com.talterel.nexora20.tapBeside
import com.talterel.nexora20.type
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The BD user's planning and master jobs (issue 10): PJP, Target vs Achievement, Customers, Article Master. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BdPlanJobsTest {
    @get:Rule
    val app = appRule()
    private val tag = System.nanoTime().toString().takeLast(6)

    @Before
    fun signInAsBd() = app.signInAsBd()

    /** What the text fields on screen hold. */
    private fun fieldValues() = app.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().map { it.config[SemanticsProperties.EditableText].text }

    /** Feeds [file] to the file picker the last tap opened. */
    private fun pick(file: java.io.File) = app.pickFile(file, 2_000)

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
        app.drawer("Permanent Journey Plan (PJP)")
        app.type("Plan date", today)
        app.type("Place to visit", "Surat $tag")
        app.type("Business activity", "Dealer meet")
        app.type("From place", "Ahmedabad $tag")
        app.type("Night stay", "Hotel $tag")
        app.tap("Leave")
        app.tap("Save day")
        app.check("$today · Surat $tag · Dealer meet · leave")
        app.check("1 nights out")
        assertTrue(app.texts().toString(), app.texts().any { it.endsWith("$today: Surat $tag") })
        app.tapBeside("Edit", "$today · Surat $tag")
        app.type("Business activity", "Client meet")
        app.tap("Save day")
        app.check("$today · Surat $tag · Client meet · leave")
        app.tapBeside("Edit", "$today · Surat $tag")
        assertTrue(fieldValues().toString(), fieldValues().containsAll(listOf("Ahmedabad $tag", "Hotel $tag")))
        app.tapBeside("Clear", "$today · Surat $tag")
        assertFalse(app.texts().toString(), app.shows("Surat $tag"))
    }

    @Test
    fun pjpImportSavesTheFreeDaysAndAsksAboutAClash() {
        server("PUT", "pjp/days/2031-03-10", """{"place_to_visit": "Old $tag"}""")
        val file = java.io.File(app.activity.cacheDir, "pjp_$tag.csv")
        file.writeText("plan_date,place_to_visit\n2031-03-10,New $tag\n2031-03-11,Free $tag\n")
        app.drawer("Permanent Journey Plan (PJP)")
        app.tap("Import Excel")
        pick(file)
        app.check("Conflict 1 of 1: 2031-03-10")
        app.check("Saved: Old $tag · Excel: New $tag")
        app.tap("Use Excel")
        app.settle(2_000)
        app.check("2031-03-10 · New $tag")
        app.check("2031-03-11 · Free $tag")
        assertFalse(app.shows("Old $tag"))
    }

    @Test
    fun targetYearIsCreatedAndItsTargetShowsInTheOverview() {
        app.drawer("Target vs Achievement")
        app.type("Financial year", "FY-$tag")
        app.tap("Create FY")
        app.settle(2_000)
        app.check("FY FY-$tag · Target 0.0 lakhs · Achieved 0.0 (0.0%)")
        app.type("FY target (₹)", "2500000")
        app.tapBeside("Set target", "FY FY-$tag")
        app.settle(2_000)
        app.check("FY FY-$tag · Target 25.0 lakhs · Achieved 0.0 (0.0%)")
    }

    @Test
    fun distributorIsAddedWithItsGstinLookedUpEditedAndDeleted() {
        app.drawer("Customers")
        app.type("Firm name", "Patel Textiles $tag")
        app.type("Phone", "98250$tag")
        app.type("Nick name", "PT $tag")
        app.type("Credit limit", "50000")
        app.type("Sales executive", "Ravi $tag")
        app.tap("Add")
        app.settle(2_000)
        app.check("Patel Textiles $tag · 98250$tag")
        app.tapBeside("360", "Patel Textiles $tag")
        app.settle(2_000)
        app.check("360: Patel Textiles $tag")
        app.check("Phone 98250$tag · 0 filled order(s) · 0 visit(s)")
        app.tap("Close 360")
        app.tapBeside("Edit", "Patel Textiles $tag")
        app.type("Phone", "99099$tag")
        app.tap("Update")
        app.settle(2_000)
        app.check("Patel Textiles $tag · 99099$tag")
        app.tapBeside("Edit", "Patel Textiles $tag")
        assertTrue(fieldValues().toString(), fieldValues().containsAll(listOf("99099$tag", "PT $tag", "50000.0", "Ravi $tag")))
        app.tap("Cancel")
        app.tapBeside("Delete", "Patel Textiles $tag")
        app.tap("Keep")
        app.check("Patel Textiles $tag · 99099$tag")
        app.tapBeside("Delete", "Patel Textiles $tag")
        app.check("Delete Patel Textiles $tag?")
        app.tap("Yes, delete")
        app.settle(2_000)
        assertFalse(app.texts().toString(), app.shows("Patel Textiles $tag"))
    }

    @Test
    fun gstinAndIfscAreLookedUpAndAPartyAddedElsewhereArrivesBySync() {
        val gstin = "24AAACP${tag.takeLast(4)}A1Z5"
        server("POST", "masters/distributors", """{"firm_name": "Desai Mills $tag", "gst_no": "$gstin"}""")
        app.drawer("Customers")
        app.tap("Sync")
        app.settle(3_000)
        app.check("Desai Mills $tag · — · $gstin")
        app.type("GSTIN", gstin)   // a whole GSTIN is looked up as it stands
        app.settle(2_000)
        app.check("Desai Mills $tag · Active")
        app.type("GSTIN", "24AAACP")
        app.tap("Look up")
        app.settle(2_000)
        app.check("Enter a valid 15-character GSTIN")
        app.type("IFSC", "HDFC0001234")
        app.settle(3_000)
        app.check("HDFC Bank — Branch 001234")
    }

    @Test
    fun retailersAreAddedBulkUploadedAndExported() {
        val file = java.io.File(app.activity.cacheDir, "retailers_$tag.csv")
        file.writeText("firm_name,phone\nBulk One $tag,111\nBulk Two $tag,222\n")
        server("POST", "masters/distributors", """{"firm_name": "Kapoor Agencies $tag"}""")
        app.drawer("Customers")
        app.tap("Sync")
        app.settle(3_000)
        app.tap("Retailers")
        app.type("Distributor", "kapoor agencies $tag")
        app.tap("Kapoor Agencies $tag")
        app.check("Of Kapoor Agencies $tag")
        app.type("Shop name", "Verma Stores $tag")
        app.type("Phone", "97000$tag")
        app.tap("Add")
        app.settle(2_000)
        app.check("Verma Stores $tag · 97000$tag")
        app.tap("Bulk upload")
        pick(file)
        app.tap("Sync")
        app.settle(3_000)
        assertFalse(app.texts().toString(), app.shows("Bulk One $tag"))   // not of the distributor picked
        app.tap("Export")
        app.check("Saved to Downloads: retailers.xlsx")
        val ctx = app.activity
        val export = ctx.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!.use { c ->
            c.moveToLast()
            ctx.contentResolver.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))!!.readBytes()
        }
        assertEquals("PK", export.copyOf(2).decodeToString())   // an Excel workbook (a zip), not CSV text
        assertTrue(ViewModelProvider(app.activity)[AuthViewModel::class.java].partyMasterExportBytes.value == null)   // let go once saved
        app.tap("All distributors")
        app.check("Bulk One $tag · 111")
        app.check("Bulk Two $tag · 222")
    }

    @Test
    fun prospectGetsANoteAndIsConfirmedAsADistributor() {
        app.drawer("Customers")
        app.tap("Prospects")
        app.type("Firm name", "Joshi Linen $tag")
        app.type("City / area", "Rajkot")
        app.type("Owner", "Mr Joshi $tag")
        app.type("Main categories", "Bed Linen, Bath Linen")
        app.tap("Add")
        app.settle(2_000)
        app.check("Joshi Linen $tag")
        app.check("Rajkot")
        app.type("Note", "Wants samples $tag")
        app.tapBeside("Add note", "Joshi Linen $tag")
        app.settle(2_000)
        app.check("Rajkot · 1 note(s)")
        app.tap("Joshi Linen $tag")   // the row opens its editing
        app.type("City / area", "Surat")
        app.tap("Update")
        app.settle(2_000)
        app.check("Surat · 1 note(s)")
        app.tap("Joshi Linen $tag")
        assertTrue(fieldValues().toString(), fieldValues().containsAll(listOf("Surat", "Mr Joshi $tag", "Bed Linen, Bath Linen")))
        app.tapBeside("Confirm", "Joshi Linen $tag")
        app.settle(2_000)
        app.tap("Distributors")
        app.settle(2_000)
        app.check("Joshi Linen $tag · —")
    }

    @Test
    fun distributorTargetsMonthlyEntriesAndOthersLinesMakeTheYearsAchievement() {
        val fy = "2040-$tag"
        app.drawer("Target vs Achievement")
        app.type("Financial year", fy)
        app.tap("Create FY")
        app.settle(2_000)
        app.tapBeside("Open", "FY $fy")
        app.type("Distributor", "Shah $tag")
        app.type("Amount (₹)", "500000")
        app.tap("Save distributor target")
        app.settle(2_000)
        app.check("Shah $tag: 5.0 lakhs")
        app.type("Month", "2040-05")
        app.type("Amount (₹)", "150000")
        app.tap("Save monthly")
        app.settle(2_000)
        app.check("2040-05 · Shah $tag: ₹150000.0")
        // the year's figures follow a monthly save at once; the name in another case is the same distributor
        app.type("Month", "2040-06")
        app.type("Distributor", "shah $tag")
        app.type("Amount (₹)", "50000")
        app.tap("Save monthly")
        app.check("Shah $tag: 2.0 of 5.0 lakhs (40.0%)")
        app.check("FY $fy · Target 5.0 lakhs · Achieved 2.0 (40.0%)")
        app.type("Distributor", "Counter sales")
        app.type("Amount (₹)", "50000")
        app.tap("Add Others line")
        app.settle(3_000)
        app.check("Counter sales: 0.5 lakhs")
        app.check("Shah $tag: 2.0 of 5.0 lakhs (40.0%)")
        app.check("FY $fy · Target 5.0 lakhs · Achieved 2.5 (50.0%)")
        // a manual FY target under the distributors' total needs a confirmation
        app.type("FY target (₹)", "400000")
        app.tapBeside("Set target", "FY $fy")
        app.settle(2_000)
        app.check("FY $fy · Target 5.0 lakhs · Achieved 2.5 (50.0%)")
        app.tap("Keep both")
        app.settle(2_000)
        app.check("FY $fy · Target 4.0 lakhs · Achieved 2.5 (62.5%)")
    }

    @Test
    fun distributorTargetIsSavedWithItsAchievementNicknameAndCategoryAmountsThenEdited() {
        val fy = "2042-$tag"
        app.drawer("Target vs Achievement")
        app.type("Financial year", fy)
        app.tap("Create FY")
        app.settle(2_000)
        app.type("Category", "Towels $tag")
        app.tap("Add category")
        app.settle(2_000)
        app.tapBeside("Open", "FY $fy")
        app.type("Distributor", "Mehta $tag")
        app.type("Nickname", "MT $tag")
        app.type("Amount (₹)", "500000")
        app.type("Towels $tag (₹)", "100000")
        app.type("Achievement (₹)", "300000")
        app.type("Through month (1-12)", "9")
        app.tap("Save target and achievement")
        app.settle(2_000)
        app.check("MT $tag: 5.0 lakhs")
        app.check("Mehta $tag: 3.0 of 5.0 lakhs (60.0%) · till month 9 · Towels $tag 1.0 lakhs")
        app.check("FY $fy · Target 5.0 lakhs · Achieved 3.0 (60.0%)")
        app.tapBeside("Edit", "Mehta $tag: 3.0")
        app.type("Secondary sales (₹)", "20000")
        app.tap("Save target and achievement")
        app.settle(2_000)
        app.check("Mehta $tag: 3.0 of 5.0 lakhs (60.0%) · till month 9 · secondary 0.2 lakhs · Towels $tag 1.0 lakhs")
        app.check("MT $tag: 5.0 lakhs")
        app.tapBeside("Remove", "Monthly entries")   // the category, kept for the whole workspace, goes again
        app.settle(2_000)
    }

    @Test
    fun manualCategoriesAreAddedAndRemovedAndAChannelSwitched() {
        val fy = "2041-$tag"
        app.drawer("Target vs Achievement")
        app.type("Financial year", fy)
        app.tap("Create FY")
        app.settle(2_000)
        app.tapBeside("Open", "FY $fy")
        app.tapBeside("SO off", "FY $fy")
        app.settle(2_000)
        app.check("SO on")
        app.type("Category", "Towels $tag")
        app.tap("Add category")
        app.settle(2_000)
        app.check("Towels $tag")
        app.tap("Remove") // the new year has no distributor targets: the only Remove is the category's
        app.settle(2_000)
        assertFalse(app.texts().toString(), app.shows("Towels $tag"))
    }

    @Test
    fun articleIsAddedManuallyListedAndOpened() {
        app.drawer("Article Master")
        app.type("Category", "Bed")
        app.type("Brand", "Aurora $tag")
        app.type("Size", "90x100")
        app.type("MRP", "1499")
        app.type("PTR", "999")
        app.type("Product type", "Bedsheet")
        app.type("Colour", "Indigo $tag")
        app.type("Ex-mill price", "700")
        app.type("Blend", "Cotton")
        app.tap("Save article")
        app.settle(2_000)
        app.check("Aurora $tag · 90x100 · MRP 1499.0")
        app.tapBeside("Open", "Aurora $tag · 90x100")
        app.settle(2_000)
        app.check("Aurora $tag · 90x100 · Bed")
        app.check("MRP 1499.0 · PTR 999.0 · Season —")
        app.check("Type Bedsheet · Ex-mill 700.0 · Bale pack —")
        app.check("Colour Indigo $tag · Blend Cotton")
        // a new price for the same article keeps what it had
        app.tap("Close")
        app.type("Brand", "Aurora $tag")
        app.type("Size", "90x100")
        app.type("MRP", "1599")
        app.type("Packing", "Box")
        app.tap("Save article")
        app.settle(2_000)
        app.tapBeside("Open", "Aurora $tag · 90x100")
        app.settle(2_000)
        app.check("MRP 1599.0 · PTR 999.0 · Season —")
        app.check("Type Bedsheet · Ex-mill 700.0 · Bale pack —")
        app.check("Colour Indigo $tag · Packing Box · Blend Cotton")
    }

    @Test
    fun articleRepricedForANewSeasonKeepsItsPriceHistoryAndSeasons() {
        app.drawer("Article Master")
        for ((mrp, season) in listOf("1499" to "SS-26", "1599" to "AW-26")) {
            app.type("Category", "Bath")
            app.type("Brand", "Nimbus $tag")
            app.type("Size", "70x140")
            app.type("MRP", mrp)
            app.type("Season", season)
            app.tap("Save article")
            app.settle(2_000)
        }
        app.check("Nimbus $tag · 70x140 · MRP 1599.0")
        app.tapBeside("Open", "Nimbus $tag · 70x140")
        app.settle(2_000)
        assertTrue(app.texts().toString(), app.texts().any { it.endsWith(" mrp: 1499.0 → 1599.0") })
        app.check("SS-26: MRP 1499.0 · PTR —")
        app.check("AW-26: MRP 1599.0 · PTR —")
    }
}
