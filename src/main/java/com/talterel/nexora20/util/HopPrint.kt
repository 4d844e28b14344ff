package com.talterel.nexora20.util

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.FileOutputStream

/** Send a generated PDF to the Android print stack. */
object HopPrint {
    fun printPdf(context: Context, pdf: ByteArray, name: String) {
        val pm = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // Stripped so the document name built below as "$job.pdf" never ends in ".pdf.pdf".
        val job = name.removeSuffix(".pdf")
        pm.print(job, object : PrintDocumentAdapter() {
            override fun onLayout(old: PrintAttributes?, attributes: PrintAttributes?, cancel: CancellationSignal?, cb: LayoutResultCallback, extras: Bundle?) {
                if (cancel?.isCanceled == true) { cb.onLayoutCancelled(); return }
                // true reports the layout as changed, so the framework calls onWrite again after
                // each attribute change.
                cb.onLayoutFinished(
                    PrintDocumentInfo.Builder("$job.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)
            }
            override fun onWrite(pages: Array<out PageRange>?, dest: ParcelFileDescriptor, cancel: CancellationSignal?, cb: WriteResultCallback) {
                // The whole PDF is written whatever page ranges were asked for, hence ALL_PAGES;
                // use closes the stream on failure too.
                runCatching { FileOutputStream(dest.fileDescriptor).use { it.write(pdf) } }
                    .onSuccess { cb.onWriteFinished(arrayOf(PageRange.ALL_PAGES)) }
                    .onFailure { cb.onWriteFailed(it.message) }
            }
        }, PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
    }
}
