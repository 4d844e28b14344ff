package com.talterel.nexora20.jobs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import com.talterel.nexora20.appRule
import com.talterel.nexora20.newOwner
import com.talterel.nexora20.openPage
import com.talterel.nexora20.settle
import com.talterel.nexora20.shows
import com.talterel.nexora20.startBusiness
import com.talterel.nexora20.stubCall
import com.talterel.nexora20.tapFirst
import com.talterel.nexora20.texts
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Issue "Print a bill": the bill sheet's Print makes the bill's PDF on the phone and hands it to the print service. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the pages are drawn for real on the renderer's canvases
@Config(qualifiers = "w360dp-h1280dp-xhdpi", shadows = [BusinessPrintJobsTest.PdfRenderer::class, BusinessPrintJobsTest.PrintService::class])
class BusinessPrintJobsTest {
    @get:Rule
    val app = appRule()

    private val tag = System.nanoTime().toString().takeLast(6)

    /**
     * Stands in for the phone's PDF renderer, PdfDocument's native side (Robolectric has none): each started page is a
     * canvas on a white bitmap of the page's size; writeTo writes a plain PDF, one page object per finished page with
     * its pixels as the page's image.
     */
    @Implements(PdfDocument::class)
    class PdfRenderer {
        companion object {
            var started = 0
            var written = ByteArray(0)
        }

        private var page: Bitmap? = null
        private val pages = mutableListOf<Bitmap>()
        private var closed = false

        @Implementation
        fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
            check(!closed && page == null) { if (closed) "document is closed!" else "current page not finished!" }
            started++
            val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            page = bitmap
            return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
                .apply { isAccessible = true }.newInstance(Canvas(bitmap), info)
        }

        @Implementation
        fun finishPage(finished: PdfDocument.Page) { pages += page!!; page = null }

        @Implementation
        fun writeTo(out: OutputStream) {
            check(!closed && page == null) { if (closed) "document is closed!" else "current page not finished!" }
            val pdf = ByteArrayOutputStream()
            val offsets = mutableListOf<Int>()
            fun obj(head: String, stream: ByteArray? = null) {
                offsets += pdf.size()
                pdf.write("${offsets.size} 0 obj\n$head\n".toByteArray())
                stream?.let { pdf.write("stream\n".toByteArray()); pdf.write(it); pdf.write("\nendstream\n".toByteArray()) }
                pdf.write("endobj\n".toByteArray())
            }
            pdf.write("%PDF-1.4\n".toByteArray())
            obj("<< /Type /Catalog /Pages 2 0 R >>")
            obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] /Count ${pages.size} >>")
            pages.forEachIndexed { i, b ->
                val (w, h) = b.width to b.height
                val draw = "q $w 0 0 $h 0 0 cm /P Do Q".toByteArray()
                val rgb = ByteArrayOutputStream().also { z ->
                    DeflaterOutputStream(z).use { d -> IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h) }
                        .forEach { p -> d.write(p shr 16); d.write(p shr 8); d.write(p) } }
                }.toByteArray()
                obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /P ${5 + 3 * i} 0 R >> >> /Contents ${4 + 3 * i} 0 R >>")
                obj("<< /Length ${draw.size} >>", draw)
                obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 " +
                    "/Filter /FlateDecode /Length ${rgb.size} >>", rgb)
            }
            val xref = pdf.size()
            pdf.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
                "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
            written = pdf.toByteArray()
            out.write(written)
        }

        @Implementation
        fun close() { closed = true }
    }

    /**
     * Stands in for the phone's print service (Robolectric's PrintManager has none): print() takes the job as the print
     * spooler does and runs the adapter's start, layout, write into a file and finish.
     */
    @Implements(PrintManager::class)
    class PrintService {
        companion object {
            var job = ""
            var document: PrintDocumentInfo? = null
            var pages: Array<out PageRange>? = null
            var file: File? = null
        }

        @Implementation
        fun print(jobName: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            job = jobName
            val cancel = CancellationSignal()
            adapter.onStart()
            adapter.onLayout(null, attributes, cancel, object : PrintDocumentAdapter.LayoutResultCallback() {
                override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { document = info }
            }, Bundle())
            file = File.createTempFile("print", ".pdf").apply { deleteOnExit() }.also { out ->
                ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE).use { fd ->
                    adapter.onWrite(arrayOf(PageRange.ALL_PAGES), fd, cancel, object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFinished(written: Array<out PageRange>) { pages = written }
                    })
                }
            }
            adapter.onFinish()
            return null
        }
    }

    @Test
    fun aBillIsPrintedThroughThePrintService() {
        val t = newOwner("pr$tag", "Owner#$tag", "Prema $tag")
        val lines = (1..20).joinToString(",") { """{"item_name": "Towel $it", "qty": 1, "rate": 100, "tax_pct": 5}""" }
        val number = Regex("\"txn_number\": ?\"([^\"]+)\"").find(stubCall("hop/party-transactions",
            """{"txn_type": 1, "bill_to_name": "Lata $tag", "lines": [$lines]}""", t))!!.groupValues[1]
        app.startBusiness("pr$tag", "Owner#$tag")
        app.openPage("Sale Invoices")
        app.tapFirst("Lata $tag")
        app.tapFirst("Print")
        app.settle(1_000)
        assertFalse(app.texts().toString(), app.shows("Could not print"))
        assertEquals(number, PrintService.job)
        assertEquals("$number.pdf", PrintService.document?.name)
        assertArrayEquals(arrayOf(PageRange.ALL_PAGES), PrintService.pages)
        val printed = PrintService.file!!.readBytes()
        assertArrayEquals(PdfRenderer.written, printed)     // the exporter's document, as its renderer wrote it
        assertTrue(PdfRenderer.started > 1)                 // 20 lines run onto a second page
        assertEquals(PdfRenderer.started, Regex("/Type /Page ").findAll(String(printed, Charsets.ISO_8859_1)).count())
    }
}
