package com.talterel.nexora20.ui.preview

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val FrostBgStart = Color(0xFFFAFAFF)
val FrostBgEnd   = Color(0xFFF0F7FF)
val ElectricBlue = Color(0xFF0061FF)
val RadiantGold  = Color(0xFFFFB800)
/**
 * ARGB hex: 0xCC alpha is about 80% opaque white, so the gradient behind glass cards shows through
 * slightly. GlassBorder's 0x26 alpha is about 15% ElectricBlue.
 */
val GlassWhite   = Color(0xCCFFFFFF)
val GlassBorder  = Color(0x260061FF)

/**
 * Only primary, secondary, background and surface are set. Every other role keeps the
 * lightColorScheme default.
 */
@Composable
fun LuminousFrostTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = ElectricBlue,
            secondary = RadiantGold,
            background = FrostBgStart,
            surface = Color.White
        ),
        content = content
    )
}

@Preview
@Composable
fun LuminousFrostPreview() {
    var animatedProgress by remember { mutableFloatStateOf(0f) }
    val progressAnimation by animateFloatAsState(
        targetValue = animatedProgress,
        animationSpec = tween(1500, easing = FastOutSlowInEasing),
        label = "ProgressAnimation"
    )
    // LaunchedEffect(Unit) runs once when this enters composition, not on recomposition. Setting
    // the target after the first frame makes the tween run from 0 to 0.84 over 1500 ms instead of
    // starting at 0.84.
    LaunchedEffect(Unit) { animatedProgress = 0.84f }

    LuminousFrostTheme {
        // The gradient starts at FrostBgStart, the same color as the theme background, so the
        // screen top matches the theme.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(FrostBgStart, FrostBgEnd)))) {
            Column(Modifier.fillMaxSize().padding(20.dp)) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Column {
                        Text("Welcome Back,", color = Color.Gray, style = MaterialTheme.typography.bodyLarge)
                        Text("Nexora Admin", color = Color.Black, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
                    }
                    Surface(
                        modifier = Modifier.size(50.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = ElectricBlue.copy(0.1f),
                        border = BorderStroke(1.dp, ElectricBlue.copy(0.2f))
                    ) { Icon(Icons.Default.AccountCircle, null, Modifier.padding(10.dp), ElectricBlue) }
                }

                Spacer(Modifier.height(24.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = GlassWhite,
                    border = BorderStroke(1.dp, GlassBorder),
                    shadowElevation = 8.dp
                ) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Search, null, tint = Color.Gray, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(12.dp))
                        Text("Search analytics...", color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
                    }
                }

                Spacer(Modifier.height(32.dp))
                Text("PERFORMANCE", color = ElectricBlue, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge, letterSpacing = 1.sp)
                Spacer(Modifier.height(12.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(28.dp),
                    color = GlassWhite,
                    border = BorderStroke(1.dp, GlassBorder),
                    shadowElevation = 12.dp
                ) {
                    Column(Modifier.padding(24.dp)) {
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                            Text("Monthly Progress", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            Surface(shape = RoundedCornerShape(12.dp), color = RadiantGold.copy(0.15f)) {
                                // toInt() truncates toward zero, so mid-animation values like
                                // 0.427 show as 42%. The text reads the animated value during
                                // composition, so it recomposes on every animation frame.
                                Text("${(progressAnimation * 100).toInt()}%", Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = RadiantGold, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge)
                            }
                        }
                        Spacer(Modifier.height(20.dp))
                        // The lambda form of progress reads the value when the bar draws. It must
                        // stay in 0..1, which the 0.84 target keeps.
                        LinearProgressIndicator(
                            progress = { progressAnimation },
                            modifier = Modifier.fillMaxWidth().height(10.dp),
                            color = ElectricBlue,
                            trackColor = ElectricBlue.copy(alpha = 0.1f),
                            strokeCap = StrokeCap.Round
                        )
                        Spacer(Modifier.height(20.dp))
                        // Both items use weight(1f), so each takes half the row and
                        // Arrangement.Start has no visible effect.
                        Row(Modifier.fillMaxWidth(), Arrangement.Start) {
                            StatMiniItem(Modifier.weight(1f), "Achievement", "₹42.5 L")
                            StatMiniItem(Modifier.weight(1f), "Target", "₹50.0 L")
                        }
                    }
                }

                Spacer(Modifier.height(32.dp))
                Text("QUICK ACTIONS", color = ElectricBlue, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge, letterSpacing = 1.sp)
                Spacer(Modifier.height(12.dp))
                // spacedBy puts 16 dp between the weighted tiles, so each tile gets half of the
                // width left after the gap.
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(16.dp)) {
                    FrostTile(Modifier.weight(1f), "New Visit", Icons.Default.AddLocationAlt, Color(0xFFE91E63))
                    FrostTile(Modifier.weight(1f), "Order Desk", Icons.Default.Inventory2, RadiantGold)
                }
            }
        }
    }
}

@Preview
@Composable
fun BootSplashPreview() {
    // One infinite transition drives both the background pulse and the loading bar, so both share
    // the same frame clock.
    val infiniteTransition = rememberInfiniteTransition(label = "BackgroundGlow")

    // Background Pulse
    val glowScale by infiniteTransition.animateFloat(
        initialValue = 0.8f, targetValue = 1.2f,
        animationSpec = infiniteRepeatable(tween(2000, easing = LinearEasing), RepeatMode.Reverse),
        label = "GlowScale"
    )

    // Logo Bounce Transition
    var logoTargetScale by remember { mutableFloatStateOf(0.6f) }
    // A medium-bouncy, low-stiffness spring overshoots past 1.0 before settling, which gives the
    // logo its bounce.
    val logoScale by animateFloatAsState(
        targetValue = logoTargetScale,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        label = "LogoScale"
    )

    // Looping loading animation
    val loadingProgress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "LoadingProgress"
    )

    // The target flips after the first composition, so the spring starts from 0.6. Setting 1.0 as
    // the initial state would show no bounce.
    LaunchedEffect(Unit) { logoTargetScale = 1.0f }

    LuminousFrostTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(FrostBgStart, FrostBgEnd)))
        ) {
            // Luminous Background Pulse
            Box(
                modifier = Modifier
                    .size(500.dp)
                    .scale(glowScale)
                    .align(Alignment.Center)
                    .background(Brush.radialGradient(listOf(ElectricBlue.copy(alpha = 0.08f), Color.Transparent)))
            )

            // Center Content: Logo & Branding
            Column(
                modifier = Modifier.align(Alignment.Center).scale(logoScale),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(
                    modifier = Modifier.size(140.dp),
                    shape = RoundedCornerShape(40.dp),
                    color = GlassWhite,
                    border = BorderStroke(1.dp, GlassBorder),
                    shadowElevation = 20.dp
                ) {
                    Icon(
                        imageVector = Icons.Default.Dashboard,
                        contentDescription = null,
                        modifier = Modifier.padding(32.dp),
                        tint = ElectricBlue
                    )
                }

                Spacer(Modifier.height(32.dp))

                Text(
                    text = "NEXORA 2.0",
                    color = Color.Black,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.headlineSmall,
                    letterSpacing = 6.sp
                )

                Text(
                    text = "EXECUTIVE BUSINESS SUITE",
                    color = Color.Gray,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                    letterSpacing = 2.sp
                )
            }

            // Bottom Section: Linear Progress Bar & Hint
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 60.dp)
                    .width(200.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // With height 4 dp, a 2 dp corner radius rounds the ends fully. The progress comes
                // from the infinite transition and jumps from 1 back to 0 every 1500 ms. It does
                // not follow any real loading state.
                LinearProgressIndicator(
                    progress = { loadingProgress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = ElectricBlue,
                    trackColor = ElectricBlue.copy(alpha = 0.1f),
                    strokeCap = StrokeCap.Round
                )

                Spacer(Modifier.height(12.dp))

                // The text sits in a column padded 60 dp from the bottom, above the credit line at
                // 24 dp, so the two do not overlap.
                Text(
                    text = "Connecting to Render Cloud...",
                    color = Color.Gray.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Bottom credit line
            Text(
                text = "Powered by Nexora Intelligence",
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp),
                color = Color.LightGray,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * modifier has no default, so callers must pass one, such as a row weight.
 */
@Composable
fun StatMiniItem(modifier: Modifier, label: String, value: String) {
    Column(modifier) {
        Text(label, color = Color.Gray, style = MaterialTheme.typography.labelSmall)
        Text(value, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun FrostTile(modifier: Modifier, label: String, icon: ImageVector, color: Color) {
    // The caller's modifier comes first, so a weight from the row is kept and the tile height is
    // fixed at 110 dp.
    Surface(
        modifier = modifier.height(110.dp),
        shape = RoundedCornerShape(24.dp),
        color = GlassWhite,
        border = BorderStroke(1.dp, GlassBorder),
        shadowElevation = 6.dp
    ) {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            // The arguments are modifier and shape by position, with color named. copy(0.1f) sets
            // alpha, giving a faint tint of the accent color.
            Surface(Modifier.size(40.dp), RoundedCornerShape(12.dp), color = color.copy(0.1f)) {
                // Surface passes its minimum size to its child, so this Box fills the 40 dp square
                // and centers the 22 dp icon.
                Box(Modifier, Alignment.Center) { Icon(icon, null, Modifier.size(22.dp), tint = color) }
            }
            Spacer(Modifier.height(12.dp))
            Text(label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        }
    }
}
