package com.talterel.nexora20.ui.viewmodels

internal class SaveMyDay(
    private val viewModel: BdOperationsViewModel,
    private val uid: Long,
) {
    fun execute() {
        // Snapshots the current _myDay value under the fixed "my_day" key.
        viewModel.deps.offlineCache.save(uid, "my_day", viewModel._myDay.value)
    }
}
