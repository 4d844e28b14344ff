package com.talterel.nexora20.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talterel.nexora20.ui.theme.LocalIsMonochromeTheme

/** Full-screen blocking loader dialog styled with [SoPackWebColors]; shows nothing when [visible] is false. */
@Composable
fun SoPackBusyOverlay(
    visible: Boolean,
    eyebrow: String,
    title: String,
    tip: String,
) {
    // Returning before the transition is remembered means nothing is composed while hidden, so
    // every animation restarts from its initial value each time the overlay is shown again.
    if (!visible) return
    val isMono = LocalIsMonochromeTheme.current
    // A case-insensitive "excel" anywhere in eyebrow or title switches the accents to the emerald
    // palette.
    val excelMode = eyebrow.contains("excel", true) || title.contains("excel", true)
    // Monochrome is checked first in every palette choice, so it overrides excelMode.
    val accent = when {
        isMono -> androidx.compose.ui.graphics.Color.White
        excelMode -> SoPackWebColors.emerald
        else -> SoPackWebColors.cyan
    }
    val accentSoft = when {
        isMono -> androidx.compose.ui.graphics.Color(0xFFE0E0E0)
        excelMode -> SoPackWebColors.emeraldSoft
        else -> SoPackWebColors.cyanSoft
    }
    val coreHi = when {
        isMono -> androidx.compose.ui.graphics.Color(0xFFFFFFFF)
        excelMode -> SoPackWebColors.emeraldHi
        else -> SoPackWebColors.cyanCoreHi
    }
    val coreMid = when {
        isMono -> androidx.compose.ui.graphics.Color(0xFFFFFFFF)
        excelMode -> SoPackWebColors.emerald
        else -> SoPackWebColors.cyanCoreMid
    }
    val coreLo = when {
        isMono -> androidx.compose.ui.graphics.Color(0xFFB0B0B0)
        excelMode -> SoPackWebColors.emeraldLo
        else -> SoPackWebColors.cyanCoreLo
    }
    val eyebrowColor = when {
        isMono -> androidx.compose.ui.graphics.Color(0xCCB0B0B0)
        excelMode -> androidx.compose.ui.graphics.Color(0xCC6EE7B7)
        else -> SoPackWebColors.eyebrow
    }
    val cardTopColor = if (isMono) androidx.compose.ui.graphics.Color(0xF5121212) else SoPackWebColors.cardTop
    val cardBottomColor = if (isMono) androidx.compose.ui.graphics.Color(0xFA0A0A0A) else SoPackWebColors.cardBottom
    val backdropColor = if (isMono) androidx.compose.ui.graphics.Color(0xB8050505) else SoPackWebColors.backdrop
    val titleColor = if (isMono) androidx.compose.ui.graphics.Color(0xFFF2F2F2) else SoPackWebColors.title
    val tipColor = if (isMono) androidx.compose.ui.graphics.Color(0xFF9E9E9E) else SoPackWebColors.tip
    val hintColor = if (isMono) androidx.compose.ui.graphics.Color(0xFF5A5A5A) else SoPackWebColors.hint

    val inf = rememberInfiniteTransition(label = "soPackWebBusy")
    // One clockwise turn every 1000 ms; rot2 turns the other way every 1450 ms, so the two rings
    // keep drifting against each other instead of lining up.
    val rot1 by inf.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "spin",
    )
    val rot2 by inf.animateFloat(
        initialValue = 360f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1450, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "spin2",
    )
    val pulse by inf.animateFloat(
        initialValue = 0.9f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    // Used as an alpha factor: 0.85..1.0 times 0.55 gives core glow alpha 0.47..0.55.
    val pulseGlow by inf.animateFloat(
        initialValue = 0.85f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseA",
    )
    // Multiplied by 280 dp below: -0.45 gives -126 dp and 1.1 gives 308 dp. The track is about 268
    // dp wide (340 minus 2×28 card padding minus 2×8 track padding), and the segment is 42% of
    // that, about 113 dp. So each sweep starts and ends fully outside the track, and Restart's
    // jump back stays hidden.
    val barShift by inf.animateFloat(
        initialValue = -0.45f,
        targetValue = 1.1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "bar",
    )

    // The empty dismiss callback plus disabled back press and outside taps mean the user can never
    // close this; it leaves only when the caller passes visible = false. usePlatformDefaultWidth =
    // false lets the backdrop fill the whole window.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backdropColor)
                .drawBehind {
                    // Ambient glow behind card (radial)
                    val r = size.minDimension * 0.55f
                    // Centred at 42% of the height, a little above the middle where the card sits;
                    // the radius is 55% of the shorter side.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(accent.copy(alpha = 0.14f), Color.Transparent),
                        ),
                        radius = r,
                        center = Offset(size.width / 2f, size.height * 0.42f),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Padding before clip and background acts as an outer margin, so the visible card is
            // 340 dp wide, or narrower on small screens. The second padding, after drawBehind,
            // insets the content only.
            Box(
                modifier = Modifier
                    .padding(24.dp)
                    .width(340.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(
                        brush = Brush.linearGradient(listOf(cardTopColor, cardBottomColor)),
                    )
                    .border(
                        width = 1.dp,
                        color = accent.copy(alpha = 0.28f),
                        shape = RoundedCornerShape(20.dp),
                    )
                    .drawBehind {
                        drawRoundRect(
                            brush = Brush.radialGradient(
                                listOf(accent.copy(alpha = 0.12f), Color.Transparent),
                            ),
                            size = size,
                            cornerRadius = androidx.compose.ui.geometry.CornerRadius(20.dp.toPx()),
                        )
                    }
                    .padding(horizontal = 28.dp, vertical = 30.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Drawn before the Column, so the halo sits behind the content. The -70 dp offset
                // pushes it above the card's top edge, and the card's clip cuts it off there.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = (-70).dp)
                        .size(220.dp)
                        .background(
                            brush = Brush.radialGradient(
                                listOf(accent.copy(alpha = 0.28f), Color.Transparent),
                            ),
                            shape = CircleShape,
                        ),
                )
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                Box(
                    modifier = Modifier.size(72.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Canvas(
                        modifier = Modifier
                            .size(72.dp)
                            .rotate(rot1),
                    ) {
                        val stroke = 2.5.dp.toPx()
                        // -90° is twelve o'clock. The bright arc covers -90..20°, and the faint
                        // arc continues from 20° to 90°, giving one 180° stroke that fades.
                        drawArc(
                            color = accent,
                            startAngle = -90f,
                            sweepAngle = 110f,
                            useCenter = false,
                            style = Stroke(width = stroke, cap = StrokeCap.Round),
                        )
                        drawArc(
                            color = accent.copy(alpha = 0.35f),
                            startAngle = 20f,
                            sweepAngle = 70f,
                            useCenter = false,
                            style = Stroke(width = stroke, cap = StrokeCap.Round),
                        )
                    }
                    Canvas(
                        modifier = Modifier
                            .size(52.dp)
                            .rotate(rot2),
                    ) {
                        val stroke = 2.5.dp.toPx()
                        // Starts at six o'clock. The bright arc covers 90..200°, leaving a 20° gap
                        // before the faint arc at 220..290°.
                        drawArc(
                            color = accentSoft,
                            startAngle = 90f,
                            sweepAngle = 110f,
                            useCenter = false,
                            style = Stroke(width = stroke, cap = StrokeCap.Round),
                        )
                        drawArc(
                            color = accentSoft.copy(alpha = 0.3f),
                            startAngle = 220f,
                            sweepAngle = 70f,
                            useCenter = false,
                            style = Stroke(width = stroke, cap = StrokeCap.Round),
                        )
                    }
                    // Scaling happens before clipping, so the pulse shrinks the clipped circle.
                    // The glow circle is twice the box radius but is clipped to the 24 dp circle,
                    // and the gradient background is drawn over it.
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .scale(pulse)
                            .clip(CircleShape)
                            .drawBehind {
                                drawCircle(
                                    color = accent.copy(alpha = pulseGlow * 0.55f),
                                    radius = size.minDimension,
                                )
                            }
                            .background(
                                brush = Brush.radialGradient(
                                    listOf(coreHi, coreMid, coreLo),
                                ),
                            ),
                    )
                }

                Spacer(Modifier.height(18.dp))
                // Kotlin's uppercase() is locale-invariant, so the eyebrow text looks the same
                // under any device locale.
                Text(
                    text = eyebrow.uppercase(),
                    color = eyebrowColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 2.sp,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = title,
                    color = titleColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                // minLines = 2 keeps the card height the same for one-line and two-line tips.
                Text(
                    text = tip,
                    modifier = Modifier.width(260.dp),
                    color = tipColor,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                    minLines = 2,
                )
                Spacer(Modifier.height(18.dp))
                // A 99 dp corner radius is more than half the 4 dp height, so both ends are fully
                // round. The clip also hides the moving segment wherever it lies outside the
                // track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(accent.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.42f)
                            .height(4.dp)
                            .align(Alignment.CenterStart)
                            .offset(x = (barShift * 280f).dp)
                            .clip(RoundedCornerShape(99.dp))
                            .background(
                                brush = Brush.horizontalGradient(
                                    listOf(
                                        Color.Transparent,
                                        accent,
                                        accentSoft,
                                        Color.Transparent,
                                    ),
                                ),
                            ),
                    )
                }

                Spacer(Modifier.height(14.dp))
                Text(
                    text = "Please wait \u2014 this may take a moment for large packs",
                    color = hintColor,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
                }
            }
        }
    }
}
