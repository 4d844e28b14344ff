package com.talterel.nexora20.ui.hop

import com.google.gson.JsonObject

data class RKind(
    val key: String, val title: String, val intro: String,
    val list: String,                 // path of the record list
    val detail: String?,              // path of a single record, or null
    val rowTitle: List<String>,       // fields joined for the headline
    val rowSub: List<String>,
    val show: List<String>,           // ordered fields shown for a record
    val statuses: List<String> = emptyList(),   // workflow statuses
    val create: String? = null,       // create path, or null
    val form: List<RField> = emptyList(),
    val idKey: String = "id",
    val extra: (JsonObject) -> Map<String, Any> = { emptyMap() },
    val newLabel: String = "+ New"
)
