package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

// Helper combine lưới ảnh: thêm trang camera (nếu có) vào list, rồi đồng bộ "còn trang không".
internal suspend fun loadCameraPage(
    context: Context,
    camUri: Uri,
    camPages: MutableState<List<Triple<ByteArray, String, String>>>,
    askMore: MutableState<Boolean>
) {
    // One-based: with two pages loaded, page 3 is asked for.
    val next = pageOf(context, camUri, camPages.value.size + 1)
    if (next != null) camPages.value = camPages.value + next
    // Stays true once any page exists, even when no new page came back.
    askMore.value = camPages.value.isNotEmpty()
}
