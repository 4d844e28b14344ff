package com.talterel.nexora20.ui.screens

import java.io.File

/**
 * Render `file`'s FIRST page at `targetWidthPx` as a single-page batch.
 */
fun renderFirstPage(file: File, targetWidthPx: Int): Result<PdfRenderBatch> =
    renderPdfPageRange(
        file,
        targetWidthPx,
        0,
        1,
    )
