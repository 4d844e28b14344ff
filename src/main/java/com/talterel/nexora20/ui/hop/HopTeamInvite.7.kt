package com.talterel.nexora20.ui.hop

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talterel.nexora20.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Menu item that closes the code menu and asks whether to stop this code. */
@Composable
internal fun ColumnScope.stopMenuItem(code: String, menuOf: MutableState<String?>, ask: MutableState<String?>) {
    // Clearing the menu before setting the question means the menu and the confirmation are never
    // open together.
    DropdownMenuItem(
        text = stopCodeButtonText,
        onClick = { setMenuOf(menuOf, null); setAsk(ask, code) },
    )
}

private val stopCodeButtonText: @Composable () -> Unit = { Text("Delete code") }

private val confirmButtonText: @Composable () -> Unit = { Text("Delete") }

private val cancelButtonText: @Composable () -> Unit = { Text("Cancel") }

/** Opens the menu for this code. */
private fun selectMenuCode(code: String, menuOf: MutableState<String?>) { setMenuOf(menuOf, code) }

/**
 * Null in menuOf means no code's menu is open.
 */
private fun clearMenuCode(menuOf: MutableState<String?>) { setMenuOf(menuOf, null) }

/** Tries the WhatsApp app, falls back to the system chooser if that fails. */
private fun RowScope.shareCode(shareText: String, context: Context) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, shareText)
        setPackage("com.whatsapp")
    }
    // startActivity throws when no installed app matches the WhatsApp package, so that failure is
    // the signal to fall back.
    if (runCatching { context.startActivity(send) }.isFailure) {
        // The package must be cleared, or the chooser would again offer only WhatsApp and fail the
        // same way.
        send.setPackage(null)
        context.startActivity(Intent.createChooser(send, null))
    }
}

/** Copy just the code — pasteable on its own. */
private fun copyCode(context: Context, code: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Only the bare code goes on the clipboard, without any share text.
    cm.setPrimaryClip(ClipData.newPlainText("code", code))
    Toast.makeText(context, context.getString(R.string.team_copied), Toast.LENGTH_SHORT).show()
}

/** Toggles the collapsible past-codes list. */
private fun togglePastCodes(showPast: MutableState<Boolean>) { setShowPast(showPast, !isShowPast(showPast)) }

@Composable
private fun RowScope.pastCodesLabel(past: List<*>, muted: Color, showPast: MutableState<Boolean>) {
    // The arrow points down while the past list is expanded and right while it is collapsed.
    val arrow = if (isShowPast(showPast)) "▾ " else "▸ "
    Text(
        arrow + stringResource(R.string.team_codes_past, past.size),
        color = muted,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Small section sub-header. */
@Composable
private fun sectionLabel(label: Int, fg: Color) {
    Text(
        stringResource(label), color = fg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
    )
}

/** Dismisses the stop-code confirmation. */
private fun dismissStopAsk(ask: MutableState<String?>) { setAsk(ask, null) }

@Composable
private fun stopCodeQuestion(c: String) {
    Text(stringResource(R.string.team_code_stop_ask, c))
}

@Composable
private fun stopCodeButton(
    scope: CoroutineScope,
    token: String,
    c: String,
    context: Context,
    ask: MutableState<String?>,
    again: MutableState<Boolean>,
) {
    // The dialog is cleared before the stop request starts, so it closes at once and the request
    // runs in the coroutine scope without blocking the click.
    TextButton(
        content = confirmButtonText,
        onClick = {
            setAsk(ask, null)
            scope.launch { stopInviteCode(token, c, context, again) }
        },
    )
}

@Composable
private fun cancelStopButton(ask: MutableState<String?>) {
    TextButton(content = cancelButtonText, onClick = { setAsk(ask, null) })
}
