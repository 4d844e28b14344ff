package com.talterel.nexora20.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.appRule
import com.talterel.nexora20.openPage
import com.talterel.nexora20.check
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.typeLast
import com.talterel.nexora20.tapFirst
import com.talterel.nexora20.tapBeside
import com.talterel.nexora20.dialogTap
import com.talterel.nexora20.dialogTexts
import com.talterel.nexora20.pump
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.texts
import com.talterel.nexora20.pickFile
import java.io.ByteArrayInputStream
import java.io.File
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Issue "Business (HOP) jobs work from the start": the stock and the cash & bank jobs, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessStockJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private fun type(field: String, value: String) = app.typeLast(field, value)

    private fun tap(text: String, exact: Boolean = true) = app.tapFirst(text, !exact)

    /** What another user of the firm has put on the server before: a call the app's own client would make. */
    private fun server(method: String, path: String, body: String) =
        stubCall(path, body, NexoraAppGraph.tokenManager(app.activity).peekAccessToken(), method)

    @Test
    fun itemCategoriesAndUnitsAreAddedAndCountTheirItems() {
        app.startBusiness()
        server("POST", "hop/products", """{"name": "Quilt $tag", "category": "Quilts $tag", "unit": "bale$tag", "stock_qty": 2}""")
        app.openPage("Items & units")
        type("New category", "Quilts $tag"); tap("Add category")
        type("New unit", "bale$tag"); tap("Add unit")
        app.check("Quilts $tag · 1 items")
        app.check("bale$tag · 1 items")
    }
    @Test
    fun reorderSuggestsWhatBringsAnItemBackToItsLevel() {
        app.startBusiness()
        server("POST", "hop/products", """{"name": "Bolster $tag", "stock_qty": 3, "min_stock": 10}""")
        app.openPage("Reorder stock")
        app.check("Bolster $tag · order 7")
    }

    @Test
    fun aBatchIsMadeFromItsBillOfMaterials() {
        app.startBusiness()
        server("POST", "hop/products", """{"name": "Cotton $tag", "stock_qty": 20, "purchase_price": 50}""")
        server("POST", "hop/products", """{"name": "Thread $tag", "stock_qty": 100, "purchase_price": 2}""")
        server("POST", "hop/products", """{"name": "Cushion $tag", "stock_qty": 0}""")
        app.openPage("Manufacturing")
        tap("Cushion $tag · stock 0")
        type("Raw item", "Cotton $tag"); type("Qty per piece", "2"); tap("Add raw item")
        type("Raw item", "Thread $tag"); type("Qty per piece", "5"); tap("Add raw item")
        tap("Save raw materials")
        app.check("raw material cost ₹110.00 per piece")
        type("Qty to make", "3")
        tap("Make")
        app.check("Made 3 × Cushion $tag at ₹110.00 each")
        app.check("Cushion $tag · stock 3")
        app.check("Cotton $tag × 2 · stock 14")
        app.check("Thread $tag × 5 · stock 85")
        tap("Undo")   // the batch made: its stock back to the raw items
        app.check("Undone")
        app.check("Cushion $tag · stock 0")
        app.check("Cotton $tag × 2 · stock 20")
        tap("Suggest with AI")
        app.check("Suggested 2 raw item(s) for Cushion $tag")
        app.check("Cotton $tag × 1 · stock 20")
    }

    @Test
    fun aCurrencyRateIsAddedAndDeleted() {
        app.startBusiness()
        app.openPage("Multi currency")
        tap("Add currency")
        type("Code", "usd"); type("Rate (₹)", "83.5")
        tap("Save")
        app.check("1 USD = ₹83.5")
        tap("Delete")
        assertTrue(app.texts().toString(), !app.shows("1 USD"))
    }

    @Test
    fun aChequeIsClearedIntoABankAccount() {
        app.startBusiness()
        server("POST", "hop/party-transactions", """{"txn_type": 3, "payment_mode": "cheque", "cheque_no": "C$tag", "bill_to_name": "Ravi $tag", "amount": 800}""")
        app.openPage("Cash & Bank")
        type("Account name", "Canara $tag"); type("Opening balance", "1000")
        tap("Add account")
        tap("Canara $tag · ₹1,000")
        app.check("Cheque C$tag · Ravi $tag · ₹800 · open")
        tap("Clear into Canara $tag")
        app.check("Canara $tag · ₹1,800")
        app.check("Cheque C$tag · Ravi $tag · ₹800 · closed")
        app.onAllNodesWithText("Reconcile").onFirst().performClick()   // its books hold the cleared cheque as the list does
        app.pump(3_000)
        assertTrue(dialogTexts().toString(), dialogTexts().any { "In your books: ₹1,800.00" in it })
        app.dialogTap("Close")
    }

    @Test
    fun aBankStatementFileIsReadAndItsMissingLineAddedToTheBooks() {
        app.startBusiness()
        app.openPage("Cash & Bank")
        type("Account name", "Union $tag"); type("Opening balance", "1000")
        tap("Add account")
        tap("Union $tag · ₹1,000")
        type("Amount", "250")
        tap("Deposit")
        app.check("Union $tag · ₹1,250")
        app.onAllNodesWithText("Reconcile").onFirst().performClick()
        app.pump(3_000)
        assertTrue(dialogTexts().toString(), dialogTexts().any { "In your books: ₹1,250.00" in it })
        app.dialogTap("Import statement")
        app.settle(2_000)
        tap("Pick file")
        val today = LocalDate.now()
        val csv = "date,narration,amount\n$today,Cash deposit,250\n$today,NEFT Meera $tag,400\n"
        val file = Uri.parse("content://hopstock.test/statement-$tag.csv")
        shadowOf(app.activity.contentResolver).registerInputStream(file, ByteArrayInputStream(csv.toByteArray()))
        val asked = shadowOf(app.activity).peekNextStartedActivityForResult()
        shadowOf(app.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(file))
        app.settle(4_000)
        app.check("Matched 1")
        app.check("Not in books 1")
        tap("NEFT Meera $tag")
        tap("Add to books")
        app.check("Every line is done")
        app.onAllNodesWithText("←").onFirst().performClick()   // back to the reconcile dialog, which holds a text field
        app.pump(2_000)
        app.dialogTap("Close")
        app.settle(2_000)
        app.check("Union $tag · ₹1,650")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // a picked file that is no picture (an empty one too) is sent as it is
    fun anItemIsEditedWithAServicePeriodAndPhotoFoundByItBulkUpdatedDeletedAndImported() {
        app.startBusiness()
        app.openPage("Item Master")
        tap("Add item")
        app.check("Type the item's name")   // an empty name is refused
        val inr = NumberFormat.getNumberInstance(Locale("en", "IN"))
        app.check("Stock value ₹")
        val before = app.texts().first { it.startsWith("Stock value ₹") }.filter { it.isDigit() }.toLong()
        type("Item name", "Geyser $tag"); type("Sale price", "1000"); type("Opening stock", "2")
        tap("Add item")
        app.check("Stock value ₹" + inr.format(before + 2000))
        tap("Geyser $tag · ₹1000", exact = false)
        app.check("Edit Geyser $tag")
        type("Service every (days)", "180")
        val empty = File(app.activity.cacheDir, "empty-$tag.jpg").apply { writeBytes(ByteArray(0)) }
        tap("Pick photo"); app.pickFile(empty)
        tap("Save item")
        app.check("Saved — photo not sent: No photo was sent")   // an empty file is no photo
        tap("Geyser $tag · ₹1000", exact = false)
        val photo = File(app.activity.cacheDir, "geyser-$tag.jpg").apply { writeBytes("photo of geyser $tag".toByteArray()) }
        tap("Pick photo"); app.pickFile(photo)
        app.check("Photo will be saved with the product")
        tap("Save item")
        app.check("Saved with its photo ✓")
        app.check("Geyser $tag · ₹1000 · GST 5% · stock 2 · service every 180 days")
        tap("Find by photo"); app.pickFile(photo)
        app.check("100% alike")
        tap("Geyser $tag")
        app.check("Edit Geyser $tag")
        tap("Remove saved photo")
        app.check("Photo removed")
        tap("Cancel")
        tap("Find by photo"); app.pickFile(photo)
        app.check("No item with a photo like this")
        tap("Close")
        tap("Find by photo"); app.pickFile(empty)
        app.check("No photo was sent")   // nor is every item without a photo a match
        tap("Close")
        tap("Select"); tap("Geyser $tag · ₹1000", exact = false); tap("Bulk update")
        type("Sale price %", "10"); tap("Preview")
        app.check("1 item(s) would change")
        tap("Apply")
        app.check("Geyser $tag · ₹1100 · GST 5%")
        tap("Geyser $tag · ₹1100", exact = false)
        tap("Delete item")
        app.settle(2_000)
        assertTrue(app.texts().toString(), !app.shows("Geyser $tag ·"))
        tap("Import"); tap("Choose file")
        app.pickFile(File(app.activity.cacheDir, "items-$tag.csv").apply { writeText("Item Name,Sale Price,Opening Stock\nLamp $tag,250,4\n,9,9\n") })
        app.check("New: 1 · Cannot import: 1")
        tap("Save 1")
        app.check("Added 1, updated 0, skipped 0")
        tap("Close")
        tap("Select"); tap("Lamp $tag · ₹250", exact = false); tap("Delete 1")
        app.check("1 item(s) moved to the Recycle bin")
        assertTrue(app.texts().toString(), !app.shows("Lamp $tag ·"))
    }

    @Test
    fun aBankAccountIsRenamedOpensItsStatementAndIsDeleted() {
        app.startBusiness()
        app.openPage("Cash & Bank")
        type("Account name", "Kotak $tag"); type("Opening balance", "500")
        type("Account number", "5010$tag"); type("IFSC", "kkbk0000958")
        app.check("KKBK Bank — Branch 000958")   // the IFSC's bank and branch filled in
        tap("Add account")
        tap("Kotak $tag · ₹500")
        type("Account name", "Kotak Main $tag")
        tap("Save")
        app.check("Kotak Main $tag · ₹500")
        // Opened again, the account holds its number, IFSC and bank beside the new name.
        tap("Kotak Main $tag · ₹500"); tap("Kotak Main $tag · ₹500")
        listOf("Kotak Main $tag", "5010$tag", "KKBK0000958", "KKBK Bank", "Branch 000958").forEach {
            assertTrue(it, app.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty())
        }
        tap("Bank statement")
        if (app.shows("Which bank?")) app.tapBeside("Kotak Main $tag", "Which bank?")   // the button, not the name's field
        app.check("Pick the statement file your bank gave you")
        app.check("Kotak Main $tag")
        tap("←")
        tap("Delete account")
        app.settle(2_000)
        assertTrue(app.texts().toString(), !app.shows("Kotak Main $tag"))
    }

    @Test
    fun aLoanIsOpenedWithItsTermsAndAnEmiPaysItDown() {
        app.startBusiness()
        server("POST", "hop/bank-accounts", """{"name": "HDFC $tag", "opening_balance": 20000}""")
        app.openPage("Loan accounts")
        tap("Add loan")
        app.check("Type the loan's name")   // a loan without a name is refused
        type("Loan name", "Car loan $tag"); type("Lender", "SBI"); type("Principal", "100000"); type("Owed now", "80000")
        type("Interest %", "9"); type("EMI", "5000"); tap("HDFC $tag")
        tap("Add loan")
        app.check("Car loan $tag · ₹80,000")
        tap("Car loan $tag · ₹80,000")
        app.check("✓ HDFC $tag")   // the loan's bank account, its entries' too
        type("Amount", "5000")
        tap("Save entry")
        app.check("Car loan $tag · ₹75,000")
        app.openPage("Cash & Bank")
        app.check("HDFC $tag · ₹15,000")   // the EMI went out of that account
    }
}
