package com.talterel.nexora20.jobs

import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.talterel.nexora20.pickFile
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.checkGone
import com.talterel.nexora20.openPage
import com.talterel.nexora20.settle
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.newOwner
import com.talterel.nexora20.tap
import com.talterel.nexora20.texts
import com.talterel.nexora20.type
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Distribution module's upload of SOs, CIs and notes, and its company ledger, each in a new owner's firm from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessDistLedgerJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    /** A new owner with a workspace of its own holding the company [company]; gives its token. */
    private fun ownerWith(name: String, company: String): String =
        newOwner(name, "Owner#$tag", "Oscar $tag").also { stubCall("hop/dist/companies/add", """{"company":"$company"}""", it) }

    /** Feeds a file holding [text] to the file picker the last tap opened. */
    private fun pick(name: String, text: String) = app.pickFile(File(app.activity.cacheDir, name).apply { writeText(text) })

    /**
     * Upload SO, CI & notes. A sheet of four SOs names no company: the company is picked; a date
     * written dd/mm/yyyy is read, one that can't be read keeps its row out; the checks find one SO
     * already saved, it is unticked, and the two others are imported as the company's SOs (its
     * ledger then owes these three).
     */
    @Test
    fun aSheetOfSosIsImportedForThePickedCompany() {
        val t = ownerWith("blk$tag", "Weave $tag")
        stubCall("hop/dist/so", """{"company":"Weave $tag","so_no":"SO-C$tag","amount":5000}""", t)
        app.startBusiness("blk$tag", "Owner#$tag")
        app.openPage("Upload SO, CI & notes")
        app.tap("Pick file")
        pick("so_$tag.csv", "so_no,date,amount\nSO-A$tag,31/12/2025,12000\nSO-B$tag,2026-12-02,8000\nSO-C$tag,2026-12-03,5000\nSO-D$tag,31.12.25,100\n")
        app.check("0 of 4 rows can be saved")
        app.check("The date can't be read")
        app.tap("Weave $tag")
        app.check("3 of 4 rows can be saved")
        app.check("2025-12-31")
        app.tap("Run checks")
        app.check("⚠ SO SO-C$tag is already saved")
        app.check("3 of 4 rows pass the checks")   // 31/12/2025 is no date after today
        app.onAllNodes(isToggleable())[2].performClick()
        app.settle(1_000)
        app.tap("Import 2 rows")
        app.check("Imported 2 SO · 0 CI · 0 credit notes · 2 skipped")
        app.openPage("Company ledger & payments")
        app.check("Balance ₹25,000")
    }

    /**
     * Company ledger & payments. An SO of ₹25,000 is owed; a credit note read from its file takes
     * ₹1,500 off and its file opens; a payment of ₹3,000 takes more off; deleting the credit note
     * puts its ₹1,500 back; the company's own ledger checked against it shows what only one side holds.
     */
    @Test
    fun theCompanyLedgerTakesACreditNoteWithItsFileAndAPayment() {
        val t = ownerWith("led$tag", "Mill $tag")
        stubCall("hop/dist/so", """{"company":"Mill $tag","so_no":"SO-$tag","amount":25000}""", t)
        app.startBusiness("led$tag", "Owner#$tag")
        app.openPage("Company ledger & payments")
        app.check("Balance ₹25,000")
        app.tap("Mill $tag")
        app.check("SO SO-$tag")
        app.tap("Credit note")
        app.tap("Read the credit note file")
        pick("cn_$tag.pdf", "%PDF-1.4\nBT (Credit Note No: CN-$tag) ' (Date: 2026-12-01) ' (Amount: 1500) ' (Reason: Damaged towels) ' ET\n%%EOF\n")
        app.check("File attached · pick another")
        app.tap("Save credit note")
        app.check("Balance ₹23,500")
        app.check("Credit note CN-$tag · 2026-12-01 · ₹1,500")
        app.tap("Open file")
        val seen = mutableListOf<Intent>()
        repeat(30) { if (seen.none { it.action == Intent.ACTION_VIEW }) { seen += generateSequence { shadowOf(app.activity).nextStartedActivity }; app.settle(500) } }
        assertTrue(seen.toString(), seen.any { it.action == Intent.ACTION_VIEW && it.type == "application/pdf" })
        app.tap("Payment")
        app.type("Amount ₹", "3000")
        app.tap("Save payment")
        app.check("Balance ₹20,500")
        app.tap("Delete")
        app.check("Balance ₹22,000")
        app.tap("Check against Mill $tag's ledger")
        pick("mill_$tag.csv", "ref,date,amount\nSO-$tag,2026-12-01,25000\nINV-9$tag,2026-12-05,4000\n")
        app.check("1 of 2 entries match")
        app.check("Only in Mill $tag's: INV-9$tag · ₹4,000")
        app.check("Only in yours: Payment")
    }

    /**
     * Orders, SO & CI. An SO's date is changed (a wrong date refused first), a company invoice is
     * linked to it and the SO deleted; then another SO and the invoice are picked and deleted together.
     */
    @Test
    fun aCompanySoIsRedatedLinkedAndDeleted() {
        val t = ownerWith("sod$tag", "Sew $tag")
        val mill = Regex("\"id\": ?(\\d+)").find(stubCall("hop/vendors", null, t))!!.groupValues[1]
        stubCall("hop/dist/so", """{"company":"Sew $tag","so_no":"S1-$tag","so_date":"2026-11-01","amount":5000.5}""", t)
        stubCall("hop/dist/so", """{"company":"Sew $tag","so_no":"S2-$tag","amount":800}""", t)
        stubCall("hop/party-transactions", """{"txn_type":2,"vendor_id":$mill,"txn_number":"C1-$tag","amount":4000.5}""", t)
        app.startBusiness("sod$tag", "Owner#$tag")
        app.openPage("Orders, SO & CI")
        app.tap("SO S1-$tag · Sew $tag")
        app.check("SO S1-$tag · 2026-11-01 · ₹5000.5")
        app.tap("Change date")
        app.type("New SO date", "2026-13-40")
        app.tap("Save date")
        app.check("Type the date as YYYY-MM-DD")
        app.type("New SO date", "2026-11-02")
        app.tap("Save date")
        app.check("SO S1-$tag · 2026-11-02 · ₹5000.5")
        app.tap("Link a bill")
        app.tap("CI C1-$tag · Sew $tag")
        app.check("C1-$tag · ₹4000.5")
        app.tap("Delete SO")
        app.tap("Select")
        app.tap("SO S2-$tag · Sew $tag")
        app.tap("CI C1-$tag · Sew $tag")
        app.tap("Delete 2")
        app.check("1 SO deleted · 1 CI to the Recycle bin")
        assertTrue(app.texts().none { "S1-$tag" in it || "S2-$tag" in it })
    }

    /** Orders, SO & CI. An SO read from its PDF fills its number, date, amount and lines; a typed line is added; its lines show after a date change. */
    @Test
    fun anSoReadFromItsPdfKeepsItsLines() {
        ownerWith("sol$tag", "Loom $tag")
        app.startBusiness("sol$tag", "Owner#$tag")
        app.openPage("Orders, SO & CI")
        app.tap("Read SO PDF or photo")
        pick("so_$tag.pdf", "%PDF-1.4\nBT (SO No: SO-7$tag) ' (Date: 2026-12-01) ' (Bath towel 10 250) ' (Total: 2900) ' ET\n%%EOF\n")
        app.check("AI read 1 line(s)")
        app.check("Bath towel × 10 @ ₹250")
        app.type("Company", "Loom $tag")
        app.type("Item", "Hand towel")
        app.type("Qty", "5")
        app.type("Rate", "80")
        app.tap("Add line")
        app.tap("Save SO")
        app.check("SO SO-7$tag of Loom $tag saved")
        app.tap("SO SO-7$tag · Loom $tag")
        app.check("SO SO-7$tag · 2026-12-01 · ₹2900")
        app.tap("Change date")
        app.type("New SO date", "2026-12-02")
        app.tap("Save date")
        app.check("SO SO-7$tag · 2026-12-02 · ₹2900")
        app.check("Bath towel × 10 @ ₹250")
        app.check("Hand towel × 5 @ ₹80")
    }

    /**
     * Company ledger & payments. A payment goes to the season and category of the company's SOs picked under all seasons,
     * kept when the season filter then lists them otherwise, and shows under it.
     */
    @Test
    fun aPaymentGoesToThePickedSeasonAndCategory() {
        val t = ownerWith("bkt$tag", "Dye $tag")
        stubCall("hop/dist/so", """{"company":"Dye $tag","so_no":"A-$tag","amount":4000,"season":"SS26","category":"Towels"}""", t)
        stubCall("hop/dist/so", """{"company":"Dye $tag","so_no":"B-$tag","amount":6000,"season":"AW26","category":"Sheets"}""", t)
        stubCall("hop/dist/so", """{"company":"Dye $tag","so_no":"C-$tag","amount":2000,"season":"AW26","category":"Towels"}""", t)
        app.startBusiness("bkt$tag", "Owner#$tag")
        app.openPage("Company ledger & payments")
        app.tap("Dye $tag")
        app.tap("AW26 · Towels")
        app.tap("AW26")
        app.check("Balance ₹8,000")
        app.type("Amount ₹", "1000")
        app.tap("Save payment")
        app.check("Balance ₹7,000")
        app.check("· ₹1,000 · AW26 · Towels")
        app.tap("SS26")
        app.checkGone("₹1,000 · AW26")
    }
}
