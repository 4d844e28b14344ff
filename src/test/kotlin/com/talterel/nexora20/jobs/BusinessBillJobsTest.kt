package com.talterel.nexora20.jobs

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.openPage
import com.talterel.nexora20.pickFile
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.check
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.typeLast
import com.talterel.nexora20.tapFirst
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
import com.talterel.nexora20.data.model.NexoraShell
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Issue 11's Business bill jobs (search, party edit/delete, documents, PDF), each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessBillJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    /** An owner's next sign-in offers the shell chooser again, and the phone is back online. */
    @After
    fun reset() {
        runBlocking { NexoraAppGraph.tokenManager(app.activity).saveLastActiveShell(NexoraShell.ADMIN.name) }
        online(true)
    }

    private fun type(field: String, value: String) = app.typeLast(field, value)

    private fun tap(text: String) = app.tapFirst(text)

    /** A call on the stand-in from outside the app (another user's phone); gives the answer's body. */
    private fun server(method: String, path: String, body: String = "", token: String? = null): String {
        val c = URL("${StubBackend.baseUrl}/api/v1/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer " + (token ?: NexoraAppGraph.tokenManager(app.activity).peekAccessToken()))
        c.setRequestProperty("Content-Type", "application/json")
        if (method != "GET") c.doOutput = true
        if (method != "GET") c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    private fun bill(party: String, token: String? = null, more: String = "") = server("POST", "hop/party-transactions",
        """{"txn_type": 1, $more"bill_to_name": "$party", "lines": [{"item_name": "Saree", "qty": 2, "rate": 500, "tax_pct": 5}]}""", token)

    /** The phone's connection as ConnectivityManager reports it. */
    private fun online(on: Boolean) {
        val net = app.activity.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    @Test
    fun theDashboardSearchFindsAnItemAndOpensTheItemMaster() {
        app.startBusiness()
        app.openPage("Item Master")
        type("Item name", "Kurta $tag"); type("Sale price", "300")
        tap("Add item")
        app.openPage("Dashboard")
        type("Search items, parties, orders", "kurta")
        // A newer query cancels the search under way: that cancellation is no error.
        val vm = ViewModelProvider(app.activity)[AuthViewModel::class.java]
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        app.runOnUiThread { vm.setGlobalSearchQuery("kurta $tag") }
        assertNull(vm.globalSearchError.value)
        app.settle()
        tap("Item: Kurta $tag")
        app.check("Kurta $tag · ₹300")
    }

    @Test
    fun aPartyIsEditedAndThenDeleted() {
        app.startBusiness()
        app.openPage("Parties")
        tap("Add party"); type("Party name", "Gopal Stores $tag"); type("Mobile", "96$tag"); tap("Save")
        app.check("Gopal Stores $tag")
        app.onNode(hasContentDescription("Edit") and hasAnyAncestor(hasText("Gopal Stores $tag", substring = true))).performClick()
        app.settle(1_000)
        type("Party name", "Gopal Sons $tag")
        tap("Save")
        app.check("Gopal Sons $tag")
        assertFalse(app.texts().toString(), app.shows("Gopal Stores $tag"))
        app.onNode(hasContentDescription("Edit") and hasAnyAncestor(hasText("Gopal Sons $tag", substring = true))).performClick()
        app.settle(1_000)
        tap("Delete party")
        app.check("Add party")
        assertFalse(app.texts().toString(), app.shows("Gopal Sons $tag"))
    }

    @Test
    fun aNewBillShowsTheNumberAfterTheLastOne() {
        app.startBusiness()
        val last = Regex("\"txn_number\": ?\"INV-(\\d+)\"").find(bill("Numbered $tag"))!!.groupValues[1].toInt()
        app.openPage("Sale Invoices")
        tap("New invoice")
        assertEquals(1, app.onAllNodesWithText("INV-${last + 1}").fetchSemanticsNodes().size)
        // Saved with the number it was offered, the next new bill is offered the one after it.
        type("Party", "Numbered $tag"); type("Item", "Cap"); type("Rate", "100")
        tap("Save")
        tap("New invoice")
        assertEquals(1, app.onAllNodesWithText("INV-${last + 2}").fetchSemanticsNodes().size)
    }

    @Test
    fun anEstimateIsConvertedIntoASaleInvoice() {
        app.startBusiness()
        app.openPage("Estimate / Quotation")
        tap("New quotation")
        type("Party", "Kamal $tag")
        tap("Add \"Kamal $tag\" as a new party"); tap("Save party")
        type("Item", "Lamp $tag"); type("Qty", "3"); type("Rate", "200"); type("GST %", "18")
        tap("Save")
        tap("Kamal $tag")
        tap("Convert to Sale Invoice")
        app.check("Sale Invoice · INV-")
        app.check("Lamp $tag · 3 × 200 · GST 18%")
        app.check("Total ₹708")
        tap("Back")
        app.check("Converted")
    }

    @Test
    fun aBillIsEditedThroughTheOwnersChangePasscode() {
        val owner = "pce$tag"
        val t = Regex("\"access_token\": ?\"([^\"]+)\"").find(server("POST", "signup",
            """{"username":"$owner","password":"Owner#$tag","full_name":"Pia $tag","workspace_name":"Firm $tag",
            "secret_question":"What was the name of your first pet?","secret_answer":"Rex"}""", ""))!!.groupValues[1]
        bill("Anu $tag", t, """"txn_date": "2026-04-01", "due_date": "2026-05-16", """)
        server("POST", "hop/change-passcode", """{"new": "8642"}""", t)
        app.startBusiness(owner, "Owner#$tag")
        app.openPage("Sale Invoices")
        tap("Anu $tag")
        tap("Edit bill")
        app.check("Saree · 2 × 500 · GST 5%")
        app.onNodeWithText("45").assertExists()   // the saved bill's terms (days)
        type("Item", "Blouse"); type("Qty", "1"); type("Rate", "200"); type("GST %", "5")
        tap("Add charge"); type("Charge", "Packing"); type("Charge amount", "100"); type("Charge GST %", "18")
        app.onAllNodesWithText("Save").onFirst().performScrollTo()   // the form's foot, brought up while the clock still runs
        app.mainClock.autoAdvance = false
        tap("Save")
        app.check("Enter the change passcode")
        type("Passcode", "8642")
        tap("OK")
        app.check("₹1,378")   // 1,260 and the charge of 100 with its 18% GST
    }

    @Test
    fun aDeletedBillLeavesTheList() {
        app.startBusiness()
        bill("Bina $tag")
        app.openPage("Sale Invoices")
        tap("Bina $tag")
        tap("Delete bill")
        app.check("Sale Invoices")
        assertFalse(app.texts().toString(), app.shows("Bina $tag"))
    }

    @Test
    fun aHeldBillIsResumedAndSaved() {
        app.startBusiness()
        server("POST", "hop/products", """{"name": "Shawl $tag", "selling_price": 400, "gst_pct": 5, "stock_qty": 10}""")
        server("POST", "hop/customers", """{"company": "Hema $tag"}""")
        app.openPage("Sale Invoices")
        tap("New invoice")
        type("Party", "Hema")
        tap("Hema $tag")   // the saved party, picked from the suggestions
        type("Item", "Shawl $tag"); type("Qty", "2"); type("Rate", "400"); type("GST %", "5")
        tap("Hold")
        tap("New invoice")
        app.check("Hema $tag · ₹840")
        tap("Resume")
        app.check("Shawl $tag · 2 × 400 · GST 5%")
        tap("Save")
        app.check("Hema $tag")
        app.check("₹840")
        // The resumed bill kept its party and its item's stock.
        app.openPage("Item Master")
        app.check("Shawl $tag · ₹400 · GST 5% · stock 8")
        app.openPage("Parties")
        app.check("You'll get ₹840")
    }

    @Test
    fun aBillSavedOfflineReachesTheServerOnceTheConnectionIsBack() {
        app.startBusiness()
        app.openPage("Sale Invoices")
        tap("New invoice")
        online(false)
        type("Party", "Offline $tag")
        type("Item", "Towel $tag"); type("Qty", "4"); type("Rate", "150"); type("GST %", "5")
        tap("Save")
        app.check("OFF/")   // the queued bill, numbered from the phone's offline series
        assertFalse(server("GET", "hop/party-transactions?q=Offline%20$tag").contains("Offline $tag"))
        online(true)
        val wm = WorkManager.getInstance(app.activity)
        val work = wm.getWorkInfosForUniqueWork("hop_offline_sync").get().first { !it.state.isFinished }
        WorkManagerTestInitHelper.getTestDriver(app.activity)!!.setAllConstraintsMet(work.id)
        app.waitUntil(20_000) { server("GET", "hop/party-transactions?q=Offline%20$tag").contains("Offline $tag") }
    }

    @Test
    fun aPaymentOutIsRecordedForASupplier() {
        app.startBusiness()
        app.openPage("Payment-Out")
        tap("New payment-out")
        type("Party", "Weaver $tag")
        tap("Add \"Weaver $tag\" as a new party"); tap("Save party")
        type("Amount", "750")
        tap("Save")
        app.check("Weaver $tag")
        app.check("₹750")
        app.check("Paid ✓")
        // A bill from a supplier: money we owe, to pay.
        val v = Regex("\"id\": ?(\\d+)").find(server("POST", "hop/vendors", """{"company": "Loom Works $tag"}"""))!!.groupValues[1]
        server("POST", "hop/party-transactions", """{"txn_type": 2, "vendor_id": $v, "amount": 500}""")
        app.openPage("Purchase Bills")
        app.check("to pay")
        app.openPage("Parties")
        app.check("You'll give ₹500")
        // An expense read off its bill file takes the file's total as its amount, under a category added on the form.
        app.openPage("Expenses")
        tap("New expense")
        tap("Read bill file")
        app.pickFile(java.io.File(app.activity.cacheDir, "exp-$tag.csv").apply { writeText("Bill no,EXP$tag\nTotal,450\n") })
        type("New category", "Rent $tag"); tap("Add category")
        app.check("✓ Category: Rent $tag")
        tap("Save")
        app.waitUntil(15_000) { server("GET", "hop/party-transactions?q=EXP$tag").contains("\"total_amount\": 450") }
    }

    /**
     * A payment-in dated, made by UPI into a bank account with its reference, settles part of a bill; an edit of
     * its reference keeps the rest, and an edit of a bill's delivery terms keeps its PO number, vehicle, discount and extra field.
     */
    @Test
    fun aPaymentSettlesABillThroughItsAccountAndEditsKeepWhatWasSaved() {
        app.startBusiness()
        val c = Regex("\"id\": ?(\\d+)").find(server("POST", "hop/customers", """{"company": "Ravi $tag"}"""))!!.groupValues[1]
        server("POST", "hop/bank-accounts", """{"name": "HDFC $tag", "opening_balance": 0}""")
        val made = server("POST", "hop/party-transactions", """{"txn_type": 1, "customer_id": $c, "po_number": "PO-$tag", "vehicle_no": "MH12$tag", "extra_fields": {"txn1": "Lot-$tag"},
            "discount_amount": 100, "lines": [{"item_name": "Saree", "qty": 2, "rate": 500, "tax_pct": 0}]}""")
        val b = Regex("\"party_txn_id\": ?(\\d+)").find(made)!!.groupValues[1]
        val no = Regex("\"txn_number\": ?\"([^\"]+)\"").find(made)!!.groupValues[1]
        app.openPage("Sale Invoices")
        tap("Ravi $tag"); tap("Edit bill")
        type("Delivery terms", "Deliver by noon $tag")
        tap("Save")
        val bill = server("GET", "hop/party-transactions/$b")
        listOf("Deliver by noon $tag", "PO-$tag", "MH12$tag", "\"discount_amount\": 100", "\"txn1\": \"Lot-$tag\"").forEach { assertTrue(bill, bill.contains(it)) }
        app.openPage("Payment-In")
        tap("New payment-in")
        type("Party", "Ravi"); tap("Ravi $tag")
        type("Date", "2026-04-02"); type("Amount", "600")
        tap("UPI"); tap("Account: HDFC $tag"); type("Reference", "UTR$tag")
        type("Settle $no (due 900)", "600")
        tap("Save")
        app.check("₹600")
        tap("Ravi $tag"); tap("Edit bill")
        type("Reference", "UTR2$tag")
        tap("Save")
        val pay = server("GET", "hop/party-transactions?txn_type=3&q=Ravi%20$tag")
        listOf("2026-04-02", "\"payment_mode\": \"upi\"", "UTR2$tag", "\"amount\": 600").forEach { assertTrue(pay, pay.contains(it)) }
        assertTrue(server("GET", "hop/party-transactions/$b").contains("\"balance_amount\": 300"))
        assertTrue(Regex("HDFC $tag[^}]*\"current_balance\": 600").containsMatchIn(server("GET", "hop/bank-accounts")))
    }

    @Test
    fun aBillsPdfFromTheServerIsDownloadedAndShared() {
        app.startBusiness()
        bill("Pdf $tag")
        app.openPage("Sale Invoices")
        tap("Pdf $tag")
        tap("Download PDF")
        app.check("PDF saved to Downloads")
        tap("Share")
        val chooser = shadowOf(app.activity).nextStartedActivity ?: shadowOf(app.activity.application).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val pdf = app.activity.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!)!!
            .use { it.readBytes() }
        assertTrue(String(pdf.take(5).toByteArray()), String(pdf).startsWith("%PDF"))
    }

    @Test
    fun aBillsSheetSendsItsSmsLinksAPaymentKeepsItsGstReferencesAndDropsACopy() {
        app.startBusiness()
        val c = Regex("\"id\": ?(\\d+)").find(server("POST", "hop/customers", """{"company": "Sita $tag", "mobile": "98$tag"}"""))!!.groupValues[1]
        val b = Regex("\"party_txn_id\": ?(\\d+)").find(server("POST", "hop/party-transactions",
            """{"txn_type": 1, "customer_id": $c, "lines": [{"item_name": "Saree", "qty": 2, "rate": 500, "tax_pct": 5}]}"""))!!.groupValues[1]
        server("POST", "hop/party-transactions", """{"txn_type": 3, "customer_id": $c, "amount": 400}""")
        server("POST", "hop/party-transactions/$b/copies", """{"name": "paper-$tag.jpg"}""")
        app.openPage("Sale Invoices")
        tap("Sita $tag")
        app.check("Balance ₹1,050")
        tap("Send bill by SMS")
        app.check("SMS sent")
        assertTrue(server("GET", "hop/sms-log").contains("98$tag"))
        tap("Link payments")
        app.check("unused ₹400")
        type("Link amount", "-300")   // a negative amount links nothing
        tap("Link")
        app.check("Balance ₹1,050")
        tap("Link payments")
        type("Link amount", "300")
        tap("Link")
        app.check("Balance ₹750")
        type("IRN", "irn-$tag")
        tap("Save GST references")
        app.check("Saved.")
        assertTrue(server("GET", "hop/party-transactions/$b").contains("irn-$tag"))
        tap("paper-$tag.jpg")
        tap("Delete copy")
        assertFalse(app.texts().toString(), app.shows("paper-$tag.jpg"))
        assertFalse(server("GET", "hop/party-transactions/$b/copies").contains("paper-$tag"))
        tap("Edit bill"); tap("Save")   // the bill's next edit keeps the payment linked
        tap("Sita $tag")
        app.check("Balance ₹750")
    }

    @Test
    fun anOrdersPartBillingShowsWhatIsLeftToBill() {
        app.startBusiness()
        val o = Regex("\"party_txn_id\": ?(\\d+)").find(server("POST", "hop/party-transactions",
            """{"txn_type": 65, "bill_to_name": "Uma $tag", "lines": [{"item_name": "Quilt", "qty": 5, "rate": 900, "tax_pct": 5}]}"""))!!.groupValues[1]
        server("POST", "hop/party-transactions",
            """{"txn_type": 1, "bill_to_name": "Uma $tag", "linked_from_txn_id": $o, "lines": [{"item_name": "Quilt", "qty": 2, "rate": 900, "tax_pct": 5}]}""")
        app.openPage("Sale Order")
        tap("Uma $tag")
        app.check("Part billing · Part billed")
        app.check("Quilt · Already billed 2 · Left to bill 3")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // a picked page that is no photo is sent as it is
    fun aPurchaseBillIsReadByTheAiWithItsNewSupplierAndASaleIsSpoken() {
        app.startBusiness()
        server("POST", "hop/products", """{"name": "Flora $tag", "selling_price": 120, "gst_pct": 5}""")
        server("POST", "hop/customers", """{"company": "Sharma $tag"}""")
        app.openPage("Purchase Bills")
        tap("New purchase bill")
        tap("📁 PDF / image")
        val page = java.io.File(app.activity.cacheDir, "bill-$tag.csv").apply { writeText("Supplier,Loom $tag\nFlora $tag,4,110,5\n") }
        app.pickFile(page)
        app.check("Read 1 item(s)")
        app.dialogTap("Save supplier")
        app.check("Flora $tag · 4 × 110 · GST 5%")
        tap("Save")
        app.check("Loom $tag")
        app.openPage("Sale Invoices")
        tap("New invoice")
        tap("🎤 Speak the bill — Hindi, English or Hinglish")
        type("What you said", "Sharma $tag, 2 Flora $tag 115 ke rate se")
        tap("✨ Make bill")
        app.check("Flora $tag · 2 × 115 · GST 5%")
        tap("Save")
        app.check("Sharma $tag")
    }
}
