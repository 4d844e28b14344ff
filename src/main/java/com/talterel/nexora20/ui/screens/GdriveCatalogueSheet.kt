package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talterel.nexora20.data.model.StorageIndexedFile
import com.talterel.nexora20.ui.theme.NxSpace

/**
 * Folder names are matched exactly after trimming and lowercasing.
 */
private val opsFolderNames = setOf(
    "downloads",
    "filled orders",
    "order sheets",
    "sales orders",
    "commercial invoices",
    "invoices",
    "reports",
    "backups",
    "payment receiving"
)

private fun StorageIndexedFile.isFolder(): Boolean {
    // mimeType takes precedence over fileType, and any value containing "folder" counts, such as
    // the Drive folder MIME type.
    val mime = (mimeType ?: fileType.orEmpty()).lowercase()
    return mime.contains("folder")
}

/**
 * folderPath is read as a comma-separated list and its first entry is taken as the parent id, so
 * "a1, b2" gives "a1". A null, empty or blank first entry gives null.
 */
private fun StorageIndexedFile.fileParentId(): String? =
    folderPath?.split(",")?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }

private fun StorageIndexedFile.isCatalogueFile(): Boolean {
    if (isFolder()) return false
    val name = fileName.orEmpty().lowercase()
    return name.endsWith(".pdf") || name.endsWith(".ppt") || name.endsWith(".pptx")
}

private fun nexoraRootId(files: List<StorageIndexedFile>): String? {
    files.firstOrNull { it.fileName.equals("NEXORA", ignoreCase = true) && it.isFolder() }?.fileId?.let { return it }
    // With no folder named NEXORA, the root is taken to be the parent shared by the most other
    // folders. It is null when no folder has a parent.
    return files
        .filter { it.isFolder() && !it.fileName.equals("NEXORA", ignoreCase = true) }
        .mapNotNull { it.fileParentId() }
        .groupingBy { it }
        .eachCount()
        .maxByOrNull { it.value }
        ?.key
}

fun gdriveCatalogueFiles(files: List<StorageIndexedFile>): List<StorageIndexedFile> {
    if (files.isEmpty()) return emptyList()

    val rootId = nexoraRootId(files)
    val opsFolderIds = files
        .filter { it.isFolder() && it.fileName.orEmpty().trim().lowercase() in opsFolderNames }
        .mapNotNull { it.fileId }
        .toSet()

    // A Catalogues folder directly under the root wins. If no root is known, the first Catalogues
    // folder anywhere matches. Otherwise, any Catalogues folder is used as the fallback.
    var catalogueFolderId = files.firstOrNull { folder ->
        folder.isFolder() &&
            folder.fileName.equals("Catalogues", ignoreCase = true) &&
            (rootId == null || folder.fileParentId() == rootId)
    }?.fileId ?: files.firstOrNull { folder ->
        folder.isFolder() && folder.fileName.equals("Catalogues", ignoreCase = true)
    }?.fileId

    val catalogueCandidates = files.filter { it.isCatalogueFile() }

    // No Catalogues folder found — infer it as the most common parent of PDF/PPT files outside ops folders and the root
    if (catalogueFolderId == null && catalogueCandidates.isNotEmpty()) {
        // With parents counted like A=3 and B=1, A is chosen. This stays null when every PDF/PPT
        // parent is missing, an ops folder or the root.
        catalogueFolderId = catalogueCandidates
            .mapNotNull { it.fileParentId() }
            .filter { parentId ->
                parentId !in opsFolderIds && parentId != rootId
            }
            .groupingBy { it }
            .eachCount()
            .maxByOrNull { it.value }
            ?.key
    }

    val candidates = if (catalogueFolderId != null) {
        // Once a catalogue folder is known, only its direct children are listed, and files with no
        // parent are dropped.
        catalogueCandidates.filter { it.fileParentId() == catalogueFolderId }
    } else {
        // Never show PDFs from ops folders (Sales Orders, Commercial Invoices, …)
        catalogueCandidates.filter { file ->
            val parent = file.fileParentId()
            // In this fallback, files without a parent are kept.
            parent == null || parent !in opsFolderIds
        }
    }

    // Sorting must happen before distinctBy, because distinctBy keeps the first file per trimmed,
    // lowercased name, so only the newest copy survives. Timestamps are compared as strings, which
    // orders correctly only if they share one sortable format. A file with no timestamp sorts
    // last.
    return candidates
        .sortedByDescending { it.modifiedAt ?: it.updatedAt ?: it.createdAt ?: "" }
        .distinctBy { it.fileName.orEmpty().trim().lowercase() }
}

@Composable
fun BdCataloguesPane(
    connected: Boolean,
    backupReady: Boolean?,
    files: List<StorageIndexedFile>,
    isStatusLoading: Boolean,
    isLoading: Boolean,
    isSyncing: Boolean,
    isUploading: Boolean,
    openingFileId: String?,
    onSync: () -> Unit,
    onUpload: () -> Unit,
    onOpenExternal: (StorageIndexedFile) -> Unit,
    onPreview: (StorageIndexedFile) -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    // The filter is recomputed on every recomposition of this pane.
    val catalogues = gdriveCatalogueFiles(files)
    val driveReady = connected && backupReady == true
    // The status spinner shows only while Drive is not ready. Once it is ready, the pane moves on
    // to the loading or empty states.
    val waitingOnStatus = isStatusLoading && !driveReady

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = NxSpace.screen, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "PDF / PPT on Google Drive — Open launches your PDF reader or PowerPoint.",
            color = scheme.onSurface.copy(alpha = 0.55f),
            style = MaterialTheme.typography.bodySmall
        )

        Spacer(Modifier.height(12.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Sync and Upload are both disabled while either runs, so this pane starts only one
            // Drive operation at a time.
            OutlinedButton(
                onClick = onSync,
                modifier = Modifier.weight(1f),
                enabled = driveReady && !isSyncing && !isUploading,
                shape = RoundedCornerShape(12.dp)
            ) {
                if (isSyncing) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.Sync, null, Modifier.size(16.dp))
                }
                Spacer(Modifier.width(6.dp))
                Text("Sync")
            }
            Button(
                onClick = onUpload,
                modifier = Modifier.weight(1f),
                enabled = driveReady && !isSyncing && !isUploading,
                shape = RoundedCornerShape(12.dp)
            ) {
                if (isUploading) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = scheme.onPrimary
                    )
                } else {
                    Icon(Icons.Default.UploadFile, null, Modifier.size(16.dp))
                }
                Spacer(Modifier.width(6.dp))
                Text("Upload")
            }
        }

        Spacer(Modifier.height(14.dp))

        // Branch order matters. Catalogues already held in files are shown even when Drive is not
        // ready, so the states below only apply when the list is empty.
        when {
            catalogues.isNotEmpty() -> {
                if (!driveReady) {
                    Text(
                        "Showing catalogues saved on this phone. Sync/Upload need internet.",
                        color = scheme.onSurface.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(8.dp))
                }
                catalogues.forEach { file ->
                val fileId = file.fileId.orEmpty()
                val opening = openingFileId == fileId
                // These are the same extensions isCatalogueFile accepts, so every other entry is a
                // PDF.
                val isPpt = file.fileName.orEmpty().lowercase().let { it.endsWith(".ppt") || it.endsWith(".pptx") }
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = scheme.surfaceContainerLow
                ) {
                    Row(
                        modifier = Modifier
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.Description, null, Modifier.size(22.dp), tint = scheme.primary)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                file.fileName ?: "Catalogue",
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2
                            )
                            Text(
                                if (isPpt) "Tap Open → PowerPoint / Slides" else "Tap Open → PDF reader",
                                color = scheme.onSurface.copy(alpha = 0.55f),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        if (opening) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            if (gdriveFileSupportsInAppPreview(file.fileName)) {
                                TextButton(onClick = { onPreview(file) }) { Text("Preview") }
                            }
                            OutlinedButton(
                                onClick = { onOpenExternal(file) },
                                shape = RoundedCornerShape(10.dp)
                            ) { Text("Open") }
                        }
                    }
                }
                }
            }

            waitingOnStatus -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text("Checking Google Drive…")
            }

            // catalogues is always empty here, since the first branch takes every non-empty list.
            isLoading && catalogues.isEmpty() -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text("Loading catalogues…")
            }

            // This condition is the same as driveReady. It is reached only when the status and
            // file list are not loading.
            connected && backupReady == true -> Text(
                "No catalogues yet. Upload a PDF or PowerPoint file.",
                color = scheme.onSurface.copy(alpha = 0.65f)
            )

            else -> Text(
                "Connect Google Drive in Settings → Cloud Hub first.",
                color = scheme.onSurface.copy(alpha = 0.65f)
            )
        }
    }
}
