package com.talterel.nexora20.ui.util

import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

/**
 * This is a centred glass card over a gradient scrim. Back press always dismisses, and tapping
 * outside dismisses only when dismissOnClickOutside is true. The card's content scrolls unless
 * [scrollable] is false, for content that scrolls a part of its own.
 */
@Composable
fun GlassDialog(
    onDismiss: () -> Unit,
    dismissOnClickOutside: Boolean = true,
    scrollable: Boolean = true,
    maxWidth: Dp = 520.dp,
    accent: Color = GlassTokens.saveBlue,
    content: @Composable ColumnScope.() -> Unit
) {
    // usePlatformDefaultWidth is false so the card's maxWidth, not the platform width, limits the
    // dialog.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = true
        )
    ) {
        // Both calls must stay inside the Dialog content lambda, because LocalView here belongs to
        // the dialog's window.
        ApplyGlassDialogWindow()
        KeepFocusedFieldAboveIme()

        val cardInteraction = remember { MutableInteractionSource() }
        val shape = GlassTokens.shape
        val isDark = GlassTokens.isDark
        // In light theme the sheen uses the primary colour, because white would not show on a
        // light card.
        val shineColor = if (isDark) Color.White else MaterialTheme.colorScheme.primary
        val scrim = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        GlassTokens.scrimTop,
                        GlassTokens.scrimMid,
                        GlassTokens.scrimBottom
                    )
                )
            )

        // Taps on the scrim dismiss the dialog. The card's own clickable, with an empty onClick,
        // consumes taps on the card so they never reach this handler. Neither shows a ripple.
        val outerClick = if (dismissOnClickOutside) {
            // Remembered only in this branch, so turning dismissOnClickOutside off drops the
            // source.
            val source = remember { MutableInteractionSource() }
            Modifier.clickable(
                interactionSource = source,
                indication = null,
                onClick = onDismiss
            )
        } else {
            Modifier
        }

        Box(
            modifier = scrim.then(outerClick),
            contentAlignment = Alignment.Center
        ) {
            // Content inherits textPrimary for both icons and text unless it sets its own colour.
            CompositionLocalProvider(
                LocalContentColor provides GlassTokens.textPrimary,
                LocalTextStyle provides LocalTextStyle.current.copy(
                    color = GlassTokens.textPrimary
                )
            ) {
                val cardHPadding = 20.dp
                val cardVPadding = 28.dp
                val contentHPadding = 20.dp
                val contentVPadding = 22.dp
                // Modifier order matters. The outer padding sits before widthIn, so the
                // screen-edge gap lies outside the card. The card then fills up to maxWidth. On a
                // 360dp screen that gives 360 - 40 = 320dp, and on an 800dp screen it is capped at
                // 520dp. shadow comes before clip so the shadow is not cut off. The padding after
                // clip pads the content inside the painted card.
                val cardModifier = Modifier
                    .padding(horizontal = cardHPadding, vertical = cardVPadding)
                    .widthIn(max = maxWidth)
                    .fillMaxWidth()
                    .shadow(
                        elevation = 28.dp,
                        shape = shape,
                        ambientColor = Color.Black.copy(alpha = 0.45f),
                        spotColor = accent.copy(alpha = 0.28f)
                    )
                    .clip(shape)
                    .border(
                        width = 1.2.dp,
                        brush = Brush.linearGradient(
                            colors = listOf(
                                GlassTokens.borderBright,
                                shineColor.copy(alpha = if (isDark) 0.35f else 0.20f),
                                GlassTokens.borderSoft
                            ),
                            start = Offset.Zero,
                            end = Offset.Infinite
                        ),
                        shape = shape
                    )
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                GlassTokens.cardTop,
                                GlassTokens.cardMid,
                                GlassTokens.cardBottom
                            )
                        )
                    )
                    .drawBehind {
                        // Glossy sheen — top-left and subtle top edge.
                        drawRect(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    shineColor.copy(alpha = if (isDark) 0.28f else 0.16f),
                                    shineColor.copy(alpha = if (isDark) 0.06f else 0.04f),
                                    Color.Transparent
                                ),
                                center = Offset(size.width * 0.14f, size.height * 0.0f),
                                radius = size.minDimension * 0.9f
                            )
                        )
                        // A top band fades to transparent over the first 22% of the card height,
                        // 66px on a 300px-tall card. The radial sheen above it is centred at 14%
                        // of the width on the top edge. For a 400×300 card that is (56, 0) with
                        // radius 270.
                        drawRect(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    shineColor.copy(alpha = if (isDark) 0.14f else 0.08f),
                                    Color.Transparent
                                ),
                                startY = 0f,
                                endY = size.height * 0.22f
                            )
                        )
                    }
                    .clickable(
                        interactionSource = cardInteraction,
                        indication = null,
                        onClick = {}
                    )
                    .imePadding()
                    .padding(horizontal = contentHPadding, vertical = contentVPadding)

                Column(
                    modifier = if (scrollable) cardModifier.verticalScroll(rememberScrollState()) else cardModifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    content()
                }
            }
        }
    }
}

/**
 * Dims the dialog window and, on Android 12 and later, turns on blur behind it.
 */
@Composable
private fun ApplyGlassDialogWindow() {
    val view = LocalView.current
    // SideEffect runs after every successful recomposition, so the window settings are written
    // again each time. Each write sets the same values, so repeats are harmless.
    SideEffect {
        // Outside a dialog window the parent is not a DialogWindowProvider, so this returns
        // quietly and nothing is dimmed or blurred.
        val window = (view.parent as? DialogWindowProvider)?.window ?: return@SideEffect

        window.setDimAmount(0.62f)

        // FLAG_BLUR_BEHIND with blurBehindRadius needs API 31 (S). Older devices get the dim only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // If the blur setup throws, the window keeps its dim and the card's own gradient still
            // draws.
            try {
                window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                val params = window.attributes
                params.blurBehindRadius = 48
                // Changes to the attributes object take effect only once it is assigned back to
                // the window.
                window.attributes = params
            } catch (_: Throwable) {
                // Compose sheet (GlassTokens.cardTop) is the fallback frost.
            }
        }
    }
}

/**
 * Standard confirm / cancel dialog with glass styling.
 * Use for any AlertDialog-style prompt when you don't need the full [GlassDialog] layout.
 */
@Composable
fun GlassAlertDialog(
    onDismissRequest: () -> Unit,
    title: String,
    text: String? = null,
    confirmLabel: String,
    dismissLabel: String? = "Cancel",
    confirmEnabled: Boolean = true,
    confirmTone: GlassConfirmTone = GlassConfirmTone.Primary,
    onConfirm: () -> Unit,
    onDismiss: (() -> Unit)? = onDismissRequest,
    icon: (@Composable (() -> Unit))? = null,
    body: (@Composable ColumnScope.() -> Unit)? = null
) {
    // The accent only tints the card's shadow spot colour. The button colours are chosen
    // separately below.
    val accent = when (confirmTone) {
        GlassConfirmTone.Primary -> GlassTokens.saveBlue
        GlassConfirmTone.Destructive -> GlassTokens.deleteRed
    }
    // Alert dialogs always allow dismissal by tapping outside, since the default is kept.
    GlassDialog(
        onDismiss = onDismissRequest,
        accent = accent
    ) {
        if (icon != null) {
            icon()
            Spacer(Modifier.height(14.dp))
        }
        Text(
            text = title,
            style = LocalTextStyle.current.copy(
                color = GlassTokens.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 28.sp
            )
        )
        // Null or blank text adds neither the paragraph nor its spacer.
        if (!text.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = text,
                style = LocalTextStyle.current.copy(
                    color = GlassTokens.textSecondary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 21.sp
                )
            )
        }
        if (body != null) {
            Spacer(Modifier.height(12.dp))
            // The body scrolls once it passes 420dp, so long content cannot push the buttons off
            // the card.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                body()
            }
        }
        Spacer(Modifier.height(22.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // With no cancel button, the confirm button is the only weighted child and spans the
            // full row. onDismiss defaults to onDismissRequest, so passing null is the only way to
            // hide Cancel when a label is set.
            if (!dismissLabel.isNullOrBlank() && onDismiss != null) {
                GlassCancelButton(
                    label = dismissLabel,
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f)
                )
            }
            // The tone decides the confirm button's look. The handler is always onConfirm.
            when (confirmTone) {
                GlassConfirmTone.Primary -> GlassSaveButton(
                    label = confirmLabel,
                    onClick = onConfirm,
                    enabled = confirmEnabled,
                    modifier = Modifier.weight(1f)
                )
                GlassConfirmTone.Destructive -> GlassDeleteButton(
                    label = confirmLabel,
                    onClick = onConfirm,
                    enabled = confirmEnabled,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

@Composable
fun GlassCancelButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The cancel button has no disabled state and is always clickable.
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(GlassTokens.btnShape)
            .border(
                BorderStroke(1.dp, GlassTokens.cancelBorder),
                GlassTokens.btnShape
            )
            .background(GlassTokens.cancelFill)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = GlassTokens.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun GlassDeleteButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // When disabled, both gradient stops drop to 35% alpha and the label drops to 55%. The click
    // modifier is left off, so taps do nothing.
    val bg = if (enabled) {
        listOf(GlassTokens.deleteRed, GlassTokens.deleteRedDeep)
    } else {
        listOf(
            GlassTokens.deleteRed.copy(alpha = 0.35f),
            GlassTokens.deleteRedDeep.copy(alpha = 0.35f)
        )
    }
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(GlassTokens.btnShape)
            .background(Brush.verticalGradient(bg))
            .then(
                if (enabled) Modifier.clickable(onClick = onClick) else Modifier
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = Color.White.copy(alpha = if (enabled) 1f else 0.55f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun GlassSaveButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // This mirrors GlassDeleteButton's disabled handling, with a horizontal blue-to-purple
    // gradient.
    val brush = if (enabled) {
        Brush.horizontalGradient(listOf(GlassTokens.saveBlue, GlassTokens.savePurple))
    } else {
        Brush.horizontalGradient(
            listOf(
                GlassTokens.saveBlue.copy(alpha = 0.35f),
                GlassTokens.savePurple.copy(alpha = 0.35f)
            )
        )
    }
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(GlassTokens.btnShape)
            .background(brush)
            .then(
                if (enabled) Modifier.clickable(onClick = onClick) else Modifier
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = Color.White.copy(alpha = if (enabled) 1f else 0.55f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/** Outlined text field colors matching the glass dialog palette. */
@Composable
fun glassTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = GlassTokens.textPrimary,
    unfocusedTextColor = GlassTokens.textPrimary,
    disabledTextColor = GlassTokens.textMuted,
    focusedContainerColor = GlassTokens.fieldFill,
    unfocusedContainerColor = GlassTokens.fieldFill,
    disabledContainerColor = GlassTokens.fieldFill.copy(alpha = 0.5f),
    cursorColor = GlassTokens.saveBlue,
    focusedBorderColor = GlassTokens.saveBlue.copy(alpha = 0.65f),
    unfocusedBorderColor = GlassTokens.fieldBorder,
    disabledBorderColor = GlassTokens.fieldBorder.copy(alpha = 0.4f),
    focusedLabelColor = GlassTokens.textSecondary,
    unfocusedLabelColor = GlassTokens.textMuted,
    disabledLabelColor = GlassTokens.textMuted,
    focusedPlaceholderColor = GlassTokens.textMuted,
    unfocusedPlaceholderColor = GlassTokens.textMuted,
    focusedSupportingTextColor = GlassTokens.textMuted,
    unfocusedSupportingTextColor = GlassTokens.textMuted
)

/** Standard Cancel + Save / Apply / Create row. */
@Composable
fun GlassDialogActions(
    confirmLabel: String,
    onConfirm: () -> Unit,
    dismissLabel: String = "Cancel",
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = true,
    confirmTone: GlassConfirmTone = GlassConfirmTone.Primary,
    useFilledConfirm: Boolean = true
) {
    // spacedBy with Alignment.End packs both buttons to the right with 10dp between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(
            onClick = onDismiss,
            colors = ButtonDefaults.textButtonColors(
                contentColor = GlassTokens.textPrimary
            )
        ) {
            Text(dismissLabel, fontWeight = FontWeight.Medium)
        }
        // When false, the confirm action becomes a plain blue text button and confirmTone is
        // ignored.
        if (useFilledConfirm) {
            when (confirmTone) {
                // A minimum width of 120dp keeps short labels from making a narrow filled button.
                GlassConfirmTone.Primary -> GlassSaveButton(
                    label = confirmLabel,
                    onClick = onConfirm,
                    enabled = confirmEnabled,
                    modifier = Modifier.widthIn(min = 120.dp)
                )
                GlassConfirmTone.Destructive -> GlassDeleteButton(
                    label = confirmLabel,
                    onClick = onConfirm,
                    enabled = confirmEnabled,
                    modifier = Modifier.widthIn(min = 120.dp)
                )
            }
        } else {
            TextButton(
                onClick = onConfirm,
                enabled = confirmEnabled,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = GlassTokens.saveBlue
                )
            ) {
                Text(confirmLabel, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
