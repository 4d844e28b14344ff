package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph

internal suspend fun removeProductPhoto(ctx: Context, productId: Long?, msg: MutableState<String?>) {
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
    // productId must be non-null whenever a token exists, or this throws.
    if (token != null) {
        HopProductPhotoApi.delete(token, productId!!)
        msg.value = "Photo removed"
    } else {
        msg.value = "Please sign in again to remove the photo"
    }
}
