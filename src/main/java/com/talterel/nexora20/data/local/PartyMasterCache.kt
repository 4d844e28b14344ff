package com.talterel.nexora20.data.local

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.talterel.nexora20.data.model.DistributorParty
import java.io.File

/**
 * Per-user, per-workspace on-disk copy of the Party Master lists (distributors and retailers)
 * with the server fingerprint they match, plus the downloaded order documents, under filesDir.
 */
class PartyMasterCache(context: Context) {
    private val appContext = context.applicationContext
    private val gson = Gson()

    private val rootDir: File
        get() = File(appContext.filesDir, "party_master_cache").apply { mkdirs() }

    data class Snapshot(
        val userId: Long,
        val workspaceId: String,
        val syncedAtEpochMs: Long,
        val fingerprint: String?,
        val distributors: List<DistributorParty>,
        val retailers: List<DistributorParty>
    )

    fun load(userId: Long, workspaceId: String): Snapshot? {
        if (userId <= 0L) return null
        return try {
            val f = snapshotFile(userId, workspaceId)
            if (!f.isFile) return null
            val snap = gson.fromJson(f.readText(), Snapshot::class.java) ?: return null
            // A copy saved for another user or workspace is never shown.
            if (snap.userId != userId || snap.workspaceId != workspaceId) return null
            snap.copy(
                fingerprint = savedFingerprint(userId, workspaceId) ?: snap.fingerprint,
                distributors = snap.distributors ?: emptyList(),
                retailers = snap.retailers ?: emptyList()
            )
        } catch (e: Exception) {
            Log.e(TAG, "load failed", e)
            null
        }
    }

    fun save(
        userId: Long,
        workspaceId: String,
        distributors: List<DistributorParty>,
        retailers: List<DistributorParty>,
        fingerprint: String?
    ) {
        if (userId <= 0L) return
        try {
            val snap = Snapshot(userId, workspaceId, System.currentTimeMillis(), fingerprint, distributors, retailers)
            snapshotFile(userId, workspaceId).writeText(gson.toJson(snap))
            if (fingerprint.isNullOrBlank()) fingerprintFile(userId, workspaceId).delete()
            else saveFingerprint(userId, workspaceId, fingerprint)
        } catch (e: Exception) {
            Log.e(TAG, "save failed", e)
        }
    }

    fun savedFingerprint(userId: Long, workspaceId: String): String? {
        if (userId <= 0L) return null
        return try {
            val f = fingerprintFile(userId, workspaceId)
            if (!f.isFile) null else f.readText().trim().ifBlank { null }
        } catch (e: Exception) {
            Log.e(TAG, "savedFingerprint failed", e)
            null
        }
    }

    fun saveFingerprint(userId: Long, workspaceId: String, fingerprint: String) {
        if (userId <= 0L) return
        try {
            fingerprintFile(userId, workspaceId).writeText(fingerprint.trim())
        } catch (e: Exception) {
            Log.e(TAG, "saveFingerprint failed", e)
        }
    }

    /** A file for a downloaded document (e.g. "so_42.pdf"); the folder is made on demand. */
    fun nexoraDocFile(name: String): File =
        File(File(rootDir, "docs").apply { mkdirs() }, safeId(name))

    /** Removes every user's lists, fingerprints and documents (sign-out). */
    fun clear() {
        try {
            rootDir.listFiles()?.forEach { f ->
                if (f.isDirectory) f.deleteRecursively() else f.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "clear failed", e)
        }
    }

    private fun userDir(userId: Long): File = File(rootDir, "u_$userId").apply { mkdirs() }
    private fun snapshotFile(userId: Long, workspaceId: String): File =
        File(userDir(userId), "${safeId(workspaceId)}.json")
    private fun fingerprintFile(userId: Long, workspaceId: String): File =
        File(userDir(userId), "${safeId(workspaceId)}.fp")

    // File-system safe name: anything outside [a-zA-Z0-9._-] becomes '_'.
    private fun safeId(id: String): String =
        id.trim().replace(Regex("[^a-zA-Z0-9._-]"), "_").ifBlank { "default" }

    companion object {
        private const val TAG = "PartyMasterCache"
    }
}
