package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

/**
 * Option id paired with its display label.
 */
private typealias AskPick = Pair<Long, String>

private typealias AskFields = List<JsonObject>

/** Renders one ask spec as a dialog and sends the collected values back. */
@Composable
private fun AskWindow(
    token: String,
    spec: JsonObject,
    onClose: () -> Unit,
    onSend: (Map<String, Any>) -> Unit,
) {
    val key = spec.ws("key")
    val fields: AskFields = spec.fieldList()

    // Snooze, delegate and an assign without fields use the single-line prompt.
    val singleLine = key in setOf("snooze", "delegate") || (key == "assign" && fields.isEmpty())

    val text = remember { mutableStateOf("") }
    val mins = remember { mutableStateOf(0) }
    val person = remember { mutableStateOf<Long?>(null) }
    val vals = remember { mutableStateMapOf<String, String>() }            // field key -> value
    val picks = remember { mutableStateMapOf<String, List<AskPick>>() }    // field key -> (id to label)
    val people = remember { mutableStateOf<List<JsonObject>>(emptyList()) }

    // Delegate (approvers only) and an assign without fields need the people list.
    LaunchedEffect(Unit) {
        if (key == "delegate" || (key == "assign" && fields.isEmpty())) {
            runCatching {
                HopJsonApi.get(token, "/api/v1/hop/work/people").asJsonArray
                    .map { it.asJsonObject }
            }.onSuccess { list ->
                people.value = if (key == "delegate") list.filter { p -> p.wb("can_approve") } else list
            }
        }
        // Each picker field's options from its list endpoint (up to 30).
        fields.filter { it.ws("type") in setOf("person", "vendor", "order", "enquiry") }.forEach { f ->
            val type = f.ws("type")
            val path = when (type) {
                "person" -> "/api/v1/hop/work/people"
                "vendor" -> "/api/v1/hop/vendors"
                "order" -> "/api/v1/hop/party-transactions?txn_type=65"
                else -> "/api/v1/hop/front/enquiries?status=open"
            }
            // Lists arrive either as a bare array or as an object with a "rows" array; anything
            // else gives no options. A failed fetch leaves the field with no entry in picks.
            runCatching { HopJsonApi.get(token, path) }.onSuccess { el ->
                val rows = (if (el.isJsonArray) el.asJsonArray
                else el.asJsonObject.get("rows")?.asJsonArray)
                    ?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null } ?: emptyList()
                picks[f.ws("key")] = rows.mapNotNull { r ->
                    val id = r.wl(if (type == "person") "user_id" else "id")
                    // Rows without a numeric id are dropped, so take(30) keeps up to 30 usable
                    // options rather than the first 30 rows.
                    id ?: return@mapNotNull null
                    val label = when (type) {
                        "person" -> r.ws("name")
                        "vendor" -> r.ws("company").ifBlank { r.ws("name") }
                        "order" -> listOf(r.ws("txn_number"), r.ws("party_name"))
                            .filter { it.isNotBlank() }.joinToString(" · ")
                        else -> listOf(r.ws("project_name"), r.ws("party_name"))
                            .filter { it.isNotBlank() }.joinToString(" · ")
                    }
                    id to label
                }.take(30)
            }
        }
    }

    val requiredOk = fields.filter { it.wb("required") }.all {
        when (it.ws("type")) {
            "lines" -> linesOf(vals, it.ws("key")).isNotEmpty()
            "bool" -> vals[it.ws("key")] == "true"
            else -> (vals[it.ws("key")] ?: "").isNotBlank()
        }
    }
    // Branch order matters: snooze and delegate return before the reason and required checks, so
    // needs_reason and required fields never block them.
    val ready = when {
        // A value of 0 counts as no choice made.
        key == "snooze" -> mins.value != 0
        key == "delegate" -> person.value != null
        // An assign without fields is only ready once a person is chosen; otherwise it falls
        // through to the checks below.
        key == "assign" && fields.isEmpty() && person.value == null -> false
        spec.wb("needs_reason") && text.value.isBlank() -> false
        !requiredOk -> false
        else -> true
    }

    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Columm(spacedBy = Nexora.Space.xs) {
                Text(spec.ws("title"), fontWeight = FontWeight.SemiBold)
                Text(spec.ws("context"), style = MaterialTheme.typography.bodySmall,
                    color = Nexora.muted)
            }
        },
        text = {
            Columm(spacedBy = Nexora.Space.sm, modifier = Modifier.fillMaxWidth()) {
                if (key == "snooze") {
                    Text("How long?", style = MaterialTheme.typography.labelMedium)
                    NexoraChipGroup(
                        options = NexoraCore.SNOOZE_CHOICES.map { it.second },
                        selected = mins.value,
                        onSelected = { mins.value = it },
                    )
                } else {
                    val nt = spec.ws("note_title")
                    // Here key is delegate or an assign without fields, since snooze was handled
                    // above.
                    if (singleLine) {
                        OutlinedTextField(
                            value = text.value,
                            onValueChange = { text.value = it },
                            label = { Text(if (nt.isNotBlank()) nt else "Note / reason") },
                            modifier = Modifier.fillMaxWidth(),
                            colors = Nexora.textFieldColors(),
                        )
                    } else {
                        if (nt.isNotBlank()) Text(nt, style = MaterialTheme.typography.labelMedium)
                        Columm(
                            spacedBy = Nexora.Space.sm,
                            modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                        ) {
                            AskFieldList(
                                fields = fields,
                                picks = picks,
                                people = people,
                                vals = vals,
                                person = person,
                            )
                            OutlinedTextField(
                                value = text.value,
                                onValueChange = { text.value = it },
                                label = { Text("Note (optional)") },
                                modifier = Modifier.fillMaxWidth(),
                                colors = Nexora.textFieldColors(),
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            askButtons(fields, spec, key, onSend, ready, text, vals, mins, person)
        },
        dismissButton = {
            askDismissButton(onClose)
        },
    )
}
