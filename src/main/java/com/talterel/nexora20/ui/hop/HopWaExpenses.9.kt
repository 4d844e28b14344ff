package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

/** The Other-category sheet's content: any category, the destination
 *   project, the route, and the remember toggle. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OtherSheet(
    data: JsonObject?,
    onDone: (Map<String, Any?>) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Field drafts — fresh per open.

    val cat = remember { mutableStateOf("") }

    val proj = remember { mutableStateOf("") }

    val said = remember { mutableStateOf("") }

    // Defaults to on, so confirming without touching the switch still asks for the category to be
    // remembered.
    val remember = remember { mutableStateOf(true) }

    AlertDialog(

        onDismissRequest = onClose,

        confirmButton = {
            TextButton(
                onClick = {
                    onDone(
                        buildMap {
                            // Blank fields are left out of the map rather than sent as empty
                            // strings. Sent values are trimmed.
                            if (cat.value.isNotBlank()) {
                                put(
                                    "category",
                                    cat.value.trim()
                                )
                            }

                            // Left out when blank, so picking no project sends no "project" key.
                            if (
                                proj.value.isNotBlank()
                            ) {
                                put(
                                    "project",
                                    proj.value.trim()
                                )
                            }

                            if (said.value.isNotBlank()) {
                                put(
                                    "route",
                                    said.value.trim()
                                )
                                // With no category, the route text is also sent as "note". For
                                // example, a blank category and route "Pune to Mumbai" give both
                                // "route" and "note" equal to "Pune to Mumbai".
                                if (cat.value.isBlank()) {
                                    put(
                                        "note",
                                        said.value.trim()
                                    )
                                }
                            }

                            // Always present, so the map is never empty. All-blank fields with the
                            // switch left on give just {"remember": true}.
                            put(
                                "remember",
                                remember.value
                            )
                        }
                    )
                }
            ) { Text("Create draft") }
        },

        dismissButton = {
            TextButton(onClose) { Text("Cancel") }
        },

        text = {
            Column(
                modifier =
                    modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                verticalArrangement =
                    Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    "Any category",

                    style =
                        MaterialTheme.typography.headlineSmall,

                    fontWeight = FontWeight.Black,

                    color =
                        Green
                )

                // One-tap category picks.
                FlowRow(
                    horizontalArrangement =
                        Arrangement.spacedBy(6.dp)
                ) {
                    // No chips when data is null or has no categories. A tap replaces whatever was
                    // typed, and a chip shows selected only when the field text matches it
                    // exactly, untrimmed.
                    data?.strs("categories").orEmpty().forEach { c ->

                        FilterChip(

                            selected =
                                cat.value == c,

                            onClick =
                                { cat.value = c },

                            label =
                                { Text(c) }
                        )
                    }
                }

                // Shares the draft with the chips, so typing here can deselect a chip and picking
                // a chip replaces the typed text.
                OutlinedTextField(

                    value =
                        cat.value,

                    onValueChange =
                        { cat.value = it },

                    label =
                        { Text("Category (required)") },

                    singleLine =
                        true,

                    leadingIcon =
                        { Icon(Icons.Filled.MoneyOff, null, tint = Green) },

                    modifier =
                        Modifier.fillMaxWidth()
                )

                Text(
                    "Project",

                    style =
                        MaterialTheme.typography.labelLarge,

                    color =
                        Green,

                    fontWeight = FontWeight.Bold
                )

                FlowRow(
                    horizontalArrangement =
                        Arrangement.spacedBy(6.dp)
                ) {
                    // Up to 8 known projects, plus
                    //   General.

                    val projects =
                        data?.strs("projects").orEmpty().take(8) +
                            "General"

                    // Same rule as the category chips: a tap overwrites the text field, and
                    // selection is an exact string match.
                    projects.forEach { p ->

                        FilterChip(

                            selected =
                                proj.value == p,

                            onClick =
                                { proj.value = p },

                            label =
                                { Text(p) }
                        )
                    }
                }

                // Free text here can name a project outside the chip list. It is sent as typed,
                // then trimmed.
                OutlinedTextField(

                    value =
                        proj.value,

                    onValueChange =
                        { proj.value = it },

                    label =
                        { Text("Project (optional)") },

                    singleLine =
                        true,

                    leadingIcon =
                        {
                            Icon(
                                Icons
                                    .Outlined
                                    .Route,
                                null,
                                tint =
                                    Green
                            )
                        },

                    modifier =
                        Modifier.fillMaxWidth()
                )

                // Stored under the key "said", this feeds both "route" and, when the category is
                // blank, "note".
                OutlinedTextField(

                    value =
                        said.value,

                    onValueChange =
                        { said.value = it },

                    label =
                        {
                            Text(
                                "Route (if travel)"
                            )
                        },

                    singleLine =
                        true,

                    leadingIcon =
                        {
                            Icon(
                                Icons.Outlined.Place,
                                null,
                                tint =
                                    Green
                            )
                        },

                    modifier =
                        Modifier.fillMaxWidth()
                )

                Row(
                    verticalAlignment =
                        Alignment.CenterVertically,

                    modifier =
                        Modifier.fillMaxWidth()
                ) {
                    Text(

                        "Remember category per vendor (instant recall next time)",

                        style =
                            MaterialTheme.typography.bodySmall,

                        modifier =
                            Modifier.weight(1f)
                    )

                    // Only flips the flag sent back. The per-vendor recall happens wherever
                    // onDone's map is handled.
                    Switch(
                        checked = remember.value,
                        onCheckedChange = {
                            remember.value = it
                        },

                        colors =
                            SwitchDefaults.colors(
                                checkedThumbColor =
                                    Gold,

                                checkedTrackColor =
                                    Green
                            )
                    )
                }
            }
        }
    )
}

/** Edit-before-confirm: change amount / payee / date / UTR / note /
 *   category / project, THEN create the proposal. */
@Composable
private fun EditDraft(
    d: JsonObject,
    data: JsonObject?,
    onDone: (Map<String, Any?>) -> Unit,
    onClose: () -> Unit
) {
    // Shown with two decimals, e.g. 1234.5 becomes "1234.50", so an untouched field parses back
    // equal and is not sent. An amount with more decimals, e.g. 12.345, shows as "12.35" and so
    // counts as changed.
    val amount =
        remember {
            mutableStateOf(
                String.format(
                    "%.2f",
                    d.num("amount")
                )
            )
        }

    val payee =
        remember {
            // Each field starts from the draft and lives for one open of the dialog. The confirm
            // button compares the edits against d again, not against these starting values.
            mutableStateOf(d.str("payee"))
        }

    val date =
        remember {
            mutableStateOf(
                d.str("pay_date")
            )
        }

    val utr =
        remember {
            mutableStateOf(d.str("utr"))
        }

    val note =
        remember {
            mutableStateOf(d.str("note"))
        }

    // Sent as "category" only when it is non-blank and differs from the draft's value.
    val cat =
        remember {
            mutableStateOf(
                d.str("category")
            )
        }
    // Prefill the project only when the draft has a single part.

    val project =
        remember {
            // A draft with zero parts or two or more parts starts with a blank project. Only a
            // one-part draft is prefilled from its part.
            val parts =
                d.arr("parts")

            mutableStateOf(
                if (parts.size == 1) {
                    parts[0].str("project")
                } else {
                    ""
                }
            )
        }

    AlertDialog(

        onDismissRequest = onClose,

        confirmButton = {
            TextButton(
                onClick = {
                    onDone(
                        buildMap {
                            // Only changed, non-blank fields go into the map. Blanking a field
                            // leaves the stored value in place, and a dialog confirmed untouched
                            // sends an empty map.
                            fun differ(
                                a: String,
                                b: String
                            ) =
                                a.isNotBlank() &&
                                    a !=
                                    b

                            // Text that isn't a number parses to null, which never equals the
                            // stored amount, so "amount" is then sent with a null value rather
                            // than left out.
                            if (
                                amount.value.toDoubleOrNull() !=
                                d.num("amount")
                            ) {
                                put(
                                    "amount",
                                    amount.value
                                        .toDoubleOrNull()
                                )
                            }

                            if (
                                differ(
                                    payee.value,
                                    d.str("payee")
                                )
                            ) {
                                put(
                                    "payee",
                                    payee.value
                                )
                            }

                            if (
                                differ(
                                    date.value,
                                    d.str("pay_date")
                                )
                            ) {
                                // The result key is "date", while the draft holds the value under
                                // "pay_date".
                                put(
                                    "date",
                                    date.value
                                )
                            }

                            if (
                                differ(
                                    utr.value,
                                    d.str("utr")
                                )
                            ) {
                                put(
                                    "utr",
                                    utr.value
                                )
                            }

                            if (
                                differ(
                                    note.value,
                                    d.str("note")
                                )
                            ) {
                                // The result key is "narration", while the draft holds the value
                                // under "note".
                                put(
                                    "narration",
                                    note.value
                                )
                            }

                            if (
                                differ(
                                    cat.value,
                                    d.str("category")
                                )
                            ) {
                                put(
                                    "category",
                                    cat.value
                                )
                            }

                            // Compared with the first part's project. For a multi-part draft the
                            // field starts blank, so only a typed, non-blank project is sent.
                            // Unlike the other sheet, values here are not trimmed.
                            if (
                                project.value.isNotBlank() &&
                                project.value !=
                                d.arr(
                                    "parts"
                                )
                                    .firstOrNull()
                                    ?.str(
                                        "project"
                                    )
                                    .orEmpty()
                            ) {
                                put(
                                    "project",
                                    project.value
                                )
                            }
                        }
                    )
                }
            ) {
                Text(

                    "Create proposal",

                    color =
                        Green,

                    fontWeight =
                        FontWeight.Bold
                )
            }
        },

        dismissButton = {
            TextButton(onClose) {
                Text("Cancel")
            }
        },

        title = {
            Text(
                "Edit details",
                fontWeight =
                    FontWeight.Bold
            )
        },

        text = {
            Column(
                verticalArrangement =

                    Arrangement
                        .spacedBy(10.dp),

                modifier =
                    Modifier.fillMaxWidth()
            ) {
                OutlinedTextField(

                    value = amount.value,

                    onValueChange = {
                        amount.value = it
                    },

                    label = {
                        Text("Amount ₹")
                    },

                    singleLine =
                        true
                )

                OutlinedTextField(

                    value = payee.value,

                    onValueChange = {
                        payee.value = it
                    },

                    label = {
                        Text("Payee")
                    },

                    singleLine =
                        true
                )

                Row(
                    horizontalArrangement =
                        Arrangement.spacedBy(
                            10.dp
                        )
                ) {
                    OutlinedTextField(

                        value =
                            date.value,

                        onValueChange =
                            {
                                date.value = it
                            },

                        label =
                            {
                                Text(
                                    "Date (YYYY-MM-DD)"
                                )
                            },

                        singleLine =
                            true,

                        modifier =
                            Modifier.weight(
                                1f
                            )
                    )

                    OutlinedTextField(

                        value = utr.value,

                        onValueChange =
                            { utr.value = it },

                        label = {
                            Text("UTR")
                        },

                        singleLine =
                            true,

                        modifier =
                            Modifier.weight(
                                1f
                            )
                    )
                }

                OutlinedTextField(

                    value = note.value,

                    onValueChange =
                        { note.value = it },

                    label = {
                        Text("Narration")
                    },

                    singleLine =
                        true
                )

                OutlinedTextField(

                    value = cat.value,

                    onValueChange =
                        { cat.value = it },

                    label = {
                        Text(
                            "Category"
                        )
                    },

                    singleLine =
                        true
                )

                OutlinedTextField(

                    value =
                        project.value,

                    onValueChange =
                        {
                            project.value =
                                it
                        },

                    label = {
                        Text(
                            "Project (optional)"
                        )
                    },

                    singleLine =
                        true
                )

                // The recomputation happens wherever onDone's map goes. This dialog only collects
                // the changed fields.
                Text(
                    "The whole proposal (GST/TDS/voucher) recomputes from your edits. " +
                        "Change the amount to partially-pay bills.",
                    style =
                        MaterialTheme.typography.bodySmall,
                    color =
                        Color.White.copy(
                            alpha =
                                0.6f
                        )
                )
            }
        }
    )
}
