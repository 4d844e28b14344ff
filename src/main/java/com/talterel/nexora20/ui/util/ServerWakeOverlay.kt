package com.talterel.nexora20.ui.util

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.talterel.nexora20.ui.theme.LocalIsMonochromeTheme
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Length of the countdown in seconds. The "45 seconds" wording in WakeTips and the subtitle is
 * separate text and does not follow this value.
 */
private const val WAKE_COUNTDOWN_SEC = 45L

private val WakeCyanColor = Color(0xFF25E0FF)
private val WakeCyanMono = Color.White
private val WakeCyanSoftColor = Color(0xFF7CF5FF)
private val WakeCyanSoftMono = Color(0xFFE0E0E0)
private val WakeCardTopColor = Color(0xF5121C30)
private val WakeCardTopMono = Color(0xF5121212)
private val WakeCardBottomColor = Color(0xFA080C18)
private val WakeCardBottomMono = Color(0xFA0A0A0A)
private val WakeTextColor = Color(0xFFEAF0FB)
private val WakeTextMono = Color(0xFFF2F2F2)
private val WakeMutedColor = Color(0xFF8B96B8)
private val WakeMutedMono = Color(0xFF9E9E9E)
private val WakeHintColor = Color(0xFF4B5474)
private val WakeHintMono = Color(0xFF5A5A5A)

/**
 * These getters read LocalIsMonochromeTheme, so they can only be used from composable code.
 * Readers recompose when the theme flag changes.
 */
private val WakeCyan: Color
    @Composable get() = if (LocalIsMonochromeTheme.current) WakeCyanMono else WakeCyanColor

private val WakeCyanSoft: Color
    @Composable get() = if (LocalIsMonochromeTheme.current) WakeCyanSoftMono else WakeCyanSoftColor

private val WakeCardTop: Color
    @Composable get() = if (LocalIsMonochromeTheme.current) WakeCardTopMono else WakeCardTopColor

private val WakeCardBottom: Color
    @Composable get() = if (LocalIsMonochromeTheme.current) WakeCardBottomMono else WakeCardBottomColor

private val WakeText: Color
    @Composable get() = if (LocalIsMonochromeTheme.current) WakeTextMono else WakeTextColor

internal val WakeMuted: Color
    @Composable get() = if (LocalIsMonochromeTheme.current) WakeMutedMono else WakeMutedColor

private val WakeHint: Color
    @Composable get() = if (LocalIsMonochromeTheme.current) WakeHintMono else WakeHintColor

private val WakeTips = listOf(
    "System upgradation in progress…",
    "Deploying latest updates & features…",
    "Connecting to Nexora…",
    "Loading your workspace securely…",
    "Usually ready within 45 seconds…",
    "Almost there…",
)

@Composable
fun ServerWakeOverlay(
    visible: Boolean,
    hint: String?,
    elapsedSec: Long = 0L,
    onDismiss: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // This returns before any remember call, so hiding the overlay drops its state. Showing it
    // again restarts the ticker from elapsedSec and the tips from index 0.
    if (!visible) return

    var tipIndex by remember { mutableIntStateOf(0) }
    // Negative caller values are clamped to 0 so the countdown never starts above
    // WAKE_COUNTDOWN_SEC.
    var displayElapsed by remember { mutableLongStateOf(elapsedSec.coerceAtLeast(0L)) }

    // This only moves forward. If the caller's elapsedSec falls behind the local ticker, the shown
    // time never jumps backwards.
    LaunchedEffect(elapsedSec) {
        if (elapsedSec > displayElapsed) {
            displayElapsed = elapsedSec
        }
    }

    // A local one-second ticker keeps the countdown moving even when the caller stops updating
    // elapsedSec. The key is always true once this line is reached, so it runs once per showing
    // and is cancelled when the overlay leaves composition.
    LaunchedEffect(visible) {
        displayElapsed = elapsedSec.coerceAtLeast(0L)
        while (true) {
            delay(1_000L)
            displayElapsed += 1L
        }
    }

    // Advances one tip every 2.8 s and wraps with modulo, so the 6 tips cycle every 16.8 s.
    LaunchedEffect(visible) {
        tipIndex = 0
        while (true) {
            delay(2_800L)
            tipIndex = (tipIndex + 1) % WakeTips.size
        }
    }

    // The caller's hint replaces the rotating tips only if it contains "try " (case-insensitive,
    // trailing space included). "Try again" matches; "Trying" does not.
    val activeTip = when {
        !hint.isNullOrBlank() && hint.contains("try ", ignoreCase = true) -> hint
        else -> WakeTips[tipIndex]
    }

    // Whichever clock is ahead wins, and the result is never negative.
    val elapsedSafe = maxOf(elapsedSec, displayElapsed).coerceAtLeast(0L)
    // Example: 12 s elapsed gives 33 s remaining. At 45 s or more it stays at 0.
    val remainingSec = (WAKE_COUNTDOWN_SEC - elapsedSafe).coerceAtLeast(0L)
    // Formats as minutes:seconds with two-digit seconds. 33 becomes "0:33", 45 becomes "0:45", and
    // 0 becomes "0:00".
    val remainingLabel = "%d:%02d".format(remainingSec / 60, remainingSec % 60)
    // At zero the large label stays at "0:00" and the subtitle switches to "Still connecting…".
    val showCountdown = remainingSec > 0L

    // zIndex lifts the overlay above its siblings in the same parent.
    Box(
        modifier = modifier
            .fillMaxSize()
            .zIndex(40f)
            .background(
                Brush.radialGradient(
                    colors = listOf(WakeCyan.copy(alpha = 0.14f), Color(0xB803060E)),
                ),
            )
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn is applied before fillMaxWidth, so the card fills the available width but never
        // exceeds 420 dp.
        Box(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(
                    Brush.linearGradient(
                        listOf(WakeCardTop, WakeCardBottom),
                    ),
                )
                .border(1.dp, WakeCyan.copy(alpha = 0.28f), RoundedCornerShape(20.dp))
                .padding(horizontal = 28.dp, vertical = 32.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // This glow is declared before the Column so it draws behind the content. The card's
            // clip cuts it off where the -48 dp offset pushes it past the top edge.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (-48).dp)
                    .size(220.dp)
                    .background(
                        Brush.radialGradient(
                            listOf(WakeCyan.copy(alpha = 0.28f), Color.Transparent),
                        ),
                        CircleShape,
                    ),
            )

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ServerWakeOrbit()
                Spacer(Modifier.height(16.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(WakeCyan.copy(alpha = 0.12f))
                        .border(1.dp, WakeCyan.copy(alpha = 0.32f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                ) {
                    Text(
                        text = "System Upgradation in Progress",
                        color = WakeCyanSoft,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.6.sp,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Please wait",
                    color = WakeText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = remainingLabel,
                    color = WakeCyanSoft,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = if (showCountdown) {
                        "Waiting for server · usually under 45 seconds"
                    } else {
                        "Still connecting…"
                    },
                    color = WakeHint,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                // The crossfade runs only when the tip text actually changes. An unchanged hint
                // causes no animation.
                AnimatedContent(
                    targetState = activeTip,
                    transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(220)) },
                    label = "wakeTip",
                ) { tip ->
                    Text(
                        text = tip,
                        color = WakeMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp,
                    )
                }
                Spacer(Modifier.height(14.dp))
                ServerWakeProgressBar()
                // The dismiss link is shown only when a callback is supplied.
                if (onDismiss != null) {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = "Continue in background",
                        modifier = Modifier
                            .clickable(onClick = onDismiss)
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        color = WakeCyanSoft.copy(alpha = 0.85f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

@Composable
private fun ServerWakeOrbit() {
    val transition = rememberInfiniteTransition(label = "wakeOrbit")
    // The two rings turn in opposite directions with different periods (1000 ms and 1450 ms), so
    // their gradients keep shifting against each other.
    val spin1 by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
        label = "spin1",
    )
    val spin2 by transition.animateFloat(
        initialValue = 0f,
        targetValue = -360f,
        animationSpec = infiniteRepeatable(tween(1450, easing = LinearEasing), RepeatMode.Restart),
        label = "spin2",
    )
    // The core scales from 0.9 to 1 and back, giving a 3 s full pulse.
    val pulse by transition.animateFloat(
        initialValue = 0.9f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Reverse),
        label = "pulse",
    )

    Box(modifier = Modifier.size(72.dp), contentAlignment = Alignment.Center) {
        // graphicsLayer comes before border so the sweep-gradient border itself rotates. A plain
        // circle border would look static when turned. Reading spin1 inside the lambda limits
        // updates to the drawing layer.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { rotationZ = spin1 }
                .border(
                    width = 2.dp,
                    brush = Brush.sweepGradient(
                        listOf(
                            WakeCyan,
                            WakeCyan.copy(alpha = 0.35f),
                            Color.Transparent,
                            Color.Transparent,
                        ),
                    ),
                    shape = CircleShape,
                ),
        )
        Box(
            modifier = Modifier
                .size(52.dp)
                .graphicsLayer { rotationZ = spin2 }
                .border(
                    width = 2.dp,
                    brush = Brush.sweepGradient(
                        listOf(
                            Color.Transparent,
                            Color.Transparent,
                            WakeCyanSoft,
                            WakeCyanSoft.copy(alpha = 0.3f),
                        ),
                    ),
                    shape = CircleShape,
                ),
        )
        Box(
            modifier = Modifier
                .size(24.dp)
                .scale(pulse)
                .background(
                    Brush.radialGradient(
                        if (LocalIsMonochromeTheme.current) {
                            listOf(Color(0xFFFFFFFF), WakeCyan, Color(0xFFB0B0B0))
                        } else {
                            listOf(Color(0xFF9EF7FF), WakeCyan, Color(0xFF0EA5E9))
                        },
                    ),
                    CircleShape,
                ),
        )
    }
}

@Composable
private fun ServerWakeProgressBar() {
    val transition = rememberInfiniteTransition(label = "wakeBar")
    // shift is a fraction of the track width. Starting at -0.45 hides the 42%-wide segment fully
    // off the left, and ending at 1.1 moves it fully past the right. Example: on a 300 px track
    // the segment is 126 px and moves from -135 px to 330 px.
    val shift by transition.animateFloat(
        initialValue = -0.45f,
        targetValue = 1.1f,
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
        label = "barShift",
    )
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .height(4.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(WakeCyan.copy(alpha = 0.12f)),
    ) {
        // The width is converted to pixels because the offset lambda takes an IntOffset. maxWidth
        // here is the track width after the 8 dp horizontal padding.
        val trackPx = with(LocalDensity.current) { maxWidth.toPx() }
        val segmentWidth = maxWidth * 0.42f
        Box(
            modifier = Modifier
                .width(segmentWidth)
                .height(4.dp)
                .offset { IntOffset((shift * trackPx).roundToInt(), 0) }
                .clip(RoundedCornerShape(999.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color.Transparent,
                            WakeCyan,
                            WakeCyanSoft,
                            Color.Transparent,
                        ),
                    ),
                ),
        )
    }
}
