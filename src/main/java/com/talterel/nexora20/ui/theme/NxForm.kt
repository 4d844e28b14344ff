package com.talterel.nexora20.ui.theme

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow

/**
 * Shared layout tokens for form screens.
 * Sizes read from [LocalNxCompact] switch between compact and regular values.
 */
object NxForm {

    // ── Colors ────────────────────────────────────────────────────────────────
    val bg      = Color(0xFFF7F8FA)
    val card    = Color.White
    val brand   = Color(0xFF0068E0)
    val onBrand = Color.White
    val text1   = Color(0xFF1C2430)
    val text2   = Color(0xFF596777)
    val hint    = Color(0xFF8A94A3)
    val border  = Color(0xFFD8DEE7)
    val divider = Color(0xFFE6EAF0)
    val track   = Color(0xFFEEF1F5)

    // ── Spacing ───────────────────────────────────────────────────────────────
    val margin: Dp     = 8.dp
    /**
     * These match NxSpace.screen and NxSpace.section but are declared separately, so edits here do
     * not reach NxSpace.
     */
    val SectionGap: Dp = 24.dp

    // ── Text sizes ────────────────────────────────────────────────────────────
    @get:Composable val screenTitle: TextUnit get() = if (LocalNxCompact.current) 17.sp else 23.sp
    /**
     * These getters read LocalNxCompact, so they can only be called from composable code and
     * return the current compact value on each read.
     */
    @get:Composable val sectionTitle: TextUnit get() = if (LocalNxCompact.current) 15.sp else 21.sp
    @get:Composable val ItemName: TextUnit     get() = if (LocalNxCompact.current) 14.sp else 19.sp
    @get:Composable val inputValue: TextUnit   get() = if (LocalNxCompact.current) 14.sp else 19.sp
    @get:Composable val label: TextUnit        get() = if (LocalNxCompact.current) 12.sp else 17.sp
    @get:Composable val TotalAmount: TextUnit  get() = if (LocalNxCompact.current) 18.sp else 25.sp

    // ── Dimensions ────────────────────────────────────────────────────────────
    @get:Composable val fieldHeight: Dp  get() = if (LocalNxCompact.current) 44.dp else 68.dp
    /**
     * Unlike the other sizes here, compact mode gives the larger value: 12.dp compact against
     * 10.dp regular.
     */
    @get:Composable val radius: Dp       get() = if (LocalNxCompact.current) 12.dp else 10.dp
    @get:Composable val fieldGap: Dp     get() = if (LocalNxCompact.current) 10.dp else 12.dp
    /**
     * This value does not change with compact mode. It equals the compact Radius and is larger
     * than the regular one.
     */
    val cardRadius: Dp = 12.dp
    @get:Composable val buttonHeight: Dp get() = if (LocalNxCompact.current) 44.dp else 60.dp
    @get:Composable val captureButton: Dp get() = if (LocalNxCompact.current) 32.dp else 50.dp

    /**
     * Composable because OutlinedTextFieldDefaults.colors is. States not set here, such as
     * disabled and error, keep the Material theme defaults.
     */
    @Composable
    fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor      = text1,
        unfocusedTextColor    = text1,
        focusedContainerColor = card,
        unfocusedContainerColor = card,
        focusedBorderColor    = brand,
        focusedLabelColor     = text2,
        unfocusedBorderColor  = border,
        focusedTrailingIconColor = text2,
        unfocusedLabelColor      = text2,
        focusedPlaceholderColor   = hint,
        unfocusedPlaceholderColor = hint,
        unfocusedTrailingIconColor = text2,
        cursorColor               = brand,
    )
}

/**
 * Nexora form primitives: fields and buttons share the height and corner
 * radius defined in [NxForm].
 *
 * When [LocalNxCompact] is true, sizes and typography shrink.
 */

/**
 * Compose-level scope flag. Defaults to false; when set to true every Nx*
 * element below uses its compact form.
 */
val LocalNxCompact: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Wraps [content] in a [LocalNxCompact] provider **and** scopes MaterialTheme
 * to the Nx colours, typography and shapes, with a smaller typography ramp
 * when [compact] is true.
 */
@Composable
@Suppress("ReplaceCopyWithCopy")
fun NxFormTheme(
    compact: Boolean = LocalNxCompact.current,
    content: @Composable () -> Unit,
) {
    // The default reads the enclosing flag, so a nested NxFormTheme inherits its parent's compact
    // state unless [compact] is passed explicitly.
    CompositionLocalProvider(LocalNxCompact provides compact) {
        NxFormThemeInner(compact = compact, content = content)
    }
}

@Composable
private fun NxFormThemeInner(
    compact: Boolean,
    content: @Composable () -> Unit,
) {
    // Colour roles not listed below keep the enclosing theme's values. Tertiary and error roles,
    // for example, are only partly or not at all overridden.
    val base = MaterialTheme.colorScheme
    // Shared container colours for the primary, secondary and tertiary roles.
    val containerBrand = androidx.compose.ui.graphics.Color(0xFFE3EEFC)
    val onContainerBrand = androidx.compose.ui.graphics.Color(0xFF0A3D7A)

    // Secondary maps to the same brand colours as primary, so secondary-role components look
    // identical to primary ones.
    val colors =
        base.copy(
            primary = NxForm.brand,
            onPrimary = NxForm.onBrand,
            primaryContainer = containerBrand,
            onPrimaryContainer = onContainerBrand,
            secondary = NxForm.brand,
            onSecondary = NxForm.onBrand,
            secondaryContainer = containerBrand,
            onSecondaryContainer = onContainerBrand,
            tertiaryContainer = containerBrand,
            onTertiaryContainer = onContainerBrand,
            background = NxForm.bg,
            onBackground = NxForm.text1,
            surface = NxForm.card,
            onSurface = NxForm.text1,
            surfaceVariant = NxForm.track,
            onSurfaceVariant = NxForm.text2,
            outline = NxForm.border,
            outlineVariant = NxForm.divider,
            surfaceContainer = NxForm.card,
            surfaceContainerHigh = NxForm.card,
            surfaceContainerHighest = NxForm.track,
            surfaceContainerLow = NxForm.card,
            surfaceContainerLowest = NxForm.card,
        )
    val baseType = MaterialTheme.typography
    // NxForm sizes apply to titles and body text here. In compact mode the body sizes are
    // overridden again, so NxForm.inputValue and NxForm.label only take effect when not compact.
    val baseTypo =
        baseType.copy(
            titleLarge = baseType.titleLarge.copy(fontSize = NxForm.screenTitle, fontWeight = FontWeight.SemiBold),
            titleMedium = baseType.titleMedium.copy(fontSize = NxForm.sectionTitle, fontWeight = FontWeight.SemiBold),
            bodyLarge = baseType.bodyLarge.copy(fontSize = NxForm.inputValue, fontWeight = FontWeight.Normal),
            bodyMedium = baseType.bodyMedium.copy(fontSize = NxForm.label, fontWeight = FontWeight.Normal),
            bodySmall = baseType.bodySmall.copy(fontSize = NxForm.label, fontWeight = FontWeight.Normal),
        )
    // Compact viewports get fixed, smaller font sizes and line heights.
    val typo =
        if (!compact) {
            baseTypo
        } else {
            // Copies come from baseTypo, so the NxForm font weights survive and only size and line
            // height change. Line height is roughly 1.35× the size, e.g. 14 sp → 19 sp.
            val bodySmall = baseTypo.bodySmall.copy(fontSize = 12.sp, lineHeight = 16.sp)
            val bodyMedium = baseTypo.bodyMedium.copy(fontSize = 14.sp, lineHeight = 19.sp)
            val bodyLarge = baseTypo.bodyLarge.copy(fontSize = 14.sp, lineHeight = 19.sp)
            // Label and titleSmall styles come from the enclosing typography, because baseTypo
            // leaves them unchanged. titleLarge and titleMedium keep their NxForm sizes in compact
            // mode too.
            val labelLarge = baseType.labelLarge.copy(fontSize = 13.sp, lineHeight = 17.sp)
            val labelMedium = baseType.labelMedium.copy(fontSize = 12.sp, lineHeight = 16.sp)
            val labelSmall = baseType.labelSmall.copy(fontSize = 11.sp, lineHeight = 14.sp)
            baseTypo.copy(
                titleSmall = baseType.titleSmall.copy(fontSize = 14.sp, lineHeight = 19.sp),
                bodySmall = bodySmall,
                bodyMedium = bodyMedium,
                bodyLarge = bodyLarge,
                labelLarge = labelLarge,
                labelMedium = labelMedium,
                labelSmall = labelSmall,
            )
        }
    val baseShapes = MaterialTheme.shapes
    // Only extraSmall is replaced; the other shape slots keep the enclosing theme's values.
    val shapes = baseShapes.copy(extraSmall = RoundedCornerShape(NxForm.radius))
    MaterialTheme(
        colorScheme = colors,
        shapes = shapes,
        typography = typo,
        content = content,
    )
}

/** Outlined text field; uses [NxCompactField] when [LocalNxCompact] is true. */
@Composable
fun NxOutlinedField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    hint: String? = null,
    errorText: String? = null,
    supportingText: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    readOnly: Boolean = false,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    val compact = LocalNxCompact.current
    // No placeholder slot is created when hint is null, so the decoration reserves nothing for it.
    val placeholderSlot: (@Composable () -> Unit)? =
        hint?.let {
            {
                Text(
                    it,
                    color = NxForm.hint,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    // isError is derived from errorText != null, so even an empty error string puts the field in
    // error state and shows an empty supporting line. Without an error, supportingText shows there.
    val supportingSlot: (@Composable () -> Unit)? =
        (errorText ?: supportingText)?.let { errMsg ->
            {
                Text(errMsg, fontSize = NxForm.label)
            }
        }

    if (compact) {
        // The compact path passes no shape or colours, so NxCompactField falls back to its 12 dp
        // radius rather than NxForm.radius. Its minimum height is 44 dp instead of
        // NxForm.fieldHeight.
        NxCompactField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier,
            readOnly = readOnly,
            label = {
                Text(
                    label,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            },
            placeholder = placeholderSlot,
            trailingIcon = trailingIcon,
            supportingText = supportingSlot,
            isError = errorText != null,
            keyboardOptions = keyboardOptions,
            singleLine = true,
        )
    } else {
        // heightIn sets a minimum rather than a fixed height, so the field can still grow to fit
        // the supporting error text.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier.heightIn(min = NxForm.fieldHeight),
            readOnly = readOnly,
            label = {
                Text(
                    label,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            },
            placeholder = placeholderSlot,
            trailingIcon = trailingIcon,
            supportingText = supportingSlot,
            isError = errorText != null,
            keyboardOptions = keyboardOptions,
            singleLine = true,
            shape = RoundedCornerShape(NxForm.radius),
            colors = NxForm.fieldColors(),
        )
    }
}

/** Brand-coloured primary action button. */
@Composable
fun NxPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The height is fixed, so the label is kept to one unwrapped, ellipsised line. The 8 dp
    // horizontal padding leaves as much width as possible for the text in narrow rows.
    Button(
        onClick = onClick,
        modifier = modifier.height(NxForm.buttonHeight),
        enabled = enabled,
        shape = RoundedCornerShape(NxForm.radius),
        colors = ButtonDefaults.buttonColors(containerColor = NxForm.brand, contentColor = NxForm.onBrand),
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) {
        Text(
            text,
            fontSize = NxForm.label,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Secondary / neutral outline action button. */
@Composable
fun NxSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Only contentColor is overridden; the disabled and container colours follow ButtonDefaults.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(NxForm.buttonHeight),
        enabled = enabled,
        shape = RoundedCornerShape(NxForm.radius),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = NxForm.text1),
        border = BorderStroke(1.dp, NxForm.border),
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) {
        Text(
            text,
            fontSize = NxForm.label,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Neutral icon button; a small circular button in compact mode. */
@Composable
fun NxIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val compact = LocalNxCompact.current
    // The compact form is a borderless circle; the regular form is a bordered square sized by
    // NxForm.captureButton.
    if (compact) {
        Surface(
            onClick = onClick,
            modifier = modifier.size(32.dp),
            shape = CircleShape,
            color = NxForm.bg,
        ) {
            // Surface passes its minimum size down, so this Box fills the 32 dp circle and centres
            // the 16 dp icon.
            androidx.compose.foundation.layout.Box(
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFF334155),
                )
            }
        }
    } else {
        OutlinedIconButton(
            onClick = onClick,
            modifier = modifier.size(NxForm.captureButton),
            shape = RoundedCornerShape(NxForm.radius),
            border = BorderStroke(1.dp, NxForm.border),
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(20.dp),
                tint = NxForm.text1,
            )
        }
    }
}

/** Standard content card. */
@Composable
fun NxSurfaceCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The clickable Surface overload is used only when onClick is non-null. A card without onClick
    // gets no ripple and is not exposed as a button.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(NxForm.cardRadius),
            color = NxForm.card,
            border = BorderStroke(1.dp, NxForm.border),
            content = content,
        )
    } else {
        Surface(
            modifier = modifier,
            shape = RoundedCornerShape(NxForm.cardRadius),
            color = NxForm.card,
            border = BorderStroke(1.dp, NxForm.border),
            content = content,
        )
    }
}

/**
 * Bottom button row below a divider.
 * Pads by the navigation-bar inset so it clears the system gesture area.
 */
@Composable
fun NxFixedFooter(content: @Composable RowScope.() -> Unit) {
    Surface(color = NxForm.card) {
        // The inset padding sits inside the Surface, so the card colour extends behind the
        // navigation bar while the divider and buttons stay above it.
        androidx.compose.foundation.layout.Column(modifier = Modifier.navigationBarsPadding()) {
            HorizontalDivider(color = NxForm.divider)
            // Compact mode uses 10 dp on every side; otherwise NxForm.margin horizontally and 12
            // dp vertically.
            val footerCompact = LocalNxCompact.current
            // With top alignment, footer children of different heights line up along their top
            // edges instead of their centres.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = if (footerCompact) 10.dp else NxForm.margin,
                            vertical = if (footerCompact) 10.dp else 12.dp,
                        ),
                horizontalArrangement = Arrangement.spacedBy(NxForm.fieldGap),
                verticalAlignment = Alignment.Top,
                content = content,
            )
        }
    }
}

/**
 * Compact outlined text field built on [BasicTextField] with
 * [OutlinedTextFieldDefaults.DecorationBox]:
 *   • Minimum height 44 dp
 *   • Label floating on the top border
 *   • Default radius 12 dp, 1 dp idle border, 1.5 dp focus border
 */
@Composable
@Suppress("ReplaceCopyWithCopy")
fun NxCompactField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle? = null,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    prefix: (@Composable () -> Unit)? = null,
    suffix: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    interactionSource: MutableInteractionSource? = null,
    shape: Shape? = null,
    colors: TextFieldColors? = null,
) {
    // One interaction source must reach BasicTextField, DecorationBox and Container. If they got
    // separate sources, focus would not float the label or switch the border to 1.5 dp. A new
    // source is remembered only when the caller passes none.
    val resolvedInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    // Resolved once and shared by DecorationBox and Container, so label, text and border colours
    // all come from the same set.
    val defaultColors = colors ?: NxForm.fieldColors()
    // The colour always comes from [enabled], even when the caller's textStyle carries its own
    // colour: NxForm.text1 when enabled, NxForm.text2 when disabled.
    val resolvedTextStyle =
        (
            textStyle ?: TextStyle(
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 19.sp,
            )
        ).copy(color = if (enabled) NxForm.text1 else NxForm.text2)

    // When a label is present, leave room above the box for the floating label.
    val containerMod =
        modifier
            .padding(top = if (label != null) 6.dp else 0.dp)
            .defaultMinSize(minHeight = 44.dp)

    // DecorationBox receives the same value, singleLine and visualTransformation as
    // BasicTextField. It uses them to decide label position and placeholder visibility, so they
    // have to stay in sync.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = containerMod,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = resolvedTextStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        visualTransformation = visualTransformation,
        interactionSource = resolvedInteractionSource,
        cursorBrush = SolidColor(NxForm.brand),
        decorationBox =
            @Suppress("ReplaceCopyWithCopy")
            { innerTextField ->
                OutlinedTextFieldDefaults.DecorationBox(
                    value = value,
                    innerTextField = innerTextField,
                    enabled = enabled,
                    singleLine = singleLine,
                    visualTransformation = visualTransformation,
                    interactionSource = resolvedInteractionSource,
                    isError = isError,
                    label = label,
                    placeholder = placeholder,
                    leadingIcon = leadingIcon,
                    trailingIcon = trailingIcon,
                    prefix = prefix,
                    suffix = suffix,
                    supportingText = supportingText,
                    colors = defaultColors,
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                    container =
                        {
                            OutlinedTextFieldDefaults.Container(
                                enabled = enabled,
                                isError = isError,
                                interactionSource = resolvedInteractionSource,
                                colors = defaultColors,
                                shape = shape ?: RoundedCornerShape(12.dp),
                                focusedBorderThickness = 1.5.dp,
                                unfocusedBorderThickness = 1.dp,
                            )
                        },
                )
            },
    )
}

/** Section header — one consistent weight/size everywhere. */
@Composable
fun NxSectionTitle(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text,
        modifier = modifier,
        color = NxForm.text1,
        fontSize = NxForm.sectionTitle,
        fontWeight = FontWeight.SemiBold,
    )
}
