package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * An absent connected field reads false, but an explicit JSON null stays null.
 */
data class MailSyncStatus(
  val connected: Boolean? = false,
  @SerializedName("last_sync") val lastSync: String? = null,
)
