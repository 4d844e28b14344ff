package com.talterel.nexora20.ui.viewmodels

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.talterel.nexora20.data.model.AskNexoraTroubleshootEntry
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.MailSyncDebugItem
import com.talterel.nexora20.data.model.MailSyncImportedItem
import com.talterel.nexora20.data.model.MailSyncLogItem
import com.talterel.nexora20.data.model.MailSyncPendingItem
import com.talterel.nexora20.data.model.MailSyncPollResult
import com.talterel.nexora20.data.model.StorageIndexedFile
import com.talterel.nexora20.data.model.StorageSpreadsheetPreview
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import com.talterel.nexora20.util.DownloadNotifier
import com.talterel.nexora20.util.GdriveExternalOpen
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// Largest catalogue file size in bytes (200 MB).
private const val CATALOGUE_MAX_BYTES = 200L * 1024 * 1024

/**
 * Google Drive storage, mail sync and the Ask Nexora troubleshooting list, as read-only
 * StateFlows. Every request runs in deps.scope and needs a stored access token.
 */
class CloudSettingsViewModel(internal val deps: NexoraViewModelDeps) {
    // ── Ask Nexora troubleshooting ──
    private val _askNexoraTroubleshoot = MutableStateFlow<List<AskNexoraTroubleshootEntry>>(emptyList())
    val askNexoraTroubleshoot: StateFlow<List<AskNexoraTroubleshootEntry>> = _askNexoraTroubleshoot
    private val _isAskNexoraTroubleshootLoading = MutableStateFlow(false)
    val isAskNexoraTroubleshootLoading: StateFlow<Boolean> = _isAskNexoraTroubleshootLoading
    private val _askNexoraTroubleshootError = MutableStateFlow<String?>(null)
    val askNexoraTroubleshootError: StateFlow<String?> = _askNexoraTroubleshootError
    private val _askNexoraTroubleshootExportBytes = MutableStateFlow<Pair<String, ByteArray>?>(null)
    val askNexoraTroubleshootExportBytes: StateFlow<Pair<String, ByteArray>?> = _askNexoraTroubleshootExportBytes

    // ── Google Drive account ──
    private val _gdriveConnected = MutableStateFlow(false)
    val gdriveConnected: StateFlow<Boolean> = _gdriveConnected
    private val _gdriveStatusText = MutableStateFlow("")
    val gdriveStatusText: StateFlow<String> = _gdriveStatusText
    private val _gdriveBackupReady = MutableStateFlow(false)
    val gdriveBackupReady: StateFlow<Boolean> = _gdriveBackupReady
    private val _gdriveBackupFolders = MutableStateFlow<List<String>>(emptyList())
    val gdriveBackupFolders: StateFlow<List<String>> = _gdriveBackupFolders
    private val _gdriveBackupError = MutableStateFlow<String?>(null)
    val gdriveBackupError: StateFlow<String?> = _gdriveBackupError
    private val _gdriveFolderUrl = MutableStateFlow<String?>(null)
    val gdriveFolderUrl: StateFlow<String?> = _gdriveFolderUrl
    private val _gdriveAccountEmail = MutableStateFlow<String?>(null)
    val gdriveAccountEmail: StateFlow<String?> = _gdriveAccountEmail
    private val _isGdriveLoading = MutableStateFlow(false)
    val isGdriveLoading: StateFlow<Boolean> = _isGdriveLoading
    private val _gdriveOauthUrl = MutableStateFlow<String?>(null)
    val gdriveOauthUrl: StateFlow<String?> = _gdriveOauthUrl

    // ── Google Drive files ──
    private val _gdriveFiles = MutableStateFlow<List<StorageIndexedFile>>(emptyList())
    val gdriveFiles: StateFlow<List<StorageIndexedFile>> = _gdriveFiles
    private val _isGdriveFilesLoading = MutableStateFlow(false)
    val isGdriveFilesLoading: StateFlow<Boolean> = _isGdriveFilesLoading
    private val _isGdriveSyncing = MutableStateFlow(false)
    val isGdriveSyncing: StateFlow<Boolean> = _isGdriveSyncing
    private val _gdriveFilesError = MutableStateFlow<String?>(null)
    val gdriveFilesError: StateFlow<String?> = _gdriveFilesError
    private val _gdriveDownloadingFileId = MutableStateFlow<String?>(null)
    val gdriveDownloadingFileId: StateFlow<String?> = _gdriveDownloadingFileId
    private val _gdrivePreviewingFileId = MutableStateFlow<String?>(null)
    val gdrivePreviewingFileId: StateFlow<String?> = _gdrivePreviewingFileId
    private val _isGdriveUploading = MutableStateFlow(false)
    val isGdriveUploading: StateFlow<Boolean> = _isGdriveUploading
    private val _gdriveOpeningFileId = MutableStateFlow<String?>(null)
    val gdriveOpeningFileId: StateFlow<String?> = _gdriveOpeningFileId
    private val _gdrivePreviewPdfFile = MutableStateFlow<File?>(null)
    val gdrivePreviewPdfFile: StateFlow<File?> = _gdrivePreviewPdfFile
    private val _gdrivePreviewPdfTitle = MutableStateFlow<String?>(null)
    val gdrivePreviewPdfTitle: StateFlow<String?> = _gdrivePreviewPdfTitle
    private val _gdriveSpreadsheetPreview = MutableStateFlow<StorageSpreadsheetPreview?>(null)
    val gdriveSpreadsheetPreview: StateFlow<StorageSpreadsheetPreview?> = _gdriveSpreadsheetPreview
    private val _gdriveSpreadsheetPreviewError = MutableStateFlow<String?>(null)
    val gdriveSpreadsheetPreviewError: StateFlow<String?> = _gdriveSpreadsheetPreviewError
    private val _gdriveSpreadsheetPreviewLoading = MutableStateFlow(false)
    val gdriveSpreadsheetPreviewLoading: StateFlow<Boolean> = _gdriveSpreadsheetPreviewLoading

    // ── Mail sync ──
    private val _mailSyncConnected = MutableStateFlow(false)
    val mailSyncConnected: StateFlow<Boolean> = _mailSyncConnected
    private val _mailSyncStatusText = MutableStateFlow("")
    val mailSyncStatusText: StateFlow<String> = _mailSyncStatusText
    private val _isMailSyncLoading = MutableStateFlow(false)
    val isMailSyncLoading: StateFlow<Boolean> = _isMailSyncLoading
    private val _mailSyncOauthUrl = MutableStateFlow<String?>(null)
    val mailSyncOauthUrl: StateFlow<String?> = _mailSyncOauthUrl
    private val _mailSyncLastResult = MutableStateFlow<MailSyncPollResult?>(null)
    val mailSyncLastResult: StateFlow<MailSyncPollResult?> = _mailSyncLastResult
    private val _mailSyncImportedItems = MutableStateFlow<List<MailSyncImportedItem>>(emptyList())
    val mailSyncImportedItems: StateFlow<List<MailSyncImportedItem>> = _mailSyncImportedItems
    private val _mailSyncDebugItems = MutableStateFlow<List<MailSyncDebugItem>>(emptyList())
    val mailSyncDebugItems: StateFlow<List<MailSyncDebugItem>> = _mailSyncDebugItems
    private val _mailSyncLogItems = MutableStateFlow<List<MailSyncLogItem>>(emptyList())
    val mailSyncLogItems: StateFlow<List<MailSyncLogItem>> = _mailSyncLogItems
    private val _mailSyncPendingItems = MutableStateFlow<List<MailSyncPendingItem>>(emptyList())
    val mailSyncPendingItems: StateFlow<List<MailSyncPendingItem>> = _mailSyncPendingItems
    private val _mailSyncPickerDistributors = MutableStateFlow<List<DistributorParty>>(emptyList())
    val mailSyncPickerDistributors: StateFlow<List<DistributorParty>> = _mailSyncPickerDistributors

    private suspend fun token(): String? = deps.tokenManager.accessToken.first()

    // ── Ask Nexora troubleshooting ──

    /** The server list is not filtered by date; the range only narrows what is kept here. */
    fun loadAskNexoraTroubleshooting(startDate: String = "", endDate: String = "") {
        deps.scope.launch {
            val token = token() ?: return@launch
            _isAskNexoraTroubleshootLoading.value = true
            _askNexoraTroubleshootError.value = null
            try {
                val response = deps.apiWithWakeRetry { fetchAskNexoraTroubleshootResp(token) }
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    _askNexoraTroubleshoot.value = body.data?.questions.orEmpty()
                        .filter { inRange(it.lastSeenAt ?: it.createdAt, startDate, endDate) }
                } else {
                    _askNexoraTroubleshootError.value = body?.error?.message
                        ?: plainHttpError("Could not load questions", response)
                }
            } catch (e: Exception) {
                _askNexoraTroubleshootError.value = e.message ?: "Could not load questions"
            } finally {
                _isAskNexoraTroubleshootLoading.value = false
            }
        }
    }

    fun fetchAskNexoraTroubleshoot() = loadAskNexoraTroubleshooting()

    fun deleteAskNexoraTroubleshoot(id: Long) {
        deps.scope.launch {
            val token = token() ?: return@launch
            try {
                val response = deleteAskNexoraTroubleshootResp(token, id)
                if (response.isSuccessful && response.body()?.success == true) {
                    _askNexoraTroubleshoot.value = _askNexoraTroubleshoot.value.filter { it.id != id }
                } else {
                    _askNexoraTroubleshootError.value = response.body()?.error?.message
                        ?: plainHttpError("Could not delete question", response)
                }
            } catch (e: Exception) {
                _askNexoraTroubleshootError.value = e.message ?: "Could not delete question"
            }
        }
    }

    /** Builds a CSV of the loaded list (or of a fresh load for the given range). */
    fun exportAskNexoraTroubleshooting(startDate: String = "", endDate: String = "") {
        deps.scope.launch {
            val token = token() ?: return@launch
            try {
                val response = fetchAskNexoraTroubleshootResp(token)
                val body = response.body()
                if (!response.isSuccessful || body == null || !body.success) {
                    _askNexoraTroubleshootError.value = body?.error?.message
                        ?: plainHttpError("Could not export questions", response)
                    return@launch
                }
                val rows = body.data?.questions.orEmpty()
                    .filter { inRange(it.lastSeenAt ?: it.createdAt, startDate, endDate) }
                val csv = buildString {
                    append("id,question,hits,first_seen,last_seen\n")
                    rows.forEach { r ->
                        append(r.id ?: "").append(',')
                            .append(csvCell(r.queryText)).append(',')
                            .append(r.hitCount ?: 0).append(',')
                            .append(csvCell(r.createdAt)).append(',')
                            .append(csvCell(r.lastSeenAt)).append('\n')
                    }
                }
                _askNexoraTroubleshootExportBytes.value =
                    "nexora_troubleshoot.csv" to csv.toByteArray(Charsets.UTF_8)
            } catch (e: Exception) {
                _askNexoraTroubleshootError.value = e.message ?: "Could not export questions"
            }
        }
    }

    fun exportAskNexoraTroubleshoot() = exportAskNexoraTroubleshooting()

    fun clearAskNexoraTroubleshootExport() {
        _askNexoraTroubleshootExportBytes.value = null
    }

    private fun inRange(date: String?, startDate: String, endDate: String): Boolean {
        val day = date?.take(10).orEmpty()
        if (startDate.isNotBlank() && day < startDate) return false
        if (endDate.isNotBlank() && day > endDate) return false
        return true
    }

    private fun csvCell(v: String?): String = "\"" + v.orEmpty().replace("\"", "\"\"") + "\""

    // ── Google Drive account ──

    fun fetchGoogleDriveStatus() {
        deps.scope.launch {
            val token = token() ?: return@launch
            _isGdriveLoading.value = true
            try {
                val response = deps.apiWithWakeRetry(showOverlay = false) { deps.repository.getStorageAccount(token) }
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    val info = body.data
                    val connected = info?.connected == true
                    _gdriveConnected.value = connected
                    _gdriveBackupReady.value = info?.backupReady == true
                    _gdriveBackupFolders.value = info?.folders.orEmpty()
                    _gdriveBackupError.value = info?.backupError
                    _gdriveFolderUrl.value = info?.nexoraFolderUrl
                    _gdriveAccountEmail.value = info?.driveAccountEmail
                    _gdriveStatusText.value = if (connected) "Connected" else "Not connected"
                } else {
                    _gdriveStatusText.value = body?.error?.message
                        ?: plainHttpError("Could not load Google Drive status", response)
                }
            } catch (e: Exception) {
                _gdriveStatusText.value = e.message ?: "Could not load Google Drive status"
            } finally {
                _isGdriveLoading.value = false
            }
        }
    }

    fun loadGdriveStatus() = fetchGoogleDriveStatus()

    /** Back from the browser consent page: the OAuth link is spent, so status and files reload. */
    fun onReturnedFromGoogleDrive() {
        _gdriveOauthUrl.value = null
        fetchGoogleDriveStatus()
        fetchGdriveFiles()
    }

    fun connectGoogleDrive() {
        deps.scope.launch {
            val token = token() ?: return@launch
            _isGdriveLoading.value = true
            try {
                val response = connectGoogleDriveResponse(token)
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    _gdriveOauthUrl.value = body.data?.oauthUrl
                } else {
                    deps.showSnackbar(body?.error?.message ?: plainHttpError("Could not connect Google Drive", response))
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not connect Google Drive")
            } finally {
                _isGdriveLoading.value = false
            }
        }
    }

    fun disconnectGoogleDrive() {
        deps.scope.launch {
            val token = token() ?: return@launch
            _isGdriveLoading.value = true
            try {
                val response = disconnectGoogleDriveResponse(token)
                if (response.isSuccessful && response.body()?.success == true) {
                    _gdriveConnected.value = false
                    _gdriveBackupReady.value = false
                    _gdriveBackupFolders.value = emptyList()
                    _gdriveAccountEmail.value = null
                    _gdriveFolderUrl.value = null
                    _gdriveFiles.value = emptyList()
                    _gdriveStatusText.value = "Not connected"
                } else {
                    deps.showSnackbar(response.body()?.error?.message ?: plainHttpError("Could not disconnect Google Drive", response))
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not disconnect Google Drive")
            } finally {
                _isGdriveLoading.value = false
            }
        }
    }

    fun clearGdriveOauthUrl() {
        _gdriveOauthUrl.value = null
    }

    // ── Google Drive files ──

    fun fetchGdriveFiles(showOverlay: Boolean = false) {
        deps.scope.launch {
            val token = token() ?: return@launch
            _isGdriveFilesLoading.value = true
            _gdriveFilesError.value = null
            try {
                val response = deps.apiWithWakeRetry(showOverlay) { deps.repository.getStorageFiles(token) }
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    val files = body.data?.files.orEmpty()
                    _gdriveFiles.value = files
                    deps.snapshotUserId()?.let { uid ->
                        withContext(Dispatchers.IO) { deps.gdriveFileCache.saveIndex(uid, files) }
                    }
                } else {
                    _gdriveFilesError.value = body?.error?.message
                        ?: plainHttpError("Could not load Drive files", response)
                }
            } catch (e: Exception) {
                _gdriveFilesError.value = e.message ?: "Could not load Drive files"
            } finally {
                _isGdriveFilesLoading.value = false
            }
        }
    }

    /** Shows the saved index at once, then refreshes from the server when the list was empty. */
    fun ensureGdriveFilesLoaded() {
        if (_gdriveFiles.value.isNotEmpty()) return
        deps.scope.launch {
            val uid = deps.snapshotUserId()
            if (uid != null) {
                val snapshot = withContext(Dispatchers.IO) { deps.gdriveFileCache.loadIndex(uid) }
                if (snapshot != null && _gdriveFiles.value.isEmpty()) setGdriveFilesFromCache(snapshot.files)
            }
            fetchGdriveFiles()
        }
    }

    fun setGdriveFilesFromCache(files: List<StorageIndexedFile>) {
        _gdriveFiles.value = files
    }

    /** An order-desk upload may have added PDFs to Drive, so the index is read again quietly. */
    fun refreshGdriveAfterOrderDeskUpload() = fetchGdriveFiles(showOverlay = false)

    fun syncGdriveFiles() {
        deps.scope.launch {
            val token = token() ?: return@launch
            _isGdriveSyncing.value = true
            try {
                val response = deps.apiWithWakeRetry { deps.repository.syncStorageFiles(token) }
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    deps.showSnackbar(body.data?.message ?: "Drive synced")
                    fetchGdriveFiles()
                } else {
                    _gdriveFilesError.value = body?.error?.message
                        ?: plainHttpError("Could not sync Drive", response)
                }
            } catch (e: Exception) {
                _gdriveFilesError.value = e.message ?: "Could not sync Drive"
            } finally {
                _isGdriveSyncing.value = false
            }
        }
    }

    /** A PDF whose name holds the SO number, preferring names that also hold the kind ("so"/"ci"). */
    fun findGdrivePdfForSoNumber(soNumber: String, kind: String): StorageIndexedFile? {
        val so = soNumber.trim().lowercase()
        if (so.isEmpty()) return null
        val pdfs = _gdriveFiles.value.filter {
            val name = it.fileName.orEmpty().lowercase()
            name.endsWith(".pdf") && name.contains(so)
        }
        return pdfs.firstOrNull { it.fileName.orEmpty().lowercase().contains(kind.lowercase()) }
            ?: pdfs.firstOrNull()
    }

    private fun isSpreadsheet(file: StorageIndexedFile): Boolean {
        val name = file.fileName.orEmpty().lowercase()
        val mime = file.mimeType.orEmpty().lowercase()
        return name.endsWith(".xlsx") || name.endsWith(".xls") || name.endsWith(".csv") ||
            mime.contains("spreadsheet") || mime.contains("excel") || mime.contains("csv")
    }

    /** Reads the file's bytes from the cache, else downloads and caches them. */
    private suspend fun fileBytes(token: String, fileId: String, fileName: String): ByteArray? {
        val uid = deps.snapshotUserId()
        withContext(Dispatchers.IO) { loadGdriveFileBytes(uid, fileId, fileName) }?.let { return it }
        val response = downloadGdriveFileResponse(token, fileId)
        if (!response.isSuccessful) {
            _gdriveFilesError.value = plainHttpError("Could not download $fileName", response)
            return null
        }
        val bytes = withContext(Dispatchers.IO) { response.body()?.use { it.bytes() } } ?: return null
        withContext(Dispatchers.IO) { saveGdriveFileBlob(uid, fileId, fileName, bytes) }
        return bytes
    }

    /** Spreadsheets open as a table preview; everything else is shown as a PDF. */
    fun previewGdriveFile(context: Context, file: StorageIndexedFile) {
        val fileId = file.fileId ?: return
        val fileName = file.fileName ?: "$fileId.pdf"
        deps.scope.launch {
            val token = token() ?: return@launch
            val uid = deps.snapshotUserId()
            _gdrivePreviewingFileId.value = fileId
            try {
                if (isSpreadsheet(file)) {
                    _gdriveSpreadsheetPreviewError.value = null
                    _gdriveSpreadsheetPreviewLoading.value = true
                    val cached = withContext(Dispatchers.IO) { loadCachedSpreadsheetPreview(uid, fileId) }
                    if (cached != null) {
                        _gdriveSpreadsheetPreview.value = cached
                        return@launch
                    }
                    val response = fetchStoragePreview(token, fileId)
                    val body = response.body()
                    if (response.isSuccessful && body != null && body.success && body.data != null) {
                        _gdriveSpreadsheetPreview.value = body.data
                        withContext(Dispatchers.IO) { saveGdriveSpreadsheetPreview(uid, fileId, body.data) }
                    } else {
                        _gdriveSpreadsheetPreviewError.value = body?.error?.message
                            ?: plainHttpError("Could not preview $fileName", response)
                    }
                    return@launch
                }
                val cachedPdf = uid?.let { withContext(Dispatchers.IO) { cachedPdfFile(it, fileId) } }
                val pdf = cachedPdf ?: run {
                    val response = downloadPreview(token, fileId)
                    if (!response.isSuccessful) {
                        _gdriveFilesError.value = plainHttpError("Could not open $fileName", response)
                        return@launch
                    }
                    val bytes = withContext(Dispatchers.IO) { response.body()?.use { it.bytes() } } ?: return@launch
                    withContext(Dispatchers.IO) { cachePdfFile(uid, fileId, bytes) }
                }
                _gdrivePreviewPdfTitle.value = fileName
                _gdrivePreviewPdfFile.value = pdf
            } catch (e: Exception) {
                _gdriveFilesError.value = e.message ?: "Could not open $fileName"
            } finally {
                _gdriveSpreadsheetPreviewLoading.value = false
                _gdrivePreviewingFileId.value = null
            }
        }
    }

    fun clearGdrivePreview(deletePdfFile: Boolean = false) {
        if (deletePdfFile) _gdrivePreviewPdfFile.value?.let { runCatching { it.delete() } }
        _gdrivePreviewPdfFile.value = null
        _gdrivePreviewPdfTitle.value = null
        _gdriveSpreadsheetPreview.value = null
        _gdriveSpreadsheetPreviewError.value = null
        _gdriveSpreadsheetPreviewLoading.value = false
    }

    /** Saves the file into the device's Downloads folder. */
    fun downloadGdriveFile(context: Context, file: StorageIndexedFile) {
        val fileId = file.fileId ?: return
        val fileName = file.fileName ?: fileId
        deps.scope.launch {
            val token = token() ?: return@launch
            _gdriveDownloadingFileId.value = fileId
            try {
                val bytes = fileBytes(token, fileId, fileName) ?: return@launch
                val mime = file.mimeType ?: GdriveExternalOpen.guessMimeFromFileName(fileName)
                val uri = withContext(Dispatchers.IO) {
                    DownloadNotifier.saveToDownloads(context.applicationContext, fileName, bytes, mime)
                }
                deps.showSnackbar(if (uri != null) "Saved $fileName to Downloads" else "Could not save $fileName")
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not download $fileName")
            } finally {
                _gdriveDownloadingFileId.value = null
            }
        }
    }

    fun openGdriveFileExternally(context: Context, file: StorageIndexedFile) {
        val fileId = file.fileId ?: return
        val fileName = file.fileName ?: fileId
        deps.scope.launch {
            val token = token() ?: return@launch
            _gdriveOpeningFileId.value = fileId
            try {
                val bytes = fileBytes(token, fileId, fileName) ?: return@launch
                val opened = withContext(Dispatchers.IO) {
                    GdriveExternalOpen.saveAndLaunchChooser(context, fileName, bytes, file.mimeType)
                }
                if (!opened) deps.showSnackbar("Could not open $fileName")
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not open $fileName")
            } finally {
                _gdriveOpeningFileId.value = null
            }
        }
    }

    /** Uploads a catalogue into the Drive "Catalogues" folder, refusing files over 200 MB. */
    fun uploadGdriveCatalogue(context: Context, uri: Uri) {
        deps.scope.launch {
            val token = token() ?: return@launch
            _isGdriveUploading.value = true
            try {
                val resolver = context.contentResolver
                val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: "catalogue"
                val bytes = withContext(Dispatchers.IO) { resolver.openInputStream(uri)?.use { readAtMost(it, CATALOGUE_MAX_BYTES) } }
                if (bytes == null) {
                    deps.showSnackbar("Could not read $name")
                    return@launch
                }
                if (bytes.size > CATALOGUE_MAX_BYTES) {
                    deps.showSnackbar("$name is over 200 MB")
                    return@launch
                }
                val mime = resolver.getType(uri) ?: GdriveExternalOpen.guessMimeFromFileName(name)
                val part = MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(mime.toMediaTypeOrNull()))
                val response = deps.apiWithWakeRetry { uploadCatalogueFile(token, part) }
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    val uploaded = body.data
                    if (uploaded?.fileId != null) {
                        withContext(Dispatchers.IO) {
                            saveCatalogueBlob(deps.snapshotUserId(), uploaded.fileId, uploaded.fileName ?: name, bytes)
                        }
                    }
                    deps.showSnackbar(uploaded?.message ?: "Uploaded $name")
                    fetchGdriveFiles()
                } else {
                    deps.showSnackbar(body?.error?.message ?: plainHttpError("Could not upload $name", response))
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not upload catalogue")
            } finally {
                _isGdriveUploading.value = false
            }
        }
    }

    /** Reads the stream until it ends or just passes [limit] bytes. */
    private fun readAtMost(input: java.io.InputStream, limit: Long): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var total = 0L
        while (total <= limit) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            total += n
        }
        return out.toByteArray()
    }

    // ── Mail sync ──

    fun fetchMailSyncStatus() {
        deps.scope.launch {
            val token = token() ?: return@launch
            _isMailSyncLoading.value = true
            try {
                val response = deps.apiWithWakeRetry(showOverlay = false) { deps.repository.getMailSyncStatus(token) }
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    val connected = body.data?.connected == true
                    _mailSyncConnected.value = connected
                    val last = body.data?.lastSync
                    _mailSyncStatusText.value = when {
                        !connected -> "Not connected"
                        last.isNullOrBlank() -> "Connected"
                        else -> "Connected · last sync $last"
                    }
                } else {
                    _mailSyncStatusText.value = body?.error?.message
                        ?: plainHttpError("Could not load mail sync status", response)
                }
            } catch (e: Exception) {
                _mailSyncStatusText.value = e.message ?: "Could not load mail sync status"
            } finally {
                _isMailSyncLoading.value = false
            }
        }
    }

    fun connectMailSync() {
        deps.scope.launch {
            val token = token() ?: return@launch
            _isMailSyncLoading.value = true
            try {
                val response = connectMailSyncResponse(token)
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    _mailSyncOauthUrl.value = body.data?.oauthUrl
                } else {
                    deps.showSnackbar(body?.error?.message ?: plainHttpError("Could not connect mail sync", response))
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not connect mail sync")
            } finally {
                _isMailSyncLoading.value = false
            }
        }
    }

    fun disconnectMailSync() {
        deps.scope.launch {
            val token = token() ?: return@launch
            _isMailSyncLoading.value = true
            try {
                val response = disconnectMailSyncResponse(token)
                if (response.isSuccessful && response.body()?.success == true) {
                    _mailSyncConnected.value = false
                    _mailSyncStatusText.value = "Not connected"
                } else {
                    deps.showSnackbar(response.body()?.error?.message ?: plainHttpError("Could not disconnect mail sync", response))
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not disconnect mail sync")
            } finally {
                _isMailSyncLoading.value = false
            }
        }
    }

    fun clearMailSyncOauthUrl() {
        _mailSyncOauthUrl.value = null
    }

    fun pollMailSyncNow(resetHistory: Boolean = false) {
        deps.scope.launch {
            val token = token() ?: return@launch
            _isMailSyncLoading.value = true
            try {
                val response = deps.apiWithWakeRetry { pollMailSyncResponse(token, resetHistory) }
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    val result = body.data
                    _mailSyncLastResult.value = result
                    _mailSyncImportedItems.value = result?.importedItems.orEmpty()
                    _mailSyncDebugItems.value = result?.debug.orEmpty()
                    result?.message?.takeIf { it.isNotBlank() }?.let { deps.showSnackbar(it) }
                    fetchMailSyncLog()
                    fetchMailSyncPending()
                } else {
                    deps.showSnackbar(body?.error?.message ?: plainHttpError("Mail sync failed", response))
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Mail sync failed")
            } finally {
                _isMailSyncLoading.value = false
            }
        }
    }

    fun fetchMailSyncLog() {
        deps.scope.launch {
            val token = token() ?: return@launch
            try {
                val response = fetchMailSyncLogResponse(token)
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    _mailSyncLogItems.value = body.data?.items.orEmpty()
                }
            } catch (_: Exception) {
            }
        }
    }

    fun fetchMailSyncPending() {
        deps.scope.launch {
            val token = token() ?: return@launch
            try {
                val response = fetchMailSyncPendingResponse(token)
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    _mailSyncPendingItems.value = body.data?.items.orEmpty()
                }
            } catch (_: Exception) {
            }
        }
    }

    fun fetchMailSyncPickerDistributors() {
        deps.scope.launch {
            val token = token() ?: return@launch
            try {
                val response = fetchMailSyncPickerDistributorsResponse(token)
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    _mailSyncPickerDistributors.value = body.data.orEmpty()
                } else {
                    deps.showSnackbar(body?.error?.message ?: plainHttpError("Could not load distributors", response))
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not load distributors")
            }
        }
    }

    fun confirmMailSyncPending(id: Long, distributorId: Long) {
        deps.scope.launch {
            val token = token() ?: return@launch
            try {
                val response = confirmMailSyncPendingResponse(token, id, distributorId)
                if (response.isSuccessful && response.body()?.success == true) {
                    _mailSyncPendingItems.value = _mailSyncPendingItems.value.filter { it.id != id }
                    deps.showSnackbar("Imported")
                    fetchMailSyncLog()
                } else {
                    deps.showSnackbar(response.body()?.error?.message ?: plainHttpError("Could not import", response))
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not import")
            }
        }
    }

    fun rejectMailSyncPending(id: Long) {
        deps.scope.launch {
            val token = token() ?: return@launch
            try {
                val response = rejectMailSync(token, id)
                if (response.isSuccessful && response.body()?.success == true) {
                    _mailSyncPendingItems.value = _mailSyncPendingItems.value.filter { it.id != id }
                } else {
                    deps.showSnackbar(response.body()?.error?.message ?: plainHttpError("Could not reject", response))
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not reject")
            }
        }
    }

    /** Puts every flow back to the value it was created with. */
    fun clearOnLogout() {
        _askNexoraTroubleshoot.value = emptyList()
        _isAskNexoraTroubleshootLoading.value = false
        _askNexoraTroubleshootError.value = null
        _askNexoraTroubleshootExportBytes.value = null
        _gdriveConnected.value = false
        _gdriveStatusText.value = ""
        _gdriveBackupReady.value = false
        _gdriveBackupFolders.value = emptyList()
        _gdriveBackupError.value = null
        _gdriveFolderUrl.value = null
        _gdriveAccountEmail.value = null
        _isGdriveLoading.value = false
        _gdriveOauthUrl.value = null
        _gdriveFiles.value = emptyList()
        _isGdriveFilesLoading.value = false
        _isGdriveSyncing.value = false
        _gdriveFilesError.value = null
        _gdriveDownloadingFileId.value = null
        _gdrivePreviewingFileId.value = null
        _isGdriveUploading.value = false
        _gdriveOpeningFileId.value = null
        clearGdrivePreview()
        _mailSyncConnected.value = false
        _mailSyncStatusText.value = ""
        _isMailSyncLoading.value = false
        _mailSyncOauthUrl.value = null
        _mailSyncLastResult.value = null
        _mailSyncImportedItems.value = emptyList()
        _mailSyncDebugItems.value = emptyList()
        _mailSyncLogItems.value = emptyList()
        _mailSyncPendingItems.value = emptyList()
        _mailSyncPickerDistributors.value = emptyList()
    }
}
