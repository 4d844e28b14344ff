package com.talterel.nexora20.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun errorText(error: String) {
    Text(text = error)
}
@Composable
private fun clearErrorButton(onClearError: () -> Unit) {
    TextButton(onClick = onClearError) { Text("Clear") }
}
private fun readMode(modeState: MutableState<Int>): Int = modeState.value
private fun setMode(
    modeState: MutableState<Int>,
    value: Int
) {
    modeState.value = value
}
private fun refreshDailyClick(
    onRefreshDaily: () -> Unit,
    modeState: MutableState<Int>
) {
    // The mode is set before the callback so anything it reads from modeState already sees 0.
    setMode(modeState, 0)
    onRefreshDaily()
}
private fun refreshBatchesClick(
    onRefreshBatches: () -> Unit,
    modeState: MutableState<Int>
) {
    // Same ordering as the daily refresh: the callback observes mode 1.
    setMode(modeState, 1)
    onRefreshBatches()
}
internal fun noopAction() = Unit
internal fun noopSecondAction() = Unit
internal fun noopString(@Suppress("UNUSED_PARAMETER") it: String) = Unit
fun emptyAction() = Unit
/**
 * Ignores all inputs and always reports false through done, before returning.
 */
fun dismissItemsWithFalse(
    @Suppress("UNUSED_PARAMETER") requested: Long,
    @Suppress("UNUSED_PARAMETER") current: String,
    @Suppress("UNUSED_PARAMETER") items: List<*>,
    done: (Boolean) -> Unit
) {
    done(false)
}
/**
 * Like dismissItemsWithFalse: done(false) runs at once, whatever the arguments.
 */
fun dismissWithFalse(
    @Suppress("UNUSED_PARAMETER") requested: Long,
    @Suppress("UNUSED_PARAMETER") activeBatches: List<*>,
    done: (Boolean) -> Unit
) {
    done(false)
}
