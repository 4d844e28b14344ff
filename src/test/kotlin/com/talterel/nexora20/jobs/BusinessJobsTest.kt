package com.talterel.nexora20.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.Seed
import com.talterel.nexora20.appRule
import com.talterel.nexora20.openPage
import com.talterel.nexora20.pickFile
import com.talterel.nexora20.tapBeside
import com.talterel.nexora20.check
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.tapFirst
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.texts
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Business (HOP) jobs of issue 11, each from the app's start as the Business user runs it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private fun drawer() =
        app.onNode(hasScrollToIndexAction() and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle)))

    private fun type(field: String, value: String) {
        app.onNodeWithText(field).performTextReplacement(value)
    }

    private fun tap(text: String) {
        runCatching { app.waitUntil(10_000) { app.shows(text) } }
        runCatching { app.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performClick() }
            .onFailure { throw AssertionError(app.texts().toString(), it) }
        app.settle(2_000)
    }

    /** A call on the stand-in as another user of the firm makes it: a POST with [body], else a GET; gives the answer. */
    private fun server(path: String, body: String? = null) = stubCall(path, body, NexoraAppGraph.tokenManager(app.activity).peekAccessToken())

    private fun addParty(name: String, more: () -> Unit = {}) {
        app.openPage("Parties")
        tap("Add party")
        type("Party name", name)
        type("Mobile", "98$tag")
        more()
        app.tapFirst("Save")
    }

    /** Whether a field shows [value] (a text field's value is no text of the screen). */
    private fun holds(value: String) = app.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun dashboardShowsMyDayAndTheDrawerItsFigures() {
        app.startBusiness()
        app.check("My day")
        app.onNodeWithContentDescription("Menu").performClick()
        app.settle(2_000)
        drawer().performScrollToNode(hasText("Cash & Bank"))
        assertTrue(app.texts().toString(), app.texts().any { it.startsWith("₹") })
    }

    @Test
    fun aPartyIsAddedThroughItsForm() {
        app.startBusiness()
        addParty("Asha Traders $tag") {
            type("Email", "asha$tag@mail.in"); type("State", "Gujarat"); tap("Unregistered"); type("Industry", "Hotels $tag"); type("Remarks", "Pays on the 5th")
        }
        app.check("Asha Traders $tag")
        // Her bill of ₹500, her payment of ₹150 and a credit note of ₹250: the row shows what she still owes.
        val id = Regex("\"Asha Traders $tag\"[^}]*\"id\": ?(\\d+)").find(server("hop/customers"))!!.groupValues[1]
        server("hop/party-transactions", """{"txn_type": 1, "customer_id": $id, "lines": [{"item_name": "Towel", "qty": 2, "rate": 250}]}""")
        server("hop/party-transactions", """{"txn_type": 3, "customer_id": $id, "amount": 150}""")
        server("hop/party-transactions", """{"txn_type": 21, "customer_id": $id, "lines": [{"item_name": "Towel", "qty": 1, "rate": 250}]}""")
        app.openPage("Dashboard"); app.openPage("Parties")
        app.check("You'll get ₹100")
        // Opened again, the form holds what was saved; a new city keeps the rest.
        tapNear(hasContentDescription("Edit") and hasClickAction(), "Asha Traders $tag")
        assertTrue(app.texts().toString(), holds("asha$tag@mail.in") && holds("Gujarat") && app.shows("✓ Unregistered") && holds("Hotels $tag"))
        type("City", "Surat"); app.tapFirst("Save")
        val kept = Regex("\\{[^{}]*\"Asha Traders $tag\"[^{}]*\\}").find(server("hop/customers"))!!.value
        listOf("\"asha$tag@mail.in\"", "\"Gujarat\"", "\"Unregistered/Consumer\"", "\"Surat\"", "\"active\"", "\"Pays on the 5th\"").forEach { assertTrue(kept, it in kept) }
    }

    @Test
    fun anItemIsAddedWithItsPriceTaxAndOpeningStock() {
        // The owner's first item field, switched on and named in the firm's settings.
        val t = Regex("\"access_token\": ?\"([^\"]+)\"").find(stubCall("auth/login", """{"username":"${Seed.BUSINESS}","password":"${Seed.BUSINESS_PASSWORD}"}"""))!!.groupValues[1]
        stubCall("hop/app-settings", """{"icf1_on": true, "icf1_name": "Colour"}""", t, "PUT")
        app.startBusiness()
        app.openPage("Item Master")
        type("Item name", "Towel $tag")
        type("Sale price", "250")
        type("Opening stock", "10")
        type("HSN", "6302"); type("Purchase price", "180"); type("Category", "Bath $tag")
        type("Colour", "Teal $tag"); type("Wholesale min qty", "12"); type("Sale discount", "4"); tap("Percent")
        tap("Add item")
        app.check("Towel $tag · ₹250 · GST 5% · stock 10")
        // A challan of 3 billed takes them out once; a bill of 2 cancelled and then deleted gives them back once.
        val towel = Regex("\"Towel $tag\".*?\"id\": ?(\\d+)").find(server("hop/products"))!!.groupValues[1]
        server("hop/party-transactions", """{"txn_type": 30, "bill_to_name": "Kamal $tag", "lines": [{"product_id": $towel, "qty": 3, "rate": 250}]}""")
        server("hop/party-transactions", """{"txn_type": 1, "bill_to_name": "Ravi $tag", "lines": [{"product_id": $towel, "qty": 2, "rate": 250}]}""")
        app.openPage("Delivery Challan"); tap("Kamal $tag"); tap("Convert to Sale Invoice")
        app.openPage("Sale Invoices"); tap("Ravi $tag"); tap("Cancel bill"); tap("Cancel bill"); tap("Ravi $tag"); tap("Delete bill")
        app.openPage("Item Master")
        app.check("Towel $tag · ₹250 · GST 5% · stock 7")
        // Opened again, the form holds what was saved; a new sale price keeps the rest.
        tap("Towel $tag · ₹250 · GST 5% · stock 7")
        assertTrue(app.texts().toString(), holds("6302") && holds("180") && holds("Bath $tag") && holds("Teal $tag") && holds("12") && app.shows("✓ Percent"))
        type("Sale price", "260"); tap("Save item")
        app.check("Towel $tag · ₹260 · GST 5% · stock 7")
        val kept = Regex("\\{[^{}]*\"Towel $tag\"([^{}]|\\{[^{}]*\\})*\\}").find(server("hop/products"))!!.value
        listOf("\"6302\"", "\"purchase_price\": 180", "\"Bath $tag\"", "\"c1\": \"Teal $tag\"", "\"sale_disc_type\": \"percent\"").forEach { assertTrue(kept, it in kept) }
    }

    /** Taps the node of [m] nearest to the line of [row] (a row's checkbox or icon). */
    private fun tapNear(m: SemanticsMatcher, row: String) {
        val y = app.onAllNodesWithText(row, useUnmergedTree = true).onFirst().fetchSemanticsNode().positionInRoot.y
        val n = app.onAllNodes(m).fetchSemanticsNodes().minBy { kotlin.math.abs(it.positionInRoot.y - y) }
        app.onNode(SemanticsMatcher("#${n.id}") { it.id == n.id }).performClick()
        app.settle(2_000)
    }

    private fun started() = generateSequence { shadowOf(app.activity).nextStartedActivity }.last()

    @Test
    fun partiesAreCalledAssignedGroupedSelectedDeletedAndImported() {
        app.startBusiness()
        addParty("Kiran $tag"); addParty("Lata $tag")
        val kiran = Regex("\"Kiran $tag\"[^}]*\"id\": ?(\\d+)").find(server("hop/customers"))!!.groupValues[1]
        server("hop/party-transactions", """{"txn_type": 1, "customer_id": $kiran, "lines": [{"item_name": "Towel", "qty": 1, "rate": 90}]}""")
        app.openPage("Dashboard"); app.openPage("Parties")
        tapNear(hasContentDescription("Call") and hasClickAction(), "Kiran $tag")
        started().let { assertTrue("$it", it.action == Intent.ACTION_DIAL && it.data.toString() == "tel:98$tag") }
        tapNear(hasContentDescription("WhatsApp") and hasClickAction(), "Kiran $tag")
        started().let { assertTrue("$it", it.data.toString() == "https://wa.me/9198$tag") }
        tapNear(hasContentDescription("Edit") and hasClickAction(), "Kiran $tag")
        app.check("Edit party"); app.tapFirst("Close")
        app.tapBeside("👤 Unassigned · Assign", "Kiran $tag")
        tap("Bina Books")
        app.check("👤 Bina Books · Assign")
        type("New group", "Wholesale $tag"); tap("Add group")
        app.openPage("Dashboard"); app.openPage("Parties")
        app.check("Wholesale $tag")   // the groups are the firm's, read back from the server
        tap("Select")
        tapNear(isToggleable(), "Kiran $tag"); tapNear(isToggleable(), "Lata $tag")
        tap("Delete")
        app.check("1 in use (1 bills) will be kept")   // Kiran has a bill
        tap("Delete 2")
        app.check("Deleted — parties that already have bills were kept")
        app.check("Kiran $tag")
        assertTrue(app.texts().toString(), !app.shows("Lata $tag"))
        tap("Import"); tap("Choose file")
        app.pickFile(File(app.activity.cacheDir, "parties-$tag.csv").apply { writeText("Party Name,Phone,Type\nMeena $tag,9000000001,Supplier\n") })
        app.check("New: 1")
        tap("Save 1")
        app.check("Added 1, updated 0, skipped 0")
        tap("Choose file")   // a second file picked and left unsaved: the saved one still shows on close
        app.pickFile(File(app.activity.cacheDir, "more-$tag.csv").apply { writeText("Party Name,Phone,Type\nNeha $tag,9000000002,Supplier\n") })
        app.check("New: 1")
        tap("Close")
        app.check("Meena $tag")
    }
}
