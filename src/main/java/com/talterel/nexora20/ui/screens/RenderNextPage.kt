package com.talterel.nexora20.ui.screens

import java.io.File

/**
 * Render the page at `index` — a single-page batch, regardless of the file's page count.
 */
fun renderNextPage(
    file: File,
    targetWidthPx: Int,
    index: Int,
): Result<PdfRenderBatch> =
    renderPdfPageRange(
        file,
        targetWidthPx,
        index,
        1,
    )
