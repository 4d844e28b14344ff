package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.State
import com.talterel.nexora20.data.model.DocPreview
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun deleteHopDocumentRequest(
    viewModel: AuthViewModel,
    deleteId: Long,
    docPreviewState: State<DocPreview?>
) {
    // The revision is null when there is no preview, header or revision. It is passed on
    // unchanged.
    val currentDocPreview = readDocPreview(docPreviewState)
    val expectedRevision = currentDocPreview?.header?.revision
    viewModel.deleteHopPartyDocument(deleteId, expectedRevision)
}
