package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.AskDeviceAction
import com.talterel.nexora20.data.model.AskNexoraTurn

/**
 * Renders one chat turn. User turns get only the label and text. AI turns can add show, download,
 * bill, device-action and apply-change blocks. The two interactive cards appear only while this
 * turn is last in `turns` and its id is not yet in `decidedActionTurns`.
 */
@Composable
internal fun TurnBubbleContent(
    fromUser: Boolean,
    nexoraCyan: Color,
    nexoraCard: Color,
    turn: AskNexoraTurn,
    bubbleTextColor: Color,
    turns: List<AskNexoraTurn>,
    onDismiss: () -> Unit,
    nexoraOnDarkMuted: Color,
    nexoraOnDark: Color,
    context: Context,
    callPermission: ManagedActivityResultLauncher<String, Boolean>,
    nexoraPink: Color,
    heldTurn: MutableState<Long?>,
    decidedActionTurns: MutableState<Set<Long>>,
    pendingCall: MutableState<AskDeviceAction?>,
    deviceNote: MutableState<String?>,
    onAsk: (String, Boolean) -> Unit,
    isLoading: Boolean,
) {
    // Turn bubble content
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .background(
                brush = if (fromUser) {
                    // User — solid cyan
                    Brush.linearGradient(
                        listOf(nexoraCyan, nexoraCyan)
                    )
                } else {
                    // NEXORA — the card color, no colored tint
                    Brush.linearGradient(
                        listOf(nexoraCard, nexoraCard)
                    )
                }
            )
            .padding(12.dp)
    ) {
        // Role label: "You" for the user's turn, "Nexora" otherwise, with a
        // badge next to it on AI turns.
        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
            androidx.compose.material3.Text(
                text = if (fromUser) "You" else "Nexora",
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                color = bubbleTextColor.copy(alpha = 0.65f),
            )
            // Both checks are needed: a turn not from the user still gets no badge unless `isAi`
            // is set.
            if (!fromUser && turn.isAi) {
                androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(6.dp))
                androidx.compose.material3.Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = nexoraPink.copy(alpha = 0.18f),
                ) {
                    androidx.compose.foundation.Canvas(
                        modifier = Modifier.padding(4.dp).size(10.dp),
                        onDraw = { TurnAiMark(nexoraPink) }
                    )
                }
            }
        }
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(2.dp))
        // Only the turn whose id equals `heldTurn` shows "…" in place of its text. When `heldTurn`
        // is null, every turn shows its full text.
        val held = heldTurn.value
        androidx.compose.material3.Text(
            // Show "…" if this is the message being held, else the full text
            text = if (held != null && turn.id == held) {
                AnnotatedString("\u2026")
            } else {
                parseSimpleMarkdownBold(turn.text)
            },
            color = bubbleTextColor,
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
        )
        val action = turn.action
        val lastTurn = turns.lastOrNull()
        // This compares against the last entry of the whole list, not the last AI entry. If the
        // final turn is the user's, no AI bubble passes this check. An empty list gives false.
        val isLastAssistant = lastTurn != null && lastTurn.id == turn.id
        val deviceAction = turn.deviceAction
        val showAction = turn.show
        // "Show" button for a turn carrying a `show` block. AI bubbles only.
        if (!fromUser && showAction != null) {
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
            // Keyed on both inputs, so a new `onDismiss` or show block rebuilds the click handler
            // instead of keeping the first one.
            val showHandler = androidx.compose.runtime.remember(showAction, onDismiss) {
                com.talterel.nexora20.NexoraPageActions.handlerForShow(showAction, onDismiss)
            }
            OutlinedButton(
                onClick = showHandler,
                border = BorderStroke(1.dp, nexoraCyan),
            ) {
                val btnContentColor = nexoraCyan
                TheIcon(Ico.Open, size = 14.dp, tint = btnContentColor)
                Spacer(modifier = Modifier.width(6.dp))
                androidx.compose.material3.Text(
                    text = "Show it",
                    color = btnContentColor,
                    style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // A turn carrying a `download` block gets the report file buttons.
        val download = turn.download
        if (!fromUser && download != null) {
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
            AskReportFileButtons(
                dl = download,
                accent = nexoraCyan,
                muted = nexoraOnDarkMuted,
            )
        }
        // A turn carrying a `bill` block renders the bill card.
        val bill = turn.bill
        if (!fromUser && bill != null) {
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
            // No keys, so this handler is built once and kept for as long as this bubble stays in
            // the composition.
            val billHandler = androidx.compose.runtime.remember { com.talterel.nexora20.NexoraPageActions.handlerForBill() }
            AskBillCard(
                b = bill,
                accent = nexoraCyan,
                onDark = nexoraOnDark,
                muted = nexoraOnDarkMuted,
                onOpen = billHandler,
            )
        }
        // Device action card — only on the last AI turn, until the turn's
        // action has been decided.
        if (!fromUser && deviceAction != null && isLastAssistant
            && turn.id !in decidedActionTurns.value
        ) {
            // The set of decided turns is shared with the apply-change card below. Deciding either
            // card on a turn that carries both hides both.
            val onDeviceAction = androidx.compose.runtime.remember(context, callPermission, turn, deviceAction) {
                com.talterel.nexora20.NexoraPageActions.handlerForDeviceAction(
                    context = context,
                    action = deviceAction,
                    callPermission = callPermission,
                    requestCall = { pending ->
                        // Open the in-app calling card.
                        pendingCall.value = pending
                    },
                    turnId = turn.id,
                    decidedTurns = decidedActionTurns,
                    deviceNote = deviceNote,
                )
            }
            // Keyed on `turn` alone, so a changed turn object gets a fresh dismiss handler.
            val dismissHandler = androidx.compose.runtime.remember(turn) {
                TurnDismissHandler(turn, decidedActionTurns, deviceNote)
            }
            DeviceActionCard(
                a = deviceAction,
                accent = nexoraCyan,
                onText = nexoraOnDark,
                onDo = onDeviceAction,
                onCancel = dismissHandler,
            )
        }
        // `deviceNote` is a single shared value, not one per turn. It shows only under the last AI
        // turn and only after that turn's device action is decided. Once a new turn is appended,
        // the note leaves this bubble. The `?: ""` covers the value being read a second time.
        if (!fromUser && isLastAssistant && deviceNote.value != null
            && deviceAction != null && turn.id in decidedActionTurns.value
        ) {
            // One-line note after a decided device action card.
            androidx.compose.material3.Text(
                text = deviceNote.value ?: "",
                color = nexoraOnDarkMuted,
                style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        // Action confirmation — only on the last AI turn, until it's decided.
        if (
            !fromUser && action != null && isLastAssistant
            && turn.id !in decidedActionTurns.value
        ) {
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
            val actionBg = nexoraCyan.copy(alpha = 0.1f)
            val actionBorder = nexoraCyan.copy(alpha = 0.35f)
            androidx.compose.material3.Surface(
                shape = RoundedCornerShape(12.dp),
                color = actionBg,
                border = BorderStroke(1.dp, actionBorder),
            ) {
                // Action bubble contents
                androidx.compose.foundation.layout.Column(modifier = Modifier.padding(10.dp)) {
                    androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                        androidx.compose.material3.Text(
                            text = "Apply changes",
                            color = nexoraOnDark,
                            style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                    androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(4.dp))
                    androidx.compose.material3.Text(
                        text = action.summary.orEmpty(),
                        color = nexoraOnDark,
                        style = androidx.compose.material3.MaterialTheme.typography.labelMedium
                    )
                    // A null `fields` map adds no bullet lines. An empty map adds none either.
                    action.fields?.forEach { (field, value) ->
                        androidx.compose.material3.Text(
                            text = "• $field: $value",
                            color = nexoraOnDark.copy(alpha = 0.7f),
                            style = androidx.compose.material3.MaterialTheme.typography.labelMedium
                        )
                    }
                    // Button bubble
                    androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Disabled while `isLoading` is true. Both buttons add the turn id to the
                        // decided set before calling `onAsk`, so the card leaves on the next
                        // recomposition and a second tap cannot send twice. Adding an id already
                        // in the set leaves the set unchanged. The reply goes out as the literal
                        // text "__confirm__" or "__cancel__" rather than a separate call.
                        ApplyActionButton(
                            turn = turn,
                            enabled = !isLoading,
                            // Confirm: mark the turn decided and send to backend
                            onConfirm = {
                                decidedActionTurns.value = decidedActionTurns.value + turn.id
                                onAsk("__confirm__", false)
                            },
                            // Cancel: mark the turn decided and notify backend
                            onCancel = {
                                decidedActionTurns.value = decidedActionTurns.value + turn.id
                                onAsk("__cancel__", false)
                            },
                        )
                    }
                }
            }
        }
    }
}

/** The small spark drawn beside "Nexora" on AI answers. */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.TurnAiMark(color: Color) {
    val r = size.minDimension / 2f
    drawCircle(color = color, radius = r * 0.55f, center = center)
    drawCircle(color = color.copy(alpha = 0.45f), radius = r, center = center)
}

/** Icons of the chat bubbles. */
private enum class Ico(val vector: androidx.compose.ui.graphics.vector.ImageVector) {
    Open(androidx.compose.material.icons.Icons.AutoMirrored.Filled.OpenInNew),
}

@Composable
private fun TheIcon(ico: Ico, size: androidx.compose.ui.unit.Dp, tint: Color) {
    androidx.compose.material3.Icon(ico.vector, contentDescription = null, tint = tint, modifier = Modifier.size(size))
}

/** Dismissing the device-action card decides the turn without acting, and says so. */
private class TurnDismissHandler(
    private val turn: AskNexoraTurn,
    private val decidedActionTurns: MutableState<Set<Long>>,
    private val deviceNote: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        decidedActionTurns.value = decidedActionTurns.value + turn.id
        deviceNote.value = "Cancelled."
    }
}

/** Confirm and Cancel of an "Apply changes" card. */
@Composable
private fun ApplyActionButton(
    @Suppress("UNUSED_PARAMETER") turn: AskNexoraTurn,
    enabled: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    androidx.compose.material3.Button(onClick = onConfirm, enabled = enabled) { androidx.compose.material3.Text("Confirm") }
    OutlinedButton(onClick = onCancel, enabled = enabled) { androidx.compose.material3.Text("Cancel") }
}
