package com.talterel.nexora20.ui.hop

import com.google.gson.JsonObject

/** A call on the firm's server backups (`/api/v1/hop/backups...`); the reply's `data` object. */
internal suspend fun serverBackupsCall(token: String, method: String, path: String, body: JsonObject? = null): JsonObject =
    hopSendJson(token, method, path, body).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }

/** Sends a backup file to be read; with `?preview=1` the server only says what is in it. */
internal suspend fun sendRestoreRequest(token: String, path: String, bytes: ByteArray): JsonObject =
    HopBinApi.upload(token, path, bytes, "backup.kunwar", "application/octet-stream")

/** Restores a backup file as a new firm named [name]; returns the new firm. */
internal suspend fun restoreSend(token: String, path: String, bytes: ByteArray, name: String): JsonObject =
    HopBinApi.upload(token, path, bytes, "backup.kunwar", "application/octet-stream", mapOf("name" to name))
