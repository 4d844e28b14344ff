package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun hopItemCategoryCreate(
    viewModel: AuthViewModel,
    formErr: MutableState<String?>,
    catName: MutableState<String>,
) {
    formErr.value = null
    try {
        viewModel.createHopItemCategory(catName.value.trim())
        // Input is cleared only on success, so a rejected name stays for correction.
        catName.value = ""
    } catch (e: Exception) {
        formErr.value = e.message
    }
}
