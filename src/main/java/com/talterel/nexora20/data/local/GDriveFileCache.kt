package com.talterel.nexora20.data.local

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.StorageIndexedFile
import com.talterel.nexora20.data.model.StorageSpreadsheetPreview
import java.io.File

/**
 * Per-user on-disk cache holding a file index plus downloaded content under filesDir.
 */
class GDriveFileCache(context: Context) {
    private val appContext = context.applicationContext
    private val gson = Gson()

    /**
     * This getter runs mkdirs on every access, so the folder is recreated after clear().
     */
    private val rootDir: File
        get() = File(appContext.filesDir, "gdrive_cache").apply { mkdirs() }

    data class IndexSnapshot(
        val userId: Long,
        val syncedAtEpochMs: Long,
        val files: List<StorageIndexedFile>
    )

    fun loadIndex(userId: Long): IndexSnapshot? {
        if (userId <= 0L) return null
        return try {
            val meta = readIndexMeta(userId) ?: return null
            // The meta must carry the same userId as the directory it was read from, or the
            // snapshot is ignored.
            if (meta.userId != userId) return null
            val files = readIndexFiles(userId)
            // An empty list counts as no cache, so saving an empty index makes loadIndex return
            // null.
            if (files.isEmpty()) null else IndexSnapshot(meta.userId, meta.syncedAtEpochMs, files)
        } catch (e: Exception) {
            Log.e(TAG, "loadIndex failed", e)
            null
        }
    }

    fun saveIndex(userId: Long, files: List<StorageIndexedFile>, syncedAtEpochMs: Long = System.currentTimeMillis()) {
        if (userId <= 0L) return
        try {
            // The file list is written before the meta file, and loadIndex reads the meta first
            // and returns null when it is absent.
            writeIndexFiles(userId, files)
            writeIndexMeta(userId, IndexMeta(userId, syncedAtEpochMs, files.size))
        } catch (e: Exception) {
            Log.e(TAG, "saveIndex failed", e)
        }
    }

    fun removeFromIndex(userId: Long, fileId: String) {
        if (userId <= 0L || fileId.trim().isBlank()) return
        try {
            val snap = loadIndex(userId) ?: return
            val next = snap.files.filter { it.fileId != fileId.trim() }
            // Keeps the original sync time, so removing one entry does not make the index look
            // freshly synced.
            saveIndex(userId, next, snap.syncedAtEpochMs)
        } catch (e: Exception) {
            Log.e(TAG, "removeFromIndex failed", e)
        }
    }

    fun pdfCacheFile(userId: Long, fileId: String): File {
        return blobFile(userId, fileId, fileName = "file.pdf")
    }

    fun blobFile(userId: Long, fileId: String, fileName: String): File {
        // Extension from the last dot, lowercased, non-alphanumerics stripped, capped at 8 chars:
        // "Report.PDF" gives "pdf", "a.tar.gz" gives "gz", and no dot or "x.@@" gives "bin".
        val ext = fileName.substringAfterLast('.', "bin").lowercase().replace(Regex("[^a-z0-9]"), "").ifBlank { "bin" }
        return File(contentDir(userId), "${safeId(fileId)}.${ext.take(8)}")
    }

    fun hasPdf(userId: Long, fileId: String): Boolean {
        val f = pdfCacheFile(userId, fileId)
        // Files of 16 bytes or fewer count as absent, the same threshold loadBlob uses.
        return f.isFile && f.length() > 16L
    }

    fun hasBlob(userId: Long, fileId: String, fileName: String): Boolean {
        val f = blobFile(userId, fileId, fileName)
        return f.isFile && f.length() > 16L
    }

    fun savePdf(userId: Long, fileId: String, bytes: ByteArray) {
        saveBlob(userId, fileId, "file.pdf", bytes)
    }

    fun saveBlob(userId: Long, fileId: String, fileName: String, bytes: ByteArray) {
        if (userId <= 0L || bytes.isEmpty()) return
        try {
            blobFile(userId, fileId, fileName).writeBytes(bytes)
        } catch (e: Exception) {
            Log.e(TAG, "saveBlob failed", e)
        }
    }

    fun loadBlob(userId: Long, fileId: String, fileName: String): ByteArray? {
        if (userId <= 0L) return null
        return try {
            val f = blobFile(userId, fileId, fileName)
            if (!f.isFile || f.length() <= 16L) null else f.readBytes()
        } catch (e: Exception) {
            Log.e(TAG, "loadBlob failed", e)
            null
        }
    }

    fun loadSpreadsheetPreview(userId: Long, fileId: String): StorageSpreadsheetPreview? {
        if (userId <= 0L) return null
        val f = File(contentDir(userId), "${safeId(fileId)}.sheet.json")
        // Files under 4 bytes are treated as having no preview.
        if (!f.isFile || f.length() < 4L) return null
        return try {
            gson.fromJson(f.readText(), StorageSpreadsheetPreview::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "loadSpreadsheetPreview failed", e)
            null
        }
    }

    fun saveSpreadsheetPreview(userId: Long, fileId: String, preview: StorageSpreadsheetPreview) {
        if (userId <= 0L) return
        try {
            val f = File(contentDir(userId), "${safeId(fileId)}.sheet.json")
            f.writeText(gson.toJson(preview))
        } catch (e: Exception) {
            Log.e(TAG, "saveSpreadsheetPreview failed", e)
        }
    }

    fun removeFileContent(userId: Long, fileId: String) {
        if (userId <= 0L) return
        val safe = safeId(fileId)
        try {
            val dir = contentDir(userId)
            // Prefix match on "<safeId>." removes every blob extension stored for this id, along
            // with its sheet preview.
            dir.listFiles()?.forEach { f ->
                if (f.name.startsWith("$safe.")) f.delete()
            }
            File(dir, "$safe.sheet.json").delete()
        } catch (e: Exception) {
            Log.e(TAG, "removeFileContent failed", e)
        }
    }

    fun clearUser(userId: Long) {
        if (userId <= 0L) return
        try {
            userDir(userId).deleteRecursively()
        } catch (e: Exception) {
            Log.e(TAG, "clearUser failed", e)
        }
    }

    fun clear() {
        try {
            // Removes every user's cache but keeps the root folder.
            rootDir.listFiles()?.forEach { f ->
                if (f.isDirectory) f.deleteRecursively() else f.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "clear failed", e)
        }
    }

    /**
     * Creates the user folder even when it is only being read, so a read after clearUser leaves an
     * empty folder.
     */
    private fun userDir(userId: Long): File = File(rootDir, "u_$userId").apply { mkdirs() }
    private fun contentDir(userId: Long): File = File(userDir(userId), "files").apply { mkdirs() }
    private fun indexFile(userId: Long): File = File(userDir(userId), "index.json")
    private fun indexMetaFile(userId: Long): File = File(userDir(userId), "index_meta.json")

    private fun readIndexMeta(userId: Long): IndexMeta? {
        val f = indexMetaFile(userId)
        if (!f.exists()) return null
        return gson.fromJson(f.readText(), IndexMeta::class.java)
    }

    private fun writeIndexMeta(userId: Long, meta: IndexMeta) {
        indexMetaFile(userId).writeText(gson.toJson(meta))
    }

    private fun readIndexFiles(userId: Long): List<StorageIndexedFile> {
        val f = indexFile(userId)
        if (!f.exists()) return emptyList()
        val type = object : TypeToken<List<StorageIndexedFile>>() {}.type
        return gson.fromJson<List<StorageIndexedFile>>(f.readText(), type) ?: emptyList()
    }

    private fun writeIndexFiles(userId: Long, files: List<StorageIndexedFile>) {
        indexFile(userId).writeText(gson.toJson(files))
    }

    // File-system safe name: anything outside [a-zA-Z0-9._-] becomes '_'.
    private fun safeId(fileId: String): String =
        fileId.trim().replace(Regex("[^a-zA-Z0-9._-]"), "_").ifBlank { "file" }

    private data class IndexMeta(
        val userId: Long,
        val syncedAtEpochMs: Long,
        val fileCount: Int
    )

    companion object {
        private const val TAG = "GDriveFileCache"
    }
}
