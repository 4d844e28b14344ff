/*
 * Shows a date as a read-only text field and edits it through a date picker dialog. A release on
 * the field's interaction source sets the local open flag. While the flag is set, the dialog is
 * shown, and OK or Clear reports a new value through onChange. The parent owns the value. Nothing
 * here changes it except through that callback.
 */
package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.talterel.nexora20.ui.theme.LocalNxCompact
import com.talterel.nexora20.ui.theme.NxCompactField

/**
 * مكوّن إدخال تاريخ مشترك — حقل نصّي للقراءة فقط + أيقونة تقويم؛ الضغط على الحقل يفتح
 * DatePicker، والاختيار يكتب قيمة YYYY-MM-DD مباشرةً عبر [onChange].
 * [optional]=true يسمح بمسح القيمة (value="") من الحوار.
 */
@Composable
fun HopDateField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    optional: Boolean = false,
    // The «(optional)» suffix is shown only when both optional and showOptional are true.
    showOptional: Boolean = true,
    // null: الحقل العادي يستخدم OutlinedTextFieldDefaults.colors()
    colors: TextFieldColors? = null
) {
    var open by remember { mutableStateOf(false) }
    val src = remember { MutableInteractionSource() }
    // The read-only field never edits text, so a press release is the only way to open the dialog,
    // and it fires on finger-up rather than finger-down.
    LaunchedEffect(src) {
        src.interactions.collect { if (it is PressInteraction.Release) open = true }
    }
    // القيمة تُعرض بتنسيق Vyapar عندما تبدأ بتاريخ ISO صالح، وإلا تُعرض كما هي.
    val iso = value.take(10)
    // The parse throws when the first ten characters are not a valid yyyy-MM-dd date. In that case
    // the raw value, including an empty string, is shown unchanged.
    val shown = runCatching {
        java.time.LocalDate.parse(iso)
        com.talterel.nexora20.util.HopDocLayout.vyaparDate(iso)
    }.getOrDefault(value)
    // The compact field receives colors as given, even when null. The outlined field falls back to
    // the defaults.
    if (LocalNxCompact.current) {
        NxCompactField(
            value = shown, onValueChange = {}, modifier = modifier, readOnly = true,
            label = { Text(if (optional && showOptional) "$label (optional)" else label, maxLines = 1) },
            trailingIcon = { Icon(Icons.Default.DateRange, contentDescription = null) },
            singleLine = true, interactionSource = src, colors = colors
        )
    } else {
        OutlinedTextField(
            value = shown, onValueChange = {}, modifier = modifier, readOnly = true,
            label = { Text(if (optional && showOptional) "$label (optional)" else label, maxLines = 1) },
            trailingIcon = { Icon(Icons.Default.DateRange, contentDescription = null) },
            singleLine = true, interactionSource = src,
            colors = colors ?: OutlinedTextFieldDefaults.colors()
        )
    }
    if (open) {
        // The picker starts on the stored date at UTC midnight. If there is no parsable date, it
        // starts on today.
        val startMs = runCatching { java.time.LocalDate.parse(iso) }.getOrElse { java.time.LocalDate.now() }
            .atStartOfDay().toInstant(java.time.ZoneOffset.UTC).toEpochMilli()
        // This state is remembered only while the dialog is in composition. Each opening therefore
        // starts again from the current value.
        val state = rememberDatePickerState(initialSelectedDateMillis = startMs)
        // If OK is pressed with nothing selected, the dialog closes without calling onChange.
        // Clear replaces Cancel only when the field is optional and already holds a non-blank
        // value.
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = {
                state.selectedDateMillis?.let { ms ->
                    // الاختيار يأتي كمنتصف ليل UTC — التحويل في UTC يحفظ يوم التقويم بلا إزاحة منطقة.
                    onChange(java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneOffset.UTC).toLocalDate().toString())
                }
                open = false
            }) { Text("OK") } },
            dismissButton = { if (optional && value.isNotBlank()) TextButton(onClick = { onChange(""); open = false }) { Text("Clear") } else TextButton(onClick = { open = false }) { Text("Cancel") } }
        ) { DatePicker(state = state) }
    }
}
