package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talterel.nexora20.data.model.DailyRetailerQa
import com.talterel.nexora20.ui.util.bringIntoViewWhenFocused

import kotlinx.coroutines.CoroutineScope

/**
 * Renders one free-form Q&A entry: a numbered header with a remove button, then single-line
 * question and answer fields. Handlers come from FreeQaRows and are remembered by their inputs, so
 * recomposing with unchanged inputs reuses the same lambda instances.
 */
@Composable
internal fun FreeQaRowContent(
    row: FreeQaRow,
    focusRowId: MutableState<Long?>,
    scope: CoroutineScope,
    listState: LazyListState,
    rows: SnapshotStateList<FreeQaRow>,
    index: Int,
    onDraftChange: (List<DailyRetailerQa>) -> Unit,
    nextId: MutableState<Long>,
    fieldColors: TextFieldColors,
    scheme: ColorScheme,
) {
    Column(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // index is zero-based, so index 0 is shown as "Q1".
            Text(
                text = "Q${index + 1}",
                color = scheme.primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The last remaining row cannot be removed
            if (rows.size > 1) {
                // Rebuilt whenever any key changes, so the handler works on the current row, list
                // and callbacks.
                val onRemoveClick =
                    remember(rows, row, nextId, focusRowId, onDraftChange) {
                        FreeQaRows.removeRow(rows, row, nextId, focusRowId, onDraftChange)
                    }
                IconButton(
                    onClick = onRemoveClick,
                    modifier = Modifier.size(24.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Remove",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
        }
        val question = row.question
        // index is a key because the focus handler receives it. If a row above is removed, this
        // handler is rebuilt with the new position.
        val onQuestionFocusEvent =
            remember(focusRowId, row, scope, listState, rows, index) {
                FreeQaRows.onQuestionFocus(row, index, focusRowId, scope, listState, rows)
            }
        val questionModifier =
            Modifier.fillMaxWidth().bringIntoViewWhenFocused().onFocusEvent(onQuestionFocusEvent)
        // index is not passed here, so a change in position alone does not rebuild this handler.
        val onQuestionChange =
            remember(rows, row, focusRowId, onDraftChange, nextId) {
                FreeQaRows.onQuestionChange(rows, row, focusRowId, onDraftChange, nextId)
            }
        OutlinedTextField(
            value = question,
            onValueChange = onQuestionChange,
            modifier = questionModifier,
            textStyle = MaterialTheme.typography.bodySmall,
            label = { Text("Question") },
            singleLine = true,
            shape = RoundedCornerShape(8.dp),
            colors = fieldColors,
        )
        Spacer(modifier = Modifier.height(2.dp))
        val answer = row.answer
        // Same keys as the question focus handler, so both fields follow the row's current
        // position together.
        val onAnswerFocusEvent =
            remember(focusRowId, row, scope, listState, rows, index) {
                FreeQaRows.onAnswerFocus(row, index, focusRowId, scope, listState, rows)
            }
        val answerModifier =
            Modifier.fillMaxWidth().bringIntoViewWhenFocused().onFocusEvent(onAnswerFocusEvent)
        val onAnswerChange =
            remember(rows, row, focusRowId, onDraftChange, nextId) {
                FreeQaRows.onAnswerChange(rows, row, focusRowId, onDraftChange, nextId)
            }
        OutlinedTextField(
            value = answer,
            onValueChange = onAnswerChange,
            modifier = answerModifier,
            textStyle = MaterialTheme.typography.bodySmall,
            label = { Text("Answer") },
            singleLine = true,
            shape = RoundedCornerShape(8.dp),
            colors = fieldColors,
        )
    }
}
