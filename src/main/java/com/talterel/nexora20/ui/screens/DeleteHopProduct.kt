package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.model.HopProduct
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun deleteHopProduct(
	photoCtx: Context,
	pid: Long,
	viewModel: AuthViewModel,
	busy: MutableState<Boolean>,
	formError: MutableState<String?>,
	editing: MutableState<HopProduct?>,
) {
	busy.value = true
	formError.value = null
	try {
		// A missing token throws, so the catch shows the sign-in message in formError.
		val t = NexoraAppGraph.tokenManager(photoCtx).peekAccessToken() ?: throw Exception("Please sign in again")
		HopJsonApi.delete(t, "/api/v1/hop/products/$pid")
		// Editing is cleared only after the delete call returns without throwing.
		editing.value = null
		viewModel.fetchHopProducts(showWakeUi = false)
	} catch (e: Exception) {
		formError.value = e.message ?: "Could not delete"
	} finally {
		busy.value = false
	}
}
