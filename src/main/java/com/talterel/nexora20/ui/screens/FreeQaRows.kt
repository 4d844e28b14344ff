package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusState
import com.talterel.nexora20.data.model.DailyRetailerQa
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handlers of the free-form Q&A rows (FreeQaRowContent). Every edit hands the rows on as the draft
 * (rows with a question or an answer); typing into the last row adds a blank row after it, so there
 * is always one empty row to type the next question into.
 */
internal object FreeQaRows {

    /** Rows seeded from saved answers, plus the blank row to type into. */
    fun seed(qa: List<DailyRetailerQa>, nextId: MutableState<Long>): List<FreeQaRow> =
        (qa.map { FreeQaRow(nextId.value++, it.question.orEmpty(), it.answer.orEmpty()) } + FreeQaRow(nextId.value++))

    fun toDraft(rows: List<FreeQaRow>): List<DailyRetailerQa> =
        rows.filter { it.question.isNotBlank() || it.answer.isNotBlank() }
            .map { DailyRetailerQa(question = it.question.trim(), answer = it.answer.trim()) }

    fun removeRow(
        rows: SnapshotStateList<FreeQaRow>,
        row: FreeQaRow,
        nextId: MutableState<Long>,
        focusRowId: MutableState<Long?>,
        onDraftChange: (List<DailyRetailerQa>) -> Unit,
    ): () -> Unit = {
        rows.removeAll { it.localId == row.localId }
        if (focusRowId.value == row.localId) focusRowId.value = null
        if (rows.isEmpty()) rows.add(FreeQaRow(nextId.value++))
        onDraftChange(toDraft(rows))
    }

    fun onQuestionFocus(
        row: FreeQaRow,
        index: Int,
        focusRowId: MutableState<Long?>,
        scope: CoroutineScope,
        listState: LazyListState,
        rows: SnapshotStateList<FreeQaRow>,
    ): (FocusState) -> Unit = focusHandler(row, index, focusRowId, scope, listState, rows)

    fun onAnswerFocus(
        row: FreeQaRow,
        index: Int,
        focusRowId: MutableState<Long?>,
        scope: CoroutineScope,
        listState: LazyListState,
        rows: SnapshotStateList<FreeQaRow>,
    ): (FocusState) -> Unit = focusHandler(row, index, focusRowId, scope, listState, rows)

    fun onQuestionChange(
        rows: SnapshotStateList<FreeQaRow>,
        row: FreeQaRow,
        focusRowId: MutableState<Long?>,
        onDraftChange: (List<DailyRetailerQa>) -> Unit,
        nextId: MutableState<Long>,
    ): (String) -> Unit = { text -> edit(rows, row, focusRowId, onDraftChange, nextId) { it.copy(question = text) } }

    fun onAnswerChange(
        rows: SnapshotStateList<FreeQaRow>,
        row: FreeQaRow,
        focusRowId: MutableState<Long?>,
        onDraftChange: (List<DailyRetailerQa>) -> Unit,
        nextId: MutableState<Long>,
    ): (String) -> Unit = { text -> edit(rows, row, focusRowId, onDraftChange, nextId) { it.copy(answer = text) } }

    private fun focusHandler(
        row: FreeQaRow,
        index: Int,
        focusRowId: MutableState<Long?>,
        scope: CoroutineScope,
        listState: LazyListState,
        rows: SnapshotStateList<FreeQaRow>,
    ): (FocusState) -> Unit = { state ->
        if (state.isFocused) {
            focusRowId.value = row.localId
            if (index in rows.indices) scope.launch { listState.animateScrollToItem(index) }
        }
    }

    private fun edit(
        rows: SnapshotStateList<FreeQaRow>,
        row: FreeQaRow,
        focusRowId: MutableState<Long?>,
        onDraftChange: (List<DailyRetailerQa>) -> Unit,
        nextId: MutableState<Long>,
        change: (FreeQaRow) -> FreeQaRow,
    ) {
        val i = rows.indexOfFirst { it.localId == row.localId }
        if (i < 0) return
        rows[i] = change(rows[i])
        focusRowId.value = row.localId
        if (i == rows.lastIndex && (rows[i].question.isNotBlank() || rows[i].answer.isNotBlank())) {
            rows.add(FreeQaRow(nextId.value++))
        }
        onDraftChange(toDraft(rows))
    }
}
