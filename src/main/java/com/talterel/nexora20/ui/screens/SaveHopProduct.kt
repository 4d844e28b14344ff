package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.model.HopCreateProductRequest
import com.talterel.nexora20.data.model.HopProduct
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.hop.HopProductPhotoApi
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

import java.net.URLEncoder

internal suspend fun saveHopProduct(
	formProduct: HopProduct?,
	viewModel: AuthViewModel,
	req: HopCreateProductRequest,
	busy: MutableState<Boolean>,
	formError: MutableState<String?>,
	newPhoto: MutableState<ByteArray?>,
	photoCtx: Context,
	showCreate: MutableState<Boolean>,
	editing: MutableState<HopProduct?>,
) {
	busy.value = true
	formError.value = null
	try {
		val pid = formProduct?.id
		if (pid != null) {
			viewModel.updateHopProduct(pid, req)
		} else {
			viewModel.createHopProduct(req)
			val bytes = newPhoto.value
			if (bytes != null) {
				// Look up the newly created product by name (highest id wins) and attach the photo
				runCatching {
					val t = NexoraAppGraph.tokenManager(photoCtx).peekAccessToken() ?: return@runCatching
					val enc = URLEncoder.encode(req.name, "UTF-8")
					val root = HopJsonApi.get(t, "/api/v1/hop/products?q=$enc")
					val arr = root.asJsonArray
					val match = arr.mapNotNull { el ->
						val o = el.asJsonObject
						// The search may return partial matches; only exact name equality is kept.
						if (o.get("name")?.asString == req.name) o.get("id").asLong else null
					}.maxOrNull()
					if (match != null) {
						HopProductPhotoApi.upload(t, match, bytes)
					}
				}
				// Cleared even when the upload was skipped or failed.
				newPhoto.value = null
			}
		}
		// Reached only if create or update did not throw; otherwise the form stays open with the
		// error.
		showCreate.value = false
		editing.value = null
	} catch (e: Exception) {
		formError.value = e.message ?: "Save failed"
	} finally {
		busy.value = false
	}
}
