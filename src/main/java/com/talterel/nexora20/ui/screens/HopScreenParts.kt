package com.talterel.nexora20.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.HopFinancialYear
import com.talterel.nexora20.data.model.HopFixedAsset
import com.talterel.nexora20.data.model.HopPartySaveResult
import com.talterel.nexora20.data.model.HopRecycleBinData
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small actions shared by the Business pages' rows and dialogs.

/** Loads the financial years again; busy clears when done, a failure shows in err. */
internal fun reloadFinancialYears(
    scope: CoroutineScope, viewModel: AuthViewModel, busy: MutableState<Boolean>,
    err: MutableState<String?>, years: MutableState<List<HopFinancialYear>>,
) {
    scope.launch {
        try { years.value = viewModel.loadHopFinancialYears() } catch (e: Exception) { err.value = e.message }
        finally { busy.value = false }
    }
}

/** Loads the fixed assets again; busy clears when done, a failure shows in err. */
internal fun reloadFixedAssets(
    scope: CoroutineScope, viewModel: AuthViewModel, busy: MutableState<Boolean>,
    err: MutableState<String?>, assets: MutableState<List<HopFixedAsset>>,
) {
    scope.launch {
        try { assets.value = viewModel.loadHopFixedAssets() } catch (e: Exception) { err.value = e.message }
        finally { busy.value = false }
    }
}

/** Loads the recycle bin again; busy clears when done, a failure shows in err. */
internal fun reloadRecycleBin(
    scope: CoroutineScope, viewModel: AuthViewModel, busy: MutableState<Boolean>,
    err: MutableState<String?>, data: MutableState<HopRecycleBinData?>,
) {
    scope.launch {
        try { data.value = viewModel.loadHopRecycleBin() } catch (e: Exception) { err.value = e.message }
        finally { busy.value = false }
    }
}

/** Opens the dialler on the number; nothing is placed until the user calls. */
internal fun dialPhoneNumber(ctx: Context, mob: String) {
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$mob")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** Opens a WhatsApp chat with the number (last ten digits, India code). */
internal fun openWhatsAppChat(ctx: Context, mob: String) {
    val url = "https://wa.me/91${mob.filter(Char::isDigit).takeLast(10)}"
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** The id a party is selected by in the manage-parties mode. */
internal fun customerSelectionId(c: Customer): Long? = c.id

/** Saves the firm's party groups as an app setting. */
internal suspend fun saveHopPartyGroups(ctx: Context, groups: List<String>) {
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: throw IllegalStateException("Not logged in")
    runCatching { HopJsonApi.put(token, "/api/v1/hop/app-settings", mapOf("party_groups" to groups)) }.getOrThrow()
}

/**
 * Outcome of saving a party: a saved party is reported and the form closes; duplicates or an
 * error leave the form open with the message; a lost session sends the user to sign in.
 */
internal fun handleHopPartySaveResult(
    onLogin: () -> Unit,
    onSaved: (Long) -> Unit,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    r: HopPartySaveResult,
) {
    saving.value = false
    busy.value = false
    when (r) {
        is HopPartySaveResult.Success -> {
            err.value = null
            r.party?.id?.let(onSaved)
            onDone()
        }
        is HopPartySaveResult.NeedsConfirmation -> err.value = r.message
        is HopPartySaveResult.Error -> {
            err.value = r.message
            if (r.message.contains("logged in", ignoreCase = true)) onLogin()
        }
    }
}
