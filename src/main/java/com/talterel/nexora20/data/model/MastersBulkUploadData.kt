package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Absent counts read 0, but a JSON null count stays null.
 */
data class MastersBulkUploadData(
  val inserted: Int? = 0,
  val updated: Int? = 0,
  val skipped: Int? = 0,
  val unassigned: Int? = 0,
  @SerializedName("rows_processed") val rowsProcessed: Int? = 0,
  val errors: List<String>? = null,
)
