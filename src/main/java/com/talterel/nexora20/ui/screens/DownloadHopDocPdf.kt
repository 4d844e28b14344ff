package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.State
import com.talterel.nexora20.data.model.DocPreview
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun downloadHopDocPdf(
    viewModel: AuthViewModel,
    docPreviewState: State<DocPreview?>
): Pair<ByteArray, String>? {
    // Both ids are null when no preview is loaded. They are passed on as they are.
    val docId = readDocPreview(docPreviewState)?.header?.id
    val sourceTxnId = readDocPreview(docPreviewState)?.header?.sourceTxnId
    return viewModel.downloadHopDocPdfBytes(docId, sourceTxnId)
}
