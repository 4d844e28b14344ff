package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Rounded card surface with padded column content; clickable when [onClick] is given.
 */
@Composable
internal fun HopMockCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    border: Color = HopMock.Line,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // The two branches exist because the clickable Surface overload needs a non-null onClick.
    // Without onClick, the card is not clickable and shows no ripple.
    if (onClick != null) {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = shape,
            color = HopMock.Card,
            shadowElevation = 0.5.dp,
            border = BorderStroke(1.dp, border),
            onClick = onClick,
        ) {
            Column(Modifier.padding(14.dp), content = content)
        }
    } else {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = shape,
            color = HopMock.Card,
            shadowElevation = 0.5.dp,
            border = BorderStroke(1.dp, border),
        ) {
            Column(Modifier.padding(14.dp), content = content)
        }
    }
}

/**
 * Same base surface as [HopMockCard]; labels overflow with ellipsis.
 */
@Composable
fun HopMockKpiCard(
    label: String,
    value: String,
    hint: String? = null,
    badge: String? = null,
    badgeBg: Color = HopMock.BlueSoft,
    badgeFg: Color = HopMock.BlueDeep,
    icon: ImageVector? = null,
    iconTint: Color = HopMock.BlueDeep,
    iconBg: Color = HopMock.BlueSoft,
    valueColor: Color = HopMock.Ink,
    cardBg: Color = HopMock.Card,
    highlight: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(16.dp)
    // Highlight wins over a custom background. A non-default cardBg gets a border in its own
    // colour at 90% alpha, so it blends with the fill.
    val stroke = when {
        highlight -> Color(0xFFA7F3D0)
        cardBg != HopMock.Card -> cardBg.copy(alpha = 0.9f)
        else -> HopMock.Line
    }
    val body: @Composable ColumnScope.() -> Unit = {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The weight lets the label shrink and wrap, up to two lines, so the trailing badge or
            // icon keeps its natural width.
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = if (highlight) HopMock.Green else HopMock.Muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A non-blank badge takes precedence over the icon, and at most one of them is shown.
            // With neither, the label takes the whole row.
            when {
                !badge.isNullOrBlank() -> HopMockPill(badge, badgeBg, badgeFg)
                icon != null -> Box(
                    Modifier
                        .size(28.dp)
                        .background(iconBg, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, null, Modifier.size(16.dp), tint = iconTint)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            value,
            color = valueColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (!hint.isNullOrBlank() && badge.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                hint,
                color = if (highlight) HopMock.Green else HopMock.Faint,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
    // Same split as HopMockCard: only a non-null onClick makes the card clickable.
    if (onClick != null) {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = shape,
            color = cardBg,
            shadowElevation = 0.5.dp,
            border = BorderStroke(1.dp, stroke),
            onClick = onClick,
        ) {
            Column(Modifier.padding(14.dp), content = body)
        }
    } else {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = shape,
            color = cardBg,
            shadowElevation = 0.5.dp,
            border = BorderStroke(1.dp, stroke),
        ) {
            Column(Modifier.padding(14.dp), content = body)
        }
    }
}

@Composable
internal fun HopMockFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(
                label,
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            )
        },
        shape = RoundedCornerShape(50),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color.White,
            labelColor = HopMock.Muted,
            selectedContainerColor = HopMock.BlueSoft,
            selectedLabelColor = HopMock.BlueDeep,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = HopMock.Line,
            selectedBorderColor = Color(0xFFBFDBFE),
        ),
    )
}

@Composable
internal fun HopMockChipRow(content: @Composable RowScope.() -> Unit) {
    // Chips that do not fit scroll sideways instead of wrapping. The scroll position is remembered
    // across recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
internal fun HopMockUtilityStrip(
    text: String,
    trailing: (@Composable () -> Unit)? = null,
) {
    HopMockCard {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(8.dp)
                    .background(HopMock.BlueDeep, CircleShape),
            )
            Spacer(Modifier.width(8.dp))
            // The weighted text takes the leftover space, so trailing content keeps its own width.
            // A long text is cut with an ellipsis rather than pushing trailing off the row.
            Text(
                text,
                modifier = Modifier.weight(1f),
                color = HopMock.Ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            trailing?.invoke()
        }
    }
}

@Composable
fun HopMockSplitBar(
    leftPct: Float,
    rightPct: Float,
    leftColor: Color,
    rightColor: Color,
) {
    // Each input is clamped to 0..100 first, so -5 counts as 0 and 150 counts as 100.
    val l = leftPct.coerceIn(0f, 100f)
    val r = rightPct.coerceIn(0f, 100f)
    // The fallback avoids dividing by zero when both sides clamp to 0. Segments are sized relative
    // to each other, so 20 and 30 still fill the whole bar (0.4 and 0.6).
    val s = (l + r).takeIf { it > 0.1f } ?: 100f
    Row(
        Modifier
            .fillMaxWidth()
            .height(12.dp)
            .background(Color(0xFFF1F5F9), RoundedCornerShape(50))
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Compose rejects a weight of zero or less, hence the 0.01 floor. With both inputs at 0, s
        // is 100 and each side gets 0.01, so the bar splits into equal halves. With 30 and 90, s
        // is 120 and the weights are 0.25 and 0.75.
        Box(
            Modifier
                .weight((l / s).coerceAtLeast(0.01f))
                .fillMaxHeight()
                .background(leftColor, RoundedCornerShape(50)),
        )
        Box(
            Modifier
                .weight((r / s).coerceAtLeast(0.01f))
                .fillMaxHeight()
                .background(rightColor, RoundedCornerShape(50)),
        )
    }
}

@Composable
fun HopMockPill(text: String, bg: Color, fg: Color) {
    // The pill is limited to one line with no ellipsis, so a long text is simply clipped.
    Text(
        text,
        modifier = Modifier
            .background(bg, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = fg,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}
