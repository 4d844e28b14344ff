package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.util.MenuScrollStop

/**
 * Hop **unit** combo-box drawn from the shared `HopUnits` catalogue.
 *
 * Always free-text as well as a selectable list: the user may type a brand-new unit
 * or choose one. While typing, the dropdown narrows to units whose name CONTAINS the
 * typed text (so typing "AP" shows every unit containing "ap"); if nothing matches it
 * falls back to the full catalogue so no options are hidden.
 * Loads the catalogue the first time it mounts.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun HopUnitField(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Unit",
    colors: TextFieldColors? = null,
) {
    // Load the global hop-unit catalogue once, when an access token is available.
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        // With no access token the catalogue is not requested, and this effect does not run again
        // while the field stays mounted.
        NexoraAppGraph.tokenManager(context).peekAccessToken()?.let { HopUnits.load(it) }
    }

    var open by remember { mutableStateOf(false) }
    val all = HopUnits.names.value
    // Only the query is trimmed; the value passed to onChange keeps any spaces the user typed.
    val q = value.trim().lowercase()
    // Don't filter once the typed text already matches a unit EXACTLY: otherwise an
    // open dropdown shrinks to that single exact item and the rest of the options
    // can't be seen.
    val shown = when {
        q.isEmpty() -> all
        // The exact-match test ignores case, so "g" and "G" both count as an exact match.
        all.any { it.lowercase() == q } -> all
        else -> all.filter { it.lowercase().contains(q) }.ifEmpty { all }
    }
    ExposedDropdownMenuBox(
        expanded = open,
        onExpandedChange = { open = it },
        // Menu scrolling stays inside the menu.
        modifier = Modifier.nestedScroll(MenuScrollStop).then(modifier),
    ) {
        // Typed text is passed up in upper case and any edit reopens the menu; filtering
        // lowercases both sides, so the case of a typed unit never changes which items match.
        OutlinedTextField(
            value = value,
            onValueChange = { onChange(it.uppercase()); open = true },
            // Editable: typing filters the list, and tapping an item picks it.
            modifier = Modifier.fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable),
            label = { Text(label, maxLines = 1) },
            placeholder = { Text("Type or pick a unit") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
            singleLine = true,
            colors = colors ?: OutlinedTextFieldDefaults.colors(),
        )
        ExposedDropdownMenu(
            expanded = open, onDismissRequest = { open = false },
            modifier = Modifier.nestedScroll(MenuScrollStop),
        ) {
            // If the catalogue is empty, the menu opens with no items and free text is the only
            // way in.
            shown.forEach { u ->
                DropdownMenuItem(
                    text = { Text(u) },
                    onClick = { onChange(u); open = false },
                )
            }
        }
    }
}
