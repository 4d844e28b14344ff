package com.talterel.nexora20.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.checkGone
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.dialogType
import com.talterel.nexora20.openPage
import com.talterel.nexora20.pump
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tapBeside
import com.talterel.nexora20.tapFirst
import com.talterel.nexora20.texts
import com.talterel.nexora20.typeLast
import java.io.ByteArrayInputStream
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 22: the Business order-flow pages (orders, dispatch, complaints, samples, vendor compare, fabrics), each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessPagesJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private fun type(field: String, value: String) = app.typeLast(field, value)

    private fun tap(text: String) = app.tapFirst(text)

    /** Taps what opens a dialog; the app runs on without waiting for Compose to idle (a dialog's fields never do). */
    private fun openDialog(text: String) {
        app.onAllNodesWithText(text).onFirst().performClick()
        app.pump()
    }

    private fun server(path: String, body: String) = stubCall(path, body, NexoraAppGraph.tokenManager(app.activity).peekAccessToken())

    @Test
    fun anOrderAndItsDispatchAreSavedAndListed() {
        app.startBusiness()
        app.openPage("Orders / PO")
        tap("New order")
        type("PO number", "PO-$tag"); type("Client name", "Asha $tag"); type("Order value", "5000")
        tap("Save")
        app.check("PO-$tag · Asha $tag · ₹5000 · open")
        app.openPage("Dispatch")
        tap("New dispatch")
        type("PO number", "PO-$tag"); type("Project name", "Hotel $tag"); type("Courier", "DTDC"); type("Tracking number", "T$tag")
        tap("Save")
        app.check("Hotel $tag · DTDC · T$tag · ready · pending")
    }

    @Test
    fun aComplaintNeedsItsIssueAndASampleIsSentWithItsItems() {
        app.startBusiness()
        app.openPage("Complaints")
        tap("New complaint")
        type("Priority", "high")
        tap("Save")
        app.check("Write the issue")
        type("Issue", "Torn sheet $tag")
        tap("Save")
        app.check("Torn sheet $tag · open · high")
        app.openPage("Samples")
        openDialog("New sample")
        app.dialogType("Sample name", "Swatches $tag")
        app.dialogType("Item 1", "Rose $tag"); app.dialogType("Unit", "m")
        app.dialogTap("Add item", 4_000)
        app.dialogType("Item 2", "Lily $tag")
        app.dialogTap("Save", 3_000)
        app.check("Swatches $tag · Rose $tag × 1 m, Lily $tag × 1")
    }

    /** The customer picked among the parties on an order, a complaint and a sample, with their dates and notes; a dispatch of the order. */
    @Test
    fun theCustomerAndDatesAreSavedOnOrdersDispatchComplaintsAndSamples() {
        app.startBusiness()
        server("hop/customers", """{"company": "Kiran $tag"}""")
        app.openPage("Orders / PO")
        tap("New order")
        type("PO number", "PK-$tag"); type("Customer", "Kiran"); tap("Kiran $tag")
        tap("Save")
        app.check("PK-$tag · Kiran $tag · open")
        app.openPage("Dispatch")
        tap("New dispatch")
        tap("PK-$tag · Kiran $tag")
        type("Courier", "Blue $tag"); type("Dispatched on (YYYY-MM-DD)", "2026-12-05"); type("Notes", "Fragile")
        tap("Save")
        app.check("PK-$tag · Blue $tag · 2026-12-05 · ready")
        app.openPage("Complaints")
        tap("New complaint")
        type("Customer", "Kiran"); tap("Kiran $tag")
        type("Issue", "Frayed $tag"); type("Date (YYYY-MM-DD)", "2026-12-06"); type("Feedback", "Replaced")
        tap("Save")
        app.check("Frayed $tag · Kiran $tag · open · Replaced")
        app.openPage("Samples")
        openDialog("New sample")
        app.dialogType("Sample name", "Cards $tag")
        app.dialogType("Customer", "Kiran"); app.dialogTap("Kiran $tag")
        app.dialogType("Item 1", "Rose $tag"); app.dialogType("Sent on (YYYY-MM-DD)", "2026-12-07"); app.dialogType("Notes", "Spring set")
        app.dialogTap("Save", 3_000)
        app.check("Cards $tag · Kiran $tag · 2026-12-07 · Rose $tag × 1 · Spring set")
        assertTrue(stubCall("hop/complaints", null, NexoraAppGraph.tokenManager(app.activity).peekAccessToken()).contains("2026-12-06"))
    }

    @Test
    fun vendorCompareShowsEachItemsBestSupplierRate() {
        app.startBusiness()
        server("hop/party-transactions", """{"txn_type": 2, "bill_to_name": "Ram $tag", "lines": [{"item_name": "Sheet $tag", "qty": 2, "rate": 100}]}""")
        server("hop/party-transactions", """{"txn_type": 2, "bill_to_name": "Shyam $tag", "lines": [{"item_name": "Sheet $tag", "qty": 1, "rate": 90}, {"item_name": "Towel $tag", "qty": 1, "rate": 40}]}""")
        app.openPage("Vendor Compare")
        app.check("Sheet $tag · best ₹90 · Shyam $tag")
        app.check("Towel $tag · best ₹40 · Shyam $tag")
    }

    @Test
    fun aShadesTextureIsUploadedAndShownInThePreviewAndTheCustomerLinkIsMade() {
        app.startBusiness()
        app.openPage("Fabric library")
        tap("Make link")
        tap("Turn off")
        app.check("Link is off")
        val code = { app.texts().firstOrNull { Regex("^[0-9a-f]{8}$").matches(it) } }
        val old = code()
        openDialog("New link code")
        app.dialogTap("Yes", 3_000)
        app.checkGone(old!!)
        app.check("Link is off")
        assertTrue(app.texts().toString(), code() != null && code() != old)
        tap("Add shade")
        type("Shade name", "Rose $tag"); type("Shade code", "R$tag")
        tap("Save")
        app.check("Rose $tag · R$tag · Needs a texture")
        tap("Upload texture")
        val file = Uri.parse("content://hoppages.test/rose-$tag.png")
        shadowOf(app.activity.contentResolver).registerInputStream(file, ByteArrayInputStream(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)))
        val asked = shadowOf(app.activity).peekNextStartedActivityForResult()
        shadowOf(app.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(file))
        app.check("Rose $tag · R$tag · Ready")
        app.openPage("Fabric Preview")
        app.check("Rose $tag · Catalogue")
    }

    /** Fabric library: a collection, an article under it and a shade under the article; a normal map uploaded is kept as one. */
    @Test
    fun aShadeSitsUnderAnArticleOfACollectionAndTakesANormalMap() {
        app.startBusiness()
        app.openPage("Fabric library")
        tap("Add collection")
        type("Collection name", "Summer $tag")
        tap("Save")
        tap("Add article")
        type("Article name", "Voile $tag"); type("Article code", "V$tag")
        tap("Save")
        app.tapBeside("Add shade", "Article: Voile $tag · V$tag")
        type("Shade name", "Mint $tag"); type("Shade code", "M$tag")
        tap("Save")
        app.check("Mint $tag · M$tag · Needs a texture · Voile $tag")
        tap("Normal")
        app.tapBeside("Upload texture", "Mint $tag")
        val file = Uri.parse("content://hoppages.test/mint-$tag.png")
        shadowOf(app.activity.contentResolver).registerInputStream(file, ByteArrayInputStream(byteArrayOf(-119, 80, 78, 71, 4, 5)))
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(file))
        app.check("Mint $tag · M$tag · Needs a texture · Voile $tag · Normal")
    }
}
