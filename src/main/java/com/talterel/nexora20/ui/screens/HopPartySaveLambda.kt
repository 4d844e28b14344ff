package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.HopPartySaveResult

/**
 * A named function object that forwards each save result, together with the captured callbacks and
 * state, to handleHopPartySaveResult.
 */
internal class HopPartySaveLambda(
    private val onLogin: () -> Unit,
    private val onSaved: (Long) -> Unit,
    private val onDone: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val busy: MutableState<Boolean>
) : (HopPartySaveResult) -> Unit {
    override fun invoke(r: HopPartySaveResult) {
        handleHopPartySaveResult(onLogin, onSaved, onDone, saving, err, busy, r)
    }
}
