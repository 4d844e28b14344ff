package com.talterel.nexora20.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun CallListCatalogDropdownEmptyLabel(emptyLabel: String) {
    Text(emptyLabel, style = MaterialTheme.typography.bodySmall)
}

private fun CallListCatalogDropdownNoOp() = Unit

@Composable
private fun CallListCatalogDropdownItemText(item: String) {
    Text(item)
}

private fun CallListCatalogDropdownToggleOption(item: String, selected: Set<String>, onSelectedChange: (Set<String>) -> Unit) = toggle(selected, onSelectedChange, item)

@Composable
private fun CallListCatalogDropdownCheck(isSelected: Boolean) {
    // Nothing is drawn when unselected, so no space is reserved where the check would appear.
    if (isSelected) {
        // A null content description leaves the check icon out of accessibility output, so the
        // icon alone does not announce the selection.
        Icon(Icons.Filled.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
}

private fun CallListCatalogDropdownToggleItem(item: String, selected: Set<String>, onSelectedChange: (Set<String>) -> Unit) = toggle(selected, onSelectedChange, item)

@Composable
private fun CallListCatalogDropdownLabelText(item: String) {
    Text(item, style = MaterialTheme.typography.labelSmall)
}
