package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.util.menuScrollStop

// Read-only single-select dropdown; a placeholder value is drawn dimmed.
@Composable
private fun CallListSingleSelectDropdown(
    label: String,
    valueText: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    placeholder: Boolean = false,
    modifier: Modifier = Modifier,
    menuContent: @Composable ColumnScope.() -> Unit,
) {
    // A placeholder uses this same color at 45% alpha.
    val onSurface = MaterialTheme.colorScheme.onSurface
    // The caller's modifier is chained after the scroll stop. The same connection is also set on
    // the menu, so nested scrolling from both the field and the open menu passes through
    // menuScrollStop.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = onExpandedChange,
        modifier = Modifier.nestedScroll(menuScrollStop).then(modifier),
    ) {
        // The field only shows valueText and typing is ignored. The value changes only when the
        // caller updates it from a menu item.
        OutlinedTextField(
            value = valueText,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text(label, style = MaterialTheme.typography.labelSmall) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            textStyle = MaterialTheme.typography.bodySmall.copy(
                color = if (placeholder) onSurface.copy(alpha = 0.45f) else onSurface,
            ),
            modifier = Modifier
                .menuAnchor(type = ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth()
                .heightIn(max = 56.dp),
            shape = RoundedCornerShape(10.dp),
        )
        // Expanded state belongs to the caller, so dismissing only reports false.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            modifier = Modifier.nestedScroll(menuScrollStop),
        ) {
            // Nothing here closes the menu on a pick, so items must call onExpandedChange(false)
            // themselves.
            menuContent()
        }
    }
}
