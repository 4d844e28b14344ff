package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Gson can build this through the no-arg constructor. Absent counts
 * then read 0, but an explicit JSON null still arrives as null, so callers must handle null.
 */
data class MailSyncPollResult(
  val scanned: Int? = 0,
  @SerializedName("ci_imported") val ciImported: Int? = 0,
  @SerializedName("so_staged") val soStaged: Int? = 0,
  val skipped: Int? = 0,
  val errors: List<Map<String, String>>? = null,
  @SerializedName("imported_items") val importedItems: List<MailSyncImportedItem>? = null,
  val debug: List<MailSyncDebugItem>? = null,
  val connected: Boolean? = null,
  val outcome: String? = null,
  val message: String? = null,
  @SerializedName("messages_matched") val messagesMatched: Int? = 0,
  @SerializedName("attachments_seen") val attachmentsSeen: Int? = 0,
  @SerializedName("attachments_unreadable") val attachmentsUnreadable: Int? = 0,
  @SerializedName("pending_review") val pendingReview: Int? = 0,
  @SerializedName("window_days") val windowDays: Int? = 0,
  // Per-file detail for attachments that could not be read.
  @SerializedName("unreadable_files") val unreadableFiles: List<MailSyncFileNote>? = null,
)
