package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * A callable that forwards this row, its captured states, context and token to scope.open on every
 * invocation.
 */
internal class BrochureOpenAction(
    private val row: JsonObject,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val ctx: Context,
    private val token: String,
    private val showPdf: MutableState<Pair<File, String>?>,
    private val showImage: MutableState<Pair<File, String>?>,
) : () -> Unit {
    override fun invoke() = select()

    private fun select() {
        scope.open(busy, err, ctx, token, showPdf, showImage, row)
    }
}
