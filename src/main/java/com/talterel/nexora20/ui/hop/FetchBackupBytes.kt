package com.talterel.nexora20.ui.hop

import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import okhttp3.Request

// Downloads the backup file from the server and returns its raw bytes.
suspend fun fetchBackupBytes(token: String): ByteArray {
    // trimEnd keeps the joined URL free of a double slash before the path.
    val url = "${RetrofitClient.getBaseUrl().trimEnd('/')}/api/v1/hop/backup"
    val req = Request.Builder().url(url).header("Authorization", "Bearer $token").get().build()
    val client = RetrofitClient.helperClient(180L)
    // use closes the response on both the error and success paths.
    return client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw Exception(plainHttpError("Backup failed", resp.code))
        // A missing body gives an empty array, not an error.
        resp.body?.bytes() ?: ByteArray(0)
    }
}
