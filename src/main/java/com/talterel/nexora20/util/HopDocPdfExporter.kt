package com.talterel.nexora20.util

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri

import com.talterel.nexora20.data.api.HopBusinessName
import com.talterel.nexora20.data.model.DocPreview
import com.talterel.nexora20.data.model.DocPreviewLine

import java.io.ByteArrayOutputStream
import kotlin.math.abs

/**
 * Renders a DocPreview into a PDF and saves or shares it. Drawing coordinates always use the A4
 * point grid, and A5 output is produced by scaling the canvas.
 */
object HopDocPdfExporter {
    /**
     * A4 portrait in PDF points (1/72 inch): 595 wide by 842 high.
     */
    private const val PH = 842
    private const val PW = 595

    // Page margin in points; updated from the print settings on every build.
    @Volatile
    private var margin = 28f

    /**
     * Usable width between the left and right margins, read live from the current margin. For
     * example, with margin 28 it is 595 − 56 = 539.
     */
    private val w: Float get() = PW - 2f * margin

    fun saveToDownloads(context: Context, filename: String, bytes: ByteArray): Uri? {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore. For example, "INV/12 A" becomes "INV_12_A", and ".pdf" is appended unless
        // any letter case of it is already there.
        val safeName = filename.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val name = if (safeName.endsWith(".pdf", ignoreCase = true)) safeName else "$safeName.pdf"
        DownloadNotifier.ensureChannel(context)
        return DownloadNotifier.saveToDownloads(context, name, bytes, "application/pdf")
    }

    fun buildPdfBytes(preview: DocPreview): ByteArray = VyaparPdfRenderer(preview).build()

    /**
     * Returns null, and builds nothing, when the preview has no header.
     */
    fun exportToDownloads(context: Context, preview: DocPreview): Uri? {
        val doc = preview.header ?: return null
        val safeNo = (doc.docNumber ?: "document").replace(Regex("[^A-Za-z0-9._-]"), "_")
        val bytes = buildPdfBytes(preview)
        return saveToDownloads(context, "$safeNo.pdf", bytes)
    }

    fun sharePdf(context: Context, preview: DocPreview, pdfBytes: ByteArray, filename: String) {
        // The file is written to Downloads first so there is a URI to share. If saving fails, no
        // chooser is shown.
        val uri = saveToDownloads(context, filename, pdfBytes) ?: return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the URI without holding storage permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Share PDF"))
    }

    fun sharePdf(context: Context, preview: DocPreview) {
        val doc = preview.header ?: return
        val safeNo = (doc.docNumber ?: "document").replace(Regex("[^A-Za-z0-9._-]"), "_")
        sharePdf(context, preview, buildPdfBytes(preview), "$safeNo.pdf")
    }

    private enum class ColAlign { LEFT, RIGHT, CENTER }

    /**
     * Single-use renderer: build() closes the PdfDocument, so each export needs a new instance,
     * which buildPdfBytes always creates.
     */
    private class VyaparPdfRenderer(private val preview: DocPreview) {
        private val doc = PdfDocument()
        private lateinit var canvas: Canvas
        /**
         * Placeholder only; newPage() resets y to the margin before anything is drawn.
         */
        private var y = margin
        private var pageNum = 0
        private var currentPage: PdfDocument.Page? = null
        private val inr = HopDocLayout.inrFormat()

        /**
         * An absent or unparseable accent makes parseColor throw, and the fixed blue is used
         * instead.
         */
        private val accent: Int = runCatching {
            Color.parseColor(preview.accent ?: "")
        }.getOrDefault(Color.parseColor("#1D4ED8"))
        private val ink = Color.parseColor("#0F172A")
        private val muted = Color.parseColor("#64748B")
        private val line = Color.parseColor("#CBD5E1")
        private val zebra = Color.parseColor("#F8FAFC")
        private val totalsBg = Color.parseColor("#F8FAFC")
        private val totalBar = Color.parseColor("#0F172A")

        private val pBody = tp(9.5f)
        private val pBodyBold = tp(9.5f, bold = true)
        private val pSmall = tp(8f, color = muted)
        private val pSmallBold = tp(8f, bold = true, color = muted)
        private val pSmallWhite = tp(8f, bold = true, color = Color.WHITE)
        private val pFirmName = tp(13f, bold = true, color = ink)
        private val pTitle = tp(16f, bold = true, color = accent)
        private val pWhiteBold = tp(9f, bold = true, color = Color.WHITE)

        private val fillBlue = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent; style = Paint.Style.FILL }
        private val fillZebra = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = zebra; style = Paint.Style.FILL }
        private val fillTotals = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = totalsBg; style = Paint.Style.FILL }
        private val fillTotalBar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = totalBar; style = Paint.Style.FILL }
        private val strokeBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = line; style = Paint.Style.STROKE; strokeWidth = 0.75f }
        private val strokeLight = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E2E8F0"); strokeWidth = 0.5f }

        private val print = preview.print
        /**
         * 595 × 0.7058824 = 420 and 842 × 0.7058824 ≈ 594, so the page is A5 while drawing code
         * keeps A4 coordinates.
         */
        private val pageScale = if (print?.paper == "a5") 0.7058824f else 1f
        private val pageW = (PW * pageScale).toInt()
        private val pageH = (PH * pageScale).toInt()

        private var copyLabel = ""

        /**
         * Both weight sets sum to 1.0. With the HSN column off, its 0.09 moves into the item name
         * (0.28 → 0.37), and the zero-width column is skipped by drawTextInCol.
         */
        private val colWeights = if (print?.hsnColumn == false) {
            floatArrayOf(0.04f, 0.37f, 0f, 0.08f, 0.07f, 0.12f, 0.13f, 0.19f)
        } else {
            floatArrayOf(0.04f, 0.28f, 0.09f, 0.08f, 0.07f, 0.12f, 0.13f, 0.19f)
        }
        private val headers = arrayOf("#", "Item Name", "HSN/SAC", "Qty", "Unit", "Price/Unit", "GST", "Amount")
        private val colAlign = arrayOf(
            ColAlign.CENTER, ColAlign.LEFT, ColAlign.LEFT, ColAlign.RIGHT, ColAlign.CENTER,
            ColAlign.RIGHT, ColAlign.RIGHT, ColAlign.RIGHT
        )

        /**
         * Column widths in points. For example, with w = 539, the Amount column is 0.19 × 539 ≈
         * 102.4.
         */
        private fun colWidths(): FloatArray = FloatArray(colWeights.size) { w * colWeights[it] }

        private fun colLeft(widths: FloatArray, idx: Int): Float {
            var x = margin
            for (i in 0 until idx) x += widths[i]
            return x
        }

        private fun tableRight(widths: FloatArray): Float = margin + widths.sum()

        fun build(): ByteArray {
            // Runs before any page is laid out so the print settings are in place for the
            // HopDocLayout helpers used below.
            HopDocLayout.applyPrint(preview.print)
            // Print margin in mm mapped to points at about 2.83 pt per mm: 5 → 14, 15 → 42, and
            // anything else → 28 (about 10 mm). It must be set before the first newPage(), because
            // w and every x position read it.
            margin = when (print?.marginMm) { 5 -> 14f; 15 -> 42f; else -> 28f }
            // Labelled copies are produced only when more than one label is given. Otherwise a
            // single copy is drawn with no label.
            val copies = print?.copyLabels?.takeIf { it.size > 1 } ?: listOf("")
            copies.forEach { label ->
                copyLabel = label
                buildOneCopy()
            }
            // writeTo must come before close; after close the document can no longer be written.
            return ByteArrayOutputStream().use { out ->
                doc.writeTo(out)
                doc.close()
                out.toByteArray()
            }
        }

        private fun buildOneCopy() {
            // Each copy starts on a fresh page. Page numbers keep counting across copies.
            newPage()
            if (copyLabel.isNotBlank()) {
                // Drawn inside the margin band, just above the page frame.
                drawTextRight(copyLabel, PW - margin, margin - 4f, tp(8f, bold = true, color = Color.parseColor("#475569")))
            }
            drawPageFrame()
            if (HopDocLayout.isTaxInvoice(preview) && copyLabel.isBlank()) drawTaxBadge()
            drawFirmHeader()
            drawDocTitle()
            drawMetaColumns()

            if (HopCommercialDocLayout.isCommercial(preview)) {
                drawIntroNotes()
                drawCommercialItemsTable()
            } else {
                drawItemsTable()
                drawHsnSummary()
            }

            drawBottomSection()
            drawSignatory()
            drawFooterText()
            finishCurrentPage()
        }

        /**
         * PdfDocument allows only one open page, so the current page must be finished before
         * another is started and before writeTo.
         */
        private fun finishCurrentPage() {
            currentPage?.let { doc.finishPage(it) }
            currentPage = null
        }

        private fun newPage() {
            finishCurrentPage()
            pageNum++
            val page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create())
            currentPage = page
            canvas = page.canvas
            // Each page has its own canvas, so the A5 scale is applied again on every page.
            if (pageScale != 1f) canvas.scale(pageScale, pageScale)
            y = margin
        }

        private fun tp(size: Float, bold: Boolean = false, color: Int = ink): Paint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size
                typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
                setColor(color)
            }

        private fun drawTextInCol(
            text: String,
            widths: FloatArray,
            col: Int,
            baseline: Float,
            paint: Paint,
            align: ColAlign = colAlign[col],
            padding: Float = 4f
        ) {
            val left = colLeft(widths, col)
            val colW = widths[col]
            // Zero-width columns, such as HSN when it is turned off, draw nothing.
            if (colW < 1f) return
            // Blank cells show an em dash so empty columns still read as deliberate.
            val t = text.ifBlank { "—" }
            when (align) {
                ColAlign.LEFT -> canvas.drawText(t, left + padding, baseline, paint)
                // Right and centre alignment do not clip, so text wider than the column spills to
                // the left.
                ColAlign.RIGHT -> {
                    val tw = paint.measureText(t)
                    canvas.drawText(t, left + colW - padding - tw, baseline, paint)
                }
                ColAlign.CENTER -> {
                    val tw = paint.measureText(t)
                    canvas.drawText(t, left + (colW - tw) / 2f, baseline, paint)
                }
            }
        }

        private fun drawTextRight(text: String, rightX: Float, baseline: Float, paint: Paint) {
            canvas.drawText(text, rightX - paint.measureText(text), baseline, paint)
        }

        private fun drawPageFrame() {
            canvas.drawRect(
                RectF(margin - 2f, margin - 2f, PW - margin + 2f, PH - margin + 2f),
                strokeBorder
            )
        }

        private fun drawTaxBadge() {
            drawTextRight("ORIGINAL FOR RECIPIENT", PW - margin, y + 8f, pBodyBold)
        }

        private fun drawFirmHeader() {
            val firm = preview.firm
            val logo = HopDocLayout.decodeLogoBitmap(firm?.logoUrl)
            val logoSize = 68f

            print?.header?.takeIf { it.isNotBlank() }?.let { printHdr ->
                val hp = tp(10f, bold = true)
                canvas.drawText(printHdr, (PW - hp.measureText(printHdr)) / 2f, y + 10f, hp)
                y += 16f
            }

            // Text starts 14 pt below the block top. The logo sits at the top right from y itself,
            // so the two share the same band.
            var ty = y + 14f
            canvas.drawText(firm?.name?.ifBlank { HopBusinessName.label() } ?: HopBusinessName.label(), margin, ty, pFirmName)
            ty += 15f

            firm?.address?.takeIf { it.isNotBlank() }?.let { addr ->
                for (line in forEachLine(addr)) {
                    for (sub in HopDocLayout.wrapText(line, 62)) {
                        canvas.drawText(sub, margin, ty, pSmall)
                        ty += 10f
                    }
                }
            }
            firm?.phone?.takeIf { it.isNotBlank() }?.let {
                canvas.drawText("Phone no. : $it", margin, ty, pSmall); ty += 10f
            }
            firm?.email?.takeIf { it.isNotBlank() }?.let {
                canvas.drawText("Email : $it", margin, ty, pSmall); ty += 10f
            }
            firm?.gstin?.takeIf { it.isNotBlank() }?.let {
                canvas.drawText("GSTIN : $it", margin, ty, pSmall); ty += 10f
            }
            firm?.state?.takeIf { it.isNotBlank() }?.let {
                canvas.drawText("State: $it", margin, ty, pSmall); ty += 10f
            }

            if (logo != null) {
                val logoRect = RectF(PW - margin - logoSize, y, PW - margin, y + logoSize)
                canvas.drawRect(logoRect, strokeBorder)
                canvas.drawBitmap(logo, null, RectF(logoRect.left + 4f, logoRect.top + 4f, logoRect.right - 4f, logoRect.bottom - 4f), null)
                // The section ends below whichever is taller, the text lines or the 68 pt logo
                // plus 6 pt.
                ty = maxOf(ty, logoRect.bottom + 6f)
            }
            y = ty + 8f
        }

        private fun drawDocTitle() {
            val doc = preview.header
            val title = doc?.docTitle ?: "Document"
            val tw = pTitle.measureText(title)
            canvas.drawText(title, (PW - tw) / 2f, y + 16f, pTitle)
            y += 26f
            canvas.drawLine(margin, y, PW - margin, y, strokeLight)
            y += 14f
        }

        private fun drawMetaColumns() {
            val doc = preview.header
            val party = preview.party
            val docTitle = doc?.docTitle ?: "Document"
            val forLabel = HopDocLayout.forLabel(docTitle)
            val rightX = PW - margin
            // The left (party) and right (document details) columns advance independently, and y
            // resumes below the taller one.
            var leftY = y + 10f
            var rightY = y + 10f

            canvas.drawText(forLabel.uppercase(), margin, leftY, pSmallBold); leftY += 12f
            canvas.drawText(party?.billingName ?: party?.name ?: "—", margin, leftY, pBodyBold); leftY += 12f
            party?.address?.takeIf { it.isNotBlank() }?.let { addr ->
                for (line in forEachLine(addr)) {
                    for (sub in HopDocLayout.wrapText(line, 50)) {
                        canvas.drawText(sub, margin, leftY, pSmall); leftY += 10f
                    }
                }
            }
            party?.phone?.takeIf { it.isNotBlank() }?.let {
                canvas.drawText("Contact No. : $it", margin, leftY, pSmall); leftY += 10f
            }
            party?.gstin?.takeIf { it.isNotBlank() }?.let {
                canvas.drawText("GSTIN : $it", margin, leftY, pSmall); leftY += 10f
            }
            party?.state?.takeIf { it.isNotBlank() }?.let {
                canvas.drawText("State: $it", margin, leftY, pSmall); leftY += 10f
            }

            drawTextRight("${docTitle.uppercase()} DETAILS", rightX, rightY, pSmallBold); rightY += 12f
            drawTextRight("$docTitle No. : ${doc?.docNumber ?: "—"}", rightX, rightY, pSmall); rightY += 10f
            val dateStr = HopDocLayout.vyaparDate(doc?.docDate) +
                (doc?.txnTime?.takeIf { it.isNotBlank() }?.let { "  $it" } ?: "")
            drawTextRight("Date : $dateStr", rightX, rightY, pSmall); rightY += 10f
            doc?.poNumber?.takeIf { it.isNotBlank() }?.let {
                drawTextRight("PO No. : $it", rightX, rightY, pSmall); rightY += 10f
            }
            party?.state?.takeIf { it.isNotBlank() }?.let {
                drawTextRight("Place of supply: $it", rightX, rightY, pSmall); rightY += 10f
            }

            y = maxOf(leftY, rightY) + 10f
        }

        private fun drawIntroNotes() {
            val notes = preview.header?.notes?.takeIf { it.isNotBlank() } ?: return
            for (line in HopDocLayout.wrapText(notes, 95)) {
                canvas.drawText(line, margin, y + 10f, pBody)
                y += 11f
            }
            y += 8f
        }

        private fun drawCommercialItemsTable() {
            val lines = preview.lines ?: emptyList()
            if (lines.isEmpty()) {
                canvas.drawText("No line items.", margin, y + 12f, pSmall)
                y += 20f
                return
            }
            val cHeaders = arrayOf("Sl.", "Item Description", "Qty.", "Unit", "Project Rate", "Amount", "Discount", "GST %", "Amount")
            val cAlign = arrayOf(
                ColAlign.CENTER, ColAlign.LEFT, ColAlign.RIGHT, ColAlign.CENTER, ColAlign.RIGHT,
                ColAlign.RIGHT, ColAlign.CENTER, ColAlign.CENTER, ColAlign.RIGHT
            )
            // Row numbers restart at 1 in each section, and the grand total is the sum of section
            // totals, not of the per-line figures.
            val sections = HopCommercialDocLayout.groupSections(lines)
            var grandTotal = 0.0
            val cWidths = run {
                // These weights also sum to 1.0 across the nine columns.
                val weights = floatArrayOf(0.04f, 0.26f, 0.07f, 0.06f, 0.10f, 0.11f, 0.08f, 0.07f, 0.21f)
                FloatArray(weights.size) { w * weights[it] }
            }
            fun cHeader(atY: Float): Float {
                val h = 20f
                drawTableGrid(cWidths, atY, h, fillBlue)
                cHeaders.forEachIndexed { i, hdr -> drawTextInCol(hdr, cWidths, i, atY + 14f, pSmallWhite, cAlign[i]) }
                return atY + h
            }

            y = cHeader(y)
            for (sec in sections) {
                // A section is started only with at least 120 pt left above the bottom margin, so
                // its title does not end a page alone.
                if (y > PH - margin - 120f) {
                    newPage(); drawPageFrame(); y = cHeader(margin + 6f)
                }
                val secH = 18f
                canvas.drawRect(margin, y, tableRight(cWidths), y + secH, fillZebra)
                canvas.drawRect(margin, y, tableRight(cWidths), y + secH, strokeBorder)
                canvas.drawText(sec.title, margin + 4f, y + 12f, pBodyBold)
                y += secH
                sec.lines.forEachIndexed { idx, ln ->
                    val calc = HopCommercialDocLayout.calcLine(ln)
                    val rowH = 18f
                    // A row that would come within 100 pt of the bottom margin moves to a new
                    // page, where the frame and column header are redrawn.
                    if (y + rowH > PH - margin - 100f) {
                        newPage(); drawPageFrame(); y = cHeader(margin + 6f)
                    }
                    val rowTop = y
                    drawTableGrid(cWidths, rowTop, rowH, if (idx % 2 == 1) fillZebra else null)
                    val base = y + 12f
                    drawTextInCol((idx + 1).toString(), cWidths, 0, base, pSmall, ColAlign.CENTER)
                    drawTextInCol(ln.itemName ?: "Item", cWidths, 1, base, pSmall)
                    drawTextInCol(HopCommercialDocLayout.qtyLabel(ln.qty ?: 0.0), cWidths, 2, base, pSmall, ColAlign.RIGHT)
                    drawTextInCol((ln.unit ?: "MTR").take(6), cWidths, 3, base, pSmall, ColAlign.CENTER)
                    drawTextInCol(HopDocLayout.money(ln.rate, inr), cWidths, 4, base, pSmall, ColAlign.RIGHT)
                    drawTextInCol(HopDocLayout.money(calc.gross, inr), cWidths, 5, base, pSmall, ColAlign.RIGHT)
                    drawTextInCol(HopCommercialDocLayout.pctLabel(ln.discountPct ?: 0.0), cWidths, 6, base, pSmall, ColAlign.CENTER)
                    drawTextInCol(HopCommercialDocLayout.pctLabel(ln.taxPct ?: 0.0), cWidths, 7, base, pSmall, ColAlign.CENTER)
                    drawTextInCol(HopDocLayout.money(calc.net, inr), cWidths, 8, base, pBodyBold, ColAlign.RIGHT)
                    y += rowH
                }
                val subH = 18f
                drawTableGrid(cWidths, y, subH, fillZebra)
                // The label is placed from the Discount column so it sits next to the amount in
                // the last column.
                canvas.drawText("TOTAL:", colLeft(cWidths, 6) + 4f, y + 12f, pBodyBold)
                drawTextInCol(HopDocLayout.money(sec.sectionTotal, inr), cWidths, 8, y + 12f, pBodyBold, ColAlign.RIGHT)
                y += subH + 4f
                grandTotal += sec.sectionTotal
            }

            val gH = 22f
            drawTableGrid(cWidths, y, gH, fillTotalBar)
            canvas.drawText("GRAND TOTAL:", margin + 4f, y + 15f, pWhiteBold)
            drawTextInCol(HopDocLayout.money(grandTotal, inr), cWidths, 8, y + 15f, pWhiteBold, ColAlign.RIGHT)
            y += gH + 10f
        }

        /**
         * Draws the outer border plus a divider after every column except the last; the border
         * covers the right edge.
         */
        private fun drawTableGrid(cols: FloatArray, top: Float, height: Float, fill: Paint? = null) {
            val right = tableRight(cols)
            if (fill != null) canvas.drawRect(margin, top, right, top + height, fill)
            canvas.drawRect(margin, top, right, top + height, strokeBorder)
            var x = margin
            for (i in 0 until cols.size - 1) {
                x += cols[i]
                canvas.drawLine(x, top, x, top + height, strokeLight)
            }
        }

        private fun drawItemsTable() {
            val lines = preview.lines ?: emptyList()
            val colW = colWidths()

            fun drawItemsHeader(atY: Float): Float {
                val headH = 20f
                drawTableGrid(colW, atY, headH, fillBlue)
                // Header labels are all left-aligned, unlike the per-column alignment used in the
                // body rows.
                headers.forEachIndexed { i, h -> drawTextInCol(h, colW, i, atY + 14f, pSmallWhite, ColAlign.LEFT) }
                return atY + headH
            }

            // Must mirror drawItemCell: the same wrap widths (32 and 34), 10 pt per name line and
            // 9 pt per description or discount line. For example, 2 name lines, 1 description line
            // and a discount give 8 + 20 + 6 + 18 = 52 pt, with a minimum of 22.
            fun measureRowHeight(ln: DocPreviewLine): Float {
                val nameLines = HopDocLayout.wrapText(ln.itemName ?: "Item", 32).size
                val descLines = ln.description?.takeIf { it.isNotBlank() }?.let {
                    HopDocLayout.wrapText(it, 34).size
                } ?: 0
                // Amounts at or below 0.009 count as zero, so rounding residue does not add a row;
                // the same threshold is used throughout.
                val discLine = if ((ln.ownDiscount ?: 0.0) > 0.009) 1 else 0
                val secondaryLines = descLines + discLine
                return maxOf(22f, 8f + nameLines * 10f + 6f + secondaryLines * 9f)
            }

            fun ownDiscountText(ln: DocPreviewLine): String? {
                val disc = ln.ownDiscount ?: 0.0
                if (disc <= 0.009) return null
                val gross = (ln.qty ?: 0.0) * (ln.rate ?: 0.0)
                // The percentage is omitted when qty × rate is zero, to avoid dividing by zero.
                // For example, a discount of 50 on 2 × 500 shows "(5%)".
                val pct = if (gross > 0.009) " (${HopDocLayout.pct(disc / gross * 100)}%)" else ""
                return "Discount − ${HopDocLayout.money(disc, inr)}$pct"
            }

            fun drawItemCell(ln: DocPreviewLine, startBaseline: Float) {
                var ty = startBaseline
                val nameX = colLeft(colW, 1) + 4f
                HopDocLayout.wrapText(ln.itemName ?: "Item", 32).forEach { line ->
                    canvas.drawText(line, nameX, ty, pBody)
                    ty += 10f
                }
                ln.description?.takeIf { it.isNotBlank() }?.let { desc ->
                    HopDocLayout.wrapText(desc, 34).forEach { line ->
                        canvas.drawText(line, nameX, ty, pSmall)
                        ty += 9f
                    }
                }
                ownDiscountText(ln)?.let { disc ->
                    canvas.drawText(disc, nameX, ty, pSmall)
                    ty += 9f
                }
            }

            // With no lines, neither the header nor the totals row is drawn.
            if (lines.isEmpty()) {
                canvas.drawText("No line items in this document.", margin, y + 12f, pSmall)
                y += 24f
                return
            }
            y = drawItemsHeader(y)
            var totalQty = 0.0
            var totalTax = 0.0
            var totalAmt = 0.0

            lines.forEachIndexed { idx, ln ->
                val rowH = measureRowHeight(ln)
                // Rows are moved to a new page when their bottom would come within 200 pt of the
                // bottom margin.
                if (y + rowH > PH - margin - 200f) {
                    newPage()
                    drawPageFrame()
                    y = drawItemsHeader(margin + 6f)
                }
                drawTableGrid(colW, y, rowH, if (idx % 2 == 1) fillZebra else null)
                val qty = ln.qty ?: 0.0
                val rate = HopDocLayout.lineRate(ln)
                val taxPct = ln.taxPct ?: 0.0
                val taxAmt = ln.taxAmount ?: 0.0
                val total = ln.lineTotal ?: 0.0
                // Footer totals are sums of the per-line values, independent of preview.totals.
                totalQty += qty
                totalTax += taxAmt
                totalAmt += total
                val base = y + 13f
                drawTextInCol((idx + 1).toString(), colW, 0, base, pSmall, ColAlign.CENTER)
                drawItemCell(ln, base)
                drawTextInCol(ln.hsn ?: "", colW, 2, base, pSmall)
                drawTextInCol(HopDocLayout.qty(qty), colW, 3, base, pSmall, ColAlign.RIGHT)
                drawTextInCol((ln.unit ?: "Pcs").take(8), colW, 4, base, pSmall, ColAlign.CENTER)
                drawTextInCol(HopDocLayout.money(rate, inr), colW, 5, base, pSmall, ColAlign.RIGHT)
                val taxLabel = if (taxPct > 0) {
                    "${HopDocLayout.money(taxAmt, inr)} (${HopDocLayout.pct(taxPct)}%)"
                } else {
                    HopDocLayout.money(taxAmt, inr)
                }
                drawTextInCol(taxLabel, colW, 6, base, pSmall, ColAlign.RIGHT)
                drawTextInCol(HopDocLayout.money(total, inr), colW, 7, base, pBodyBold, ColAlign.RIGHT)
                y += rowH
            }

            val footH = 20f
            drawTableGrid(colW, y, footH, fillZebra)
            val fb = y + 14f
            canvas.drawText("Total", colLeft(colW, 1) + 4f, fb, pBodyBold)
            drawTextInCol(HopDocLayout.qty(totalQty), colW, 3, fb, pBodyBold, ColAlign.RIGHT)
            drawTextInCol(HopDocLayout.money(totalTax, inr), colW, 6, fb, pBodyBold, ColAlign.RIGHT)
            drawTextInCol(HopDocLayout.money(totalAmt, inr), colW, 7, fb, pBodyBold, ColAlign.RIGHT)
            y += footH + 12f
        }

        private fun drawBottomSection() {
            val totals = preview.totals
            val doc = preview.header
            val firm = preview.firm
            val docTitle = doc?.docTitle ?: "Document"
            // The totals card and text blocks need about 240 pt. If that much space is not left,
            // they start on a new page.
            if (y > PH - margin - 240f) { newPage(); drawPageFrame(); y = margin + 12f }

            // The left 56% of the width holds the text blocks. The card starts 10 pt to the right
            // of that; with w = 539 the card is at x ≈ 339.8 and is about 227.2 wide.
            val leftMax = w * 0.56f
            val boxX = margin + leftMax + 10f
            val boxW = PW - margin - boxX
            var leftY = y
            val boxTopY = y

            doc?.notes?.takeIf { it.isNotBlank() && !HopCommercialDocLayout.isCommercial(preview) }?.let { notes ->
                canvas.drawText("DESCRIPTION", margin, leftY, pSmallBold); leftY += 11f
                // Notes are capped at 6 source lines, terms at 8 and delivery at 3, each before
                // wrapping.
                notes.lineSequence().take(6).forEach { line ->
                    HopDocLayout.wrapText(line, 54).forEach { sub ->
                        canvas.drawText(sub, margin, leftY, pSmall); leftY += 10f
                    }
                }
                leftY += 8f
            }
            totals?.amountInWords?.takeIf { it.isNotBlank() }?.let { words ->
                canvas.drawText("${docTitle.uppercase()} AMOUNT IN WORDS", margin, leftY, pSmallBold); leftY += 11f
                HopDocLayout.wrapText(words, 54).forEach { line ->
                    canvas.drawText(line, margin, leftY, pBody); leftY += 10f
                }
                leftY += 8f
            }
            preview.terms?.takeIf { it.isNotBlank() }?.let { terms ->
                canvas.drawText("TERMS AND CONDITIONS", margin, leftY, pSmallBold); leftY += 11f
                terms.lineSequence().take(8).forEach { line ->
                    HopDocLayout.wrapText(line, 54).forEach { sub ->
                        canvas.drawText(sub, margin, leftY, pSmall); leftY += 10f
                    }
                }
                leftY += 8f
            }
            preview.deliveryTerms?.takeIf { it.isNotBlank() }?.let { del ->
                canvas.drawText("DELIVERY", margin, leftY, pSmallBold); leftY += 11f
                del.lineSequence().take(3).forEach { line ->
                    canvas.drawText(line.take(65), margin, leftY, pSmall); leftY += 10f
                }
            }

            val mRow = 14f
            val pad = 8f
            val headerExtra = 16f
            val footerExtra = 36f
            // The card height is computed before drawing, so every row counted here must match a
            // row drawn below. The count starts at 1 for Sub Total.
            var rowCount = 1
            val gstRows = preview.gstSplit ?: emptyList()
            // The GST rows follow the same precedence as the drawing below: the explicit split
            // first, then the per-rate breakdown of the lines, then a single total-tax row.
            val gstCount = if (gstRows.isNotEmpty()) gstRows.size else
                maxOf(HopDocLayout.taxBreakdown(preview.lines ?: emptyList()).size,
                    if ((totals?.taxTotal ?: 0.0) > 0.009) 1 else 0)
            rowCount += gstCount
            if ((totals?.discountAmount ?: 0.0) > 0.009) rowCount++
            val preTaxDisc = totals?.preTaxDiscount ?: 0.0
            // A pre-tax discount adds two rows (Items value and Bill discount), and shipping adds
            // two (Freight and Taxable value).
            if (preTaxDisc > 0.009) rowCount += 2
            val shipAmt = totals?.shippingAmount ?: 0.0
            if (shipAmt > 0.009) rowCount += 2
            if (abs(totals?.roundOff ?: 0.0) > 0.009) rowCount++
            if ((totals?.tcsAmount ?: 0.0) > 0.009) rowCount++
            if ((doc?.balanceAmount ?: 0.0) > 0.009) rowCount++
            val cardH = headerExtra + rowCount * mRow + footerExtra
            // Height = 16 + rows × 14 + 36. For example, Sub Total, two GST rows and a round-off
            // give 16 + 56 + 36 = 108 pt. The 36 covers the 4 pt gap, the 26 pt total bar and the
            // Balance Due baseline.
            canvas.drawRoundRect(RectF(boxX, boxTopY, boxX + boxW, boxTopY + cardH), 4f, 4f, fillTotals)
            canvas.drawRoundRect(RectF(boxX, boxTopY, boxX + boxW, boxTopY + cardH), 4f, 4f, strokeBorder)
            var ry = boxTopY + headerExtra
            val xL = boxX + pad
            val xR = boxX + boxW - pad

            // The value before the bill discount is rebuilt as subTotal plus the discount.
            if (preTaxDisc > 0.009) {
                val beforeDisc = (totals?.subTotal ?: 0.0) + preTaxDisc
                drawTotRow(levelX1 = xL, rightEdge = xR, rowY = ry, label = "Items value", value = HopDocLayout.money(beforeDisc, inr)); ry += mRow
                drawTotRow(levelX1 = xL, rightEdge = xR, rowY = ry, label = "Bill discount (before GST)", value = "− ${HopDocLayout.money(preTaxDisc, inr)}"); ry += mRow
            }
            drawTotRow(levelX1 = xL, rightEdge = xR, rowY = ry, label = "Sub Total", value = HopDocLayout.money(totals?.subTotal, inr)); ry += mRow
            if (shipAmt > 0.009) {
                drawTotRow(levelX1 = xL, rightEdge = xR, rowY = ry, label = "Freight / Shipping", value = HopDocLayout.money(shipAmt, inr)); ry += mRow
                drawTotRow(levelX1 = xL, rightEdge = xR, rowY = ry, label = "Taxable value", value = HopDocLayout.money((totals?.subTotal ?: 0.0) + shipAmt, inr)); ry += mRow
            }
            when {
                gstRows.isNotEmpty() -> gstRows.forEach { row ->
                    drawTotRow(levelX1 = xL, rightEdge = xR, rowY = ry, label = row.label, value = HopDocLayout.money(row.amount, inr)); ry += mRow
                }
                HopDocLayout.taxBreakdown(preview.lines ?: emptyList()).isNotEmpty() -> {
                    HopDocLayout.taxBreakdown(preview.lines ?: emptyList()).forEach { (rate, amount) ->
                        drawTotRow(levelX1 = xL, rightEdge = xR, rowY = ry, label = "GST@${HopDocLayout.pct(rate)}%", value = HopDocLayout.money(amount, inr)); ry += mRow
                    }
                }
                (totals?.taxTotal ?: 0.0) > 0.009 -> {
                    val lbl = if ((totals?.taxPct ?: 0.0) > 0) "GST@${HopDocLayout.pct(totals?.taxPct ?: 0.0)}%" else "Tax"
                    drawTotRow(levelX1 = xL, rightEdge = xR, rowY = ry, label = lbl, value = HopDocLayout.money(totals?.taxTotal, inr)); ry += mRow
                }
            }
            totals?.discountAmount?.takeIf { it > 0.009 }?.let { d ->
                drawTotRow(levelX1 = xL, rightEdge = xR, rowY = ry, label = "Discount", value = "− ${HopDocLayout.money(d, inr)}"); ry += mRow
            }
            totals?.tcsAmount?.takeIf { it > 0.009 }?.let { tcs ->
                drawTotRow(levelX1 = xL, rightEdge = xR, rowY = ry, label = "TCS @${HopDocLayout.pct(totals.tcsPct ?: 0.0)}%", value = HopDocLayout.money(tcs, inr)); ry += mRow
            }
            totals?.roundOff?.takeIf { abs(it) > 0.009 }?.let { d ->
                drawTotRow(levelX1 = xL, rightEdge = xR, rowY = ry, label = "Round off", value = HopDocLayout.money(d, inr)); ry += mRow
            }
            // The bar is drawn 1 pt in from each side so the card's rounded border stays visible.
            val barTop = ry + 4f
            val barH = 26f
            canvas.drawRect(boxX + 1f, barTop, boxX + boxW - 1f, barTop + barH, fillTotalBar)
            // Falls back to the header's total amount when the totals have no grand total.
            val grand = HopDocLayout.money(totals?.grandTotal ?: doc?.totalAmount, inr)
            canvas.drawText("Total", xL + 4f, barTop + 17f, pWhiteBold)
            drawTextRight(grand, xR - 4f, barTop + 17f, pWhiteBold)
            ry = barTop + barH + 8f
            // Drawn below the bar, but it was counted in rowCount, so its baseline still falls
            // inside the card.
            doc?.balanceAmount?.takeIf { it > 0.009 }?.let { bal ->
                drawTotRow(levelX1 = xL, rightEdge = xR, rowY = ry, label = "Balance Due", value = HopDocLayout.money(bal, inr)); ry += mRow
            }
            leftY = maxOf(leftY, ry) + 10f

            // The bank block appears only when the bank name, account, IFSC or holder is
            // non-blank; a branch alone does not show it.
            val bankBlock = sequenceOf(firm?.bankName, firm?.bankAccount, firm?.bankIfsc, firm?.bankHolder)
                .any { !it.isNullOrBlank() }
            var payY = leftY
            if (bankBlock) {
                canvas.drawText("PAY TO:", margin, payY, pSmallBold); payY += 12f
                firm?.bankName?.let { d -> canvas.drawText("Bank Name : $d", margin, payY, pSmall); payY += 10f }
                firm?.bankAccount?.let { d -> canvas.drawText("Bank Account No. : $d", margin, payY, pSmall); payY += 10f }
                firm?.bankIfsc?.let { d -> canvas.drawText("Bank IFSC code : $d", margin, payY, pSmall); payY += 10f }
                firm?.bankBranch?.takeIf { it.isNotBlank() }?.let { d -> canvas.drawText("Branch : ${d.take(90)}", margin, payY, pSmall); payY += 10f }
                firm?.bankHolder?.let { d -> canvas.drawText("Account holder's name : $d", margin, payY, pSmall); payY += 10f }
            }
            // y continues below whichever is lower, the bank lines or the totals card.
            y = maxOf(payY, ry + 10f)
        }

        private fun drawTotRow(levelX1: Float, rightEdge: Float, rowY: Float, label: String, value: String) {
            canvas.drawText(label, levelX1, rowY, pSmall)
            drawTextRight(value, rightEdge, rowY, pBodyBold)
        }

        private fun drawSignatory() {
            // qrPng holds bare base64, so it is wrapped as a PNG data URI before decoding.
            val qrBmp = HopDocLayout.decodeDataUriBitmap(
                preview.upi?.qrPng?.let { "data:image/png;base64,$it" }
            )
            if (qrBmp != null) {
                // Clamped so the 72 pt code ends 14 pt above the bottom margin, even when y is
                // already near the page end.
                val qrY = minOf(PH - margin - 86f, y + 10f)
                val qrSize = 72f
                canvas.drawBitmap(qrBmp, null, RectF(margin, qrY, margin + qrSize, qrY + qrSize), null)
                canvas.drawText("Scan to pay by UPI", margin + qrSize + 8f, qrY + 30f, pBodyBold)
                val qrAmt = HopDocLayout.money(preview.upi?.amount)
                canvas.drawText("${preview.upi?.upiId ?: ""} · $qrAmt", margin + qrSize + 8f, qrY + 44f, pSmall)
            }
            val firm = preview.firm
            val firmName = firm?.name?.ifBlank { HopBusinessName.label() } ?: HopBusinessName.label()
            val sigBmp = HopDocLayout.decodeDataUriBitmap(preview.firm?.signatureUrl)
            val sigW = 150f
            val sigRight = PW - margin
            val sigLeft = sigRight - sigW
            // The signature sits at the right and the QR at the left, so both can share the same
            // vertical band. The clamp keeps the "Authorized Signatory" line above the bottom
            // margin.
            val sigY = minOf(PH - margin - 56f, y + 24f)
            drawTextRight("For : $firmName", sigRight, sigY, pSmall)
            if (sigBmp != null) {
                canvas.drawBitmap(sigBmp, null, RectF(sigLeft + 10f, sigY + 6f, sigRight - 10f, sigY + 38f), null)
                canvas.drawLine(sigLeft, sigY + 42f, sigRight, sigY + 42f, strokeBorder)
                canvas.drawText("Authorized Signatory", sigLeft, sigY + 54f, pBodyBold)
            } else {
                canvas.drawLine(sigLeft, sigY + 32f, sigRight, sigY + 32f, strokeBorder)
                canvas.drawText("Authorized Signatory", sigLeft, sigY + 44f, pBodyBold)
            }
        }

        private fun drawHsnSummary() {
            val rows = preview.hsnSummary ?: emptyList()
            if (rows.isEmpty()) return
            // Needs 60 pt plus 12 pt per row; otherwise the whole summary moves to a new page,
            // since it never breaks mid-table.
            if (y > PH - margin - 60f - rows.size * 12f) {
                newPage(); drawPageFrame(); y = margin + 12f
            }
            val hsnInr = HopDocLayout.inrFormat()
            y += 6f
            canvas.drawText("HSN-WISE TAX SUMMARY", margin, y, pSmallBold)
            y += 12f

            val rightEdge = PW - margin
            // Column right edges are at 40%, 70% and 100% of the width. The second tax column is
            // right-aligned at 85% (c3 + 15%).
            val c2 = margin + w * 0.40f
            val c3 = margin + w * 0.70f
            val c4 = rightEdge
            val half = w * 0.15f

            // interstate true shows IGST only, false splits the tax into CGST and SGST, and null
            // shows one combined GST column.
            val hdrs = when (preview.interstate) {
                true -> listOf("HSN/SAC", "Taxable value", "IGST", "", "Total tax")
                false -> listOf("HSN/SAC", "Taxable value", "CGST", "SGST", "Total tax")
                else -> listOf("HSN/SAC", "Taxable value", "GST", "", "Total tax")
            }
            canvas.drawText(hdrs[0], margin + 4f, y, pSmallBold)
            drawTextRight(hdrs[1], c2 - 4f, y, pSmallBold)
            drawTextRight(hdrs[2], c3 - 4f, y, pSmallBold)
            if (hdrs[3].isNotBlank()) drawTextRight(hdrs[3], c3 + half, y, pSmallBold)
            drawTextRight(hdrs[4], c4 - 4f, y, pSmallBold)
            y += 4f
            canvas.drawLine(margin, y, margin + w, y, strokeLight)
            y += 10f

            rows.forEach { row ->
                val halfRate = HopDocLayout.pct(row.taxPct / 2.0)
                val taxLine = when (preview.interstate) {
                    true -> "${HopDocLayout.pct(row.taxPct)}% ${HopDocLayout.money(row.igst, hsnInr)}"
                    false -> "$halfRate% ${HopDocLayout.money(row.cgst, hsnInr)}"
                    else -> "${HopDocLayout.pct(row.taxPct)}% ${HopDocLayout.money(row.gst, hsnInr)}"
                }
                val sgstLine = when (preview.interstate) {
                    false -> "$halfRate% ${HopDocLayout.money(row.sgst, hsnInr)}"
                    else -> ""
                }
                canvas.drawText(row.hsn, margin + 4f, y, pSmall)
                drawTextRight(HopDocLayout.money(row.taxable, hsnInr), c2 - 4f, y, pSmall)
                drawTextRight(taxLine, c3 - 4f, y, pSmall)
                if (sgstLine.isNotBlank()) drawTextRight(sgstLine, c3 + half, y, pSmall)
                drawTextRight(
                    HopDocLayout.money(row.totalTax, hsnInr) +
                        if (row.cess > 0.009) " (cess ${HopDocLayout.money(row.cess, hsnInr)})" else "",
                    c4 - 4f,
                    y,
                    pSmall
                )
                y += 12f
            }
            y += 6f
        }

        /**
         * Yields trimmed, non-blank lines only, so blank lines in an address add no vertical
         * space.
         */
        private fun forEachLine(text: String): Sequence<String> = sequence {
            text.split("\n").forEach { line ->
                if (line.isNotBlank()) yield(line.trim())
            }
        }

        private fun drawFooterText() {
            val footer = preview.footer?.takeIf { it.isNotBlank() } ?: return
            val pF = tp(8f, color = Color.parseColor("#475569"))
            // At most two wrapped lines, centred, with baselines 12 pt and 3 pt above the bottom
            // margin. The footer is placed independently of y.
            HopDocLayout.wrapText(footer, 70).take(2).forEachIndexed { i, line ->
                canvas.drawText(line, (PW - pF.measureText(line)) / 2f, PH - margin - 12f + i * 9f, pF)
            }
        }
    }
}
