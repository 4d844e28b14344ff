package com.talterel.nexora20.ui.hop

/** Fabric shade files (`/api/v1/hop/fabrics/shades/<id>/files`): download and upload. */

/** The file's bytes, or null when it can't be fetched. */
internal suspend fun fabBytes(token: String, path: String): ByteArray? =
    runCatching { HopBinApi.bytes(token, path) }.getOrNull()

/** Uploads one file of [kind] (e.g. "texture") for shade [sid]; returns the saved file row. */
internal suspend fun fabUpload(token: String, sid: Int, kind: String, name: String, mime: String, bytes: ByteArray) =
    HopBinApi.upload(token, "/api/v1/hop/fabrics/shades/$sid/files", bytes, name, mime, mapOf("kind" to kind))
