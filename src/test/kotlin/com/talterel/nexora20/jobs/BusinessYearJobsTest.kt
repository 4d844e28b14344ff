package com.talterel.nexora20.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.openPage
import com.talterel.nexora20.settle
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.newOwner
import com.talterel.nexora20.tap
import com.talterel.nexora20.tapBeside
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 11, job 14: the financial year close and the import of old data, each by a new owner of a firm of its own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class BusinessYearJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    private fun firmOwner(name: String) = newOwner(name, "Owner#$tag", "Oscar $tag")

    private fun fy(start: Int) = "FY %d-%02d".format(start, (start + 1) % 100)

    @Test
    fun theOwnerClosesThisFinancialYearAndTheNextOneOpens() {
        val now = LocalDate.now().let { if (it.monthValue >= 4) it.year else it.year - 1 }
        val owner = firmOwner("fy$tag")
        stubCall("hop/party-transactions", """{"txn_type":1,"txn_date":"${now - 1}-06-10","amount":500,"bill_to_name":"Old $tag"}""", owner)
        app.startBusiness("fy$tag", "Owner#$tag")
        app.openPage("Financial year")
        app.check("${fy(now - 1)} · open")   // the year of the firm's first bill
        app.check("${fy(now)} · open")
        app.tapBeside("Close", fy(now))
        app.check("Close ${fy(now)}?")
        app.tap("Close year")
        app.check("${fy(now)} · closed")
        app.check("${fy(now + 1)} · open")
        app.check("${fy(now - 1)} · open")
    }

    @Test
    fun aCloseRefusedByTheServerShowsWhyAndTheAskStaysOpen() {
        val now = LocalDate.now().let { if (it.monthValue >= 4) it.year else it.year - 1 }
        val owner = firmOwner("fc$tag")
        app.startBusiness("fc$tag", "Owner#$tag")
        app.openPage("Financial year")
        app.check("${fy(now)} · open")
        val id = Regex("\"label\": \"${fy(now)}\"[^}]*?\"id\": (\\d+)").find(stubCall("hop/financial-years", token = owner))!!.groupValues[1]
        stubCall("hop/financial-years/$id/close", "{}", owner)   // closed meanwhile on another phone
        app.tapBeside("Close", fy(now))
        app.tap("Close year")
        app.check("${fy(now)} is already closed")
        app.check("Close ${fy(now)}?")
    }

    /** An .xlsx file holding one sheet of these rows (inline strings). */
    private fun xlsx(rows: List<List<String>>): ByteArray {
        val sheet = rows.joinToString("", "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>",
            "</sheetData></worksheet>") { r ->
            "<row>" + r.mapIndexed { i, v -> "<c r=\"${'A' + i}1\" t=\"inlineStr\"><is><t>$v</t></is></c>" }.joinToString("") + "</row>"
        }
        return ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { it.putNextEntry(ZipEntry("xl/worksheets/sheet1.xml")); it.write(sheet.toByteArray()) }
        }.toByteArray()
    }

    @Test
    fun theOwnerImportsTheOldBooksFromAReport() {
        firmOwner("vy$tag")
        app.startBusiness("vy$tag", "Owner#$tag")
        app.openPage("Import old data")
        app.tap("Pick file")
        val report = xlsx(listOf(
            listOf("Date", "Invoice No", "Party Name", "Transaction Type", "Item Name", "Quantity", "Price/Unit", "Total Amount", "Received Amount"),
            listOf("01/06/2024", "S-$tag", "Meera $tag", "Sale", "Towel $tag", "2", "100", "200", "50"),
            listOf("01/06/2024", "S-$tag", "Meera $tag", "Sale", "Sheet $tag", "1", "300", "300", "50"),
            listOf("02/06/2024", "P-$tag", "Ravi $tag", "Purchase", "Towel $tag", "10", "60", "600", "0"),
            listOf("03/06/2024", "R-$tag", "Meera $tag", "Payment-In", "", "", "", "150", ""),
        ))
        val file = Uri.parse("content://hopyear.test/old-$tag.xlsx")
        shadowOf(app.activity.contentResolver).registerInputStream(file, ByteArrayInputStream(report))
        val shadow = shadowOf(app.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        app.settle(3_000)
        app.check("Parties: 2 (2 new)")
        app.check("Items: 2 new")
        app.check("Bills: Sale Invoice 1, Purchase Bill 1, Payment-In 1")
        app.tap("Import")
        app.check("Customers +1, vendors +1, items +2")
        app.check("Bills +3 (Sale Invoice 1, Purchase Bill 1, Payment-In 1), 0 updated")
        val bill = stubCall("hop/party-transactions?txn_number=S-$tag", token = NexoraAppGraph.tokenManager(app.activity).peekAccessToken())
        assertTrue(bill, "\"party_name\": \"Meera $tag\"" in bill && "\"total_amount\": 500.0" in bill && "\"balance_amount\": 450.0" in bill)
    }
}
