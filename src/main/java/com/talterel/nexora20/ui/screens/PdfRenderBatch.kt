package com.talterel.nexora20.ui.screens

import android.graphics.Bitmap

/**
 * totalPages is held apart from pages, so it need not equal pages.size.
 */
private data class PdfRenderBatch(val totalPages: Int, val pages: List<Bitmap>)
