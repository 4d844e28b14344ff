package com.talterel.nexora20.ui.hop

import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import okhttp3.Request

/**
 * Downloads the bytes of the named server backup; throws when the server answers with an error.
 */
internal class DownloadBackupBytesCoroutine(
    private val name: String,
    private val token: String
) {
    suspend fun run(): ByteArray {
            val req = Request.Builder()
                .url(RetrofitClient.getBaseUrl().trimEnd('/') + "/api/v1/hop/backups/$name")
                .header("Authorization", "Bearer $token").get().build()
            // execute() blocks, so callers must run this off the main thread; use closes the
            // response on return and on throw.
            return RetrofitClient.helperClient(180).newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw Exception(plainHttpError("Download failed", resp.code))
                // A missing body yields an empty array, not null.
                return@use resp.body?.bytes() ?: ByteArray(0)
            }
        
    }
}
