package com.talterel.nexora20.ui.util

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

/**
 * Material-style AlertDialog slots (title, text, dismiss and confirm buttons) drawn on the
 * [GlassDialog] card, so every plain prompt gets the app's glass look.
 */
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    properties: DialogProperties = DialogProperties()
) {
    // Of the properties only tap-outside dismissal applies; the glass card sets its own width. As in
    // Material's AlertDialog the card does not scroll: a long text slot scrolls itself.
    GlassDialog(onDismiss = onDismissRequest, dismissOnClickOutside = properties.dismissOnClickOutside, scrollable = false) {
        Column(modifier) {
            if (icon != null) {
                icon()
                Spacer(Modifier.height(14.dp))
            }
            if (title != null) {
                CompositionLocalProvider(
                    LocalTextStyle provides LocalTextStyle.current.copy(
                        color = GlassTokens.textPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 28.sp
                    )
                ) { title() }
                Spacer(Modifier.height(8.dp))
            }
            if (text != null) {
                CompositionLocalProvider(
                    LocalTextStyle provides LocalTextStyle.current.copy(color = GlassTokens.textSecondary)
                ) { text() }
            }
            Spacer(Modifier.height(18.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically
            ) {
                dismissButton?.invoke()
                confirmButton()
            }
        }
    }
}
