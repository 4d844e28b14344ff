package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.ui.viewmodels.AuthViewModel

/**
 * Reloads the vendor list with the same false flag used after bulk delete.
 */
private suspend fun refreshHopVendors(vm: AuthViewModel) {
    vm.fetchHopVendors(false)
}
