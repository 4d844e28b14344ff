package com.talterel.nexora20.ui.team

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.outlined.GppGood
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talterel.nexora20.R
import com.talterel.nexora20.ui.hop.HopNoteMiniButton
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * "Start your day" confirmation dialog. A gradient header bar sits on top of
 * the card, a pill shows today's date (and the place when exactly one is
 * active), and three promise rows explain what starting the day does.
 *
 * Copy switches between the tracking and the one-time variants depending on
 * [tracking].
 */

// ── Palette ─────────────────────────────────────────────────────────────────
private val Blue = Color(0xFF0B57D0)
private val Ink = Color(0xFF0F172A)
private val Body = Color(0xFF475569)
private val InkSoft = Color(0xFF334155)
private val Line = Color(0xFFE2E8F0)

// Text between pairs of '*' is rendered semi-bold in the ink colour.
private fun starBold(s: String): AnnotatedString = buildAnnotatedString {
    // Odd indices lie between a pair of '*' and are drawn bold, and the stars themselves are
    // dropped. For example, "Keeps *location* on" splits into ["Keeps ", "location", " on"], and
    // only index 1 is bold. An unmatched '*' makes the rest of the string bold. An empty string
    // yields one empty part.
    s.split('*').forEachIndexed { i, part ->
        if (i % 2 == 1) {
            withStyle(SpanStyle(color = Ink, fontWeight = FontWeight.SemiBold)) { append(part) }
        } else append(part)
    }
}

@Composable
fun BizStartDayDialog(
    tracking: Boolean,
    places: List<String>,
    onCancel: () -> Unit,
    onStart: () -> Unit,
) {
    // The locale is fixed to English, so "EEE, d MMM" always gives English day and month
    // abbreviations whatever the device locale. The date is recomputed on each recomposition from
    // the system default zone.
    val today = LocalDate.now().format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.ENGLISH))

    // Day stamp — today + where.
    val pill = if (places.size == 1)
        // The place is named only when there is exactly one, which also guarantees places[0]
        // exists. Zero places or two or more fall through to the off variant.
        stringResource(R.string.sd_pill_place, today, places[0])
    else
        stringResource(R.string.sd_pill_off, today)

    // Back press or an outside tap is treated as Cancel. The platform default width is turned off
    // so the card's own widthIn(max = 400.dp) decides the width.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // ───── Card ───────────────────────────────────────────────────────
val dialogShape = RoundedCornerShape(30.dp)

        // Order matters here. Padding comes first so the 16dp margin sits outside the shadow. The
        // shadow comes before clip so it is not cut off. Clip comes before background so the white
        // fill takes the rounded corners.
        Column(
            modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 400.dp)
                .fillMaxWidth()
                .shadow(24.dp, dialogShape)
                .clip(dialogShape)
                .background(Color.White),
        ) {
            // ───── Gradient header bar ─────────────────────────────────────
Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Blue,
                                Color(0xFF0EA5E9),
                                Color(0xFF6366F1),
                            )
                        )
                    )
            )
            // Only the content scrolls, so the gradient bar above stays fixed on short screens.
            // Scroll comes before padding so the 24dp inset scrolls with the content.
            Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp)) {
                // ───── Header: navigation tile + day pill + note badge ──────
Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(
                                Brush.linearGradient(
                                    listOf(
                                        Color(0xFFEFF6FF),
                                        Color(0xFFEEF2FF),
                                    )
                                )
                            )
                            .border(1.dp, Color(0xFFBFDBFE).copy(alpha = 0.7f), RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icons have no content description because the nearby text carries
                        // the meaning.
                        Icon(
                            Icons.Outlined.Navigation,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Blue,
                        )
                    }

                    // The weighted spacer pushes the day pill and note badge to the trailing edge.
                    Spacer(Modifier.weight(1f))

                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(Color(0xFFF1F5F9).copy(alpha = 0.9f))
                            .border(1.dp, Line.copy(alpha = 0.7f), CircleShape)
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(Blue)
                        )

                        Spacer(Modifier.width(6.dp))

                        // The pill is kept to one line, so a long place name cannot make the
                        // header taller.
                        Text(pill, color = Body, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    }
                    Spacer(Modifier.width(6.dp))
                    HopNoteMiniButton()
                }
                Spacer(Modifier.height(20.dp))

                // ───── Title + body ────────────────────────────────────────
Text(
                    stringResource(R.string.sd_title),
                    color = Ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.3).sp,
                )

                Spacer(Modifier.height(8.dp))

                Text(
                    stringResource(if (tracking) R.string.sd_body_track else R.string.sd_body_once),
                    color = Body,
                    fontSize = 13.5.sp,
                    lineHeight = 21.sp,
                )
                Spacer(Modifier.height(20.dp))

                // ───── Promise rows ────────────────────────────────────────
val panelShape = RoundedCornerShape(16.dp)

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(panelShape)
                        .background(Color(0xFFF8FAFC))
                        .border(1.dp, Line.copy(alpha = 0.7f), panelShape)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Rows one and three switch copy on [tracking], while row two is shared. Row
                    // text passes through starBold, so the strings can mark bold spans with '*'.
                    Promise(
                        Icons.Outlined.LocationOn,
                        Color(0xFFDBEAFE), Blue,
                        stringResource(if (tracking) R.string.sd_r1_track else R.string.sd_r1_once),
                    )
                    Promise(
                        Icons.Outlined.Schedule,
                        Color(0xFFE0E7FF), Color(0xFF4F46E5),
                        stringResource(R.string.sd_r2),
                    )
                    Promise(
                        Icons.Outlined.GppGood,
                        Color(0xFFD1FAE5), Color(0xFF059669),
                        stringResource(if (tracking) R.string.sd_r3_track else R.string.sd_r3_once),
                    )
                }

                Spacer(Modifier.height(20.dp))

                // ───── Actions ─────────────────────────────────────────────
Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Cancel — soft card button.
val cancelShape = RoundedCornerShape(16.dp)

                    // Both buttons take weight 1f, so they split the row width equally.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(cancelShape)
                            .background(Color.White)
                            .border(1.dp, Line, cancelShape)
                            .clickable(onClick = onCancel),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(stringResource(R.string.sd_cancel), color = InkSoft, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // Start day — blue gradient, soft blue shadow.
val startShape = RoundedCornerShape(16.dp)

                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .shadow(6.dp, startShape, spotColor = Blue)
                            .clip(startShape)
                            .background(
                                Brush.horizontalGradient(
                                    listOf(
                                        Blue,
                                        Color(0xFF1A73E8),
                                    )
                                )
                            )
                            .clickable(onClick = onStart),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(stringResource(R.string.sd_start), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.width(6.dp))
                        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                    }
                }
            }
        }
    }
}

// A promise row — one of the three "what Start day will do" lines.
@Composable
private fun Promise(icon: ImageVector, bg: Color, fg: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(bg.copy(alpha = 0.8f)),
            contentAlignment = Alignment.Center,
        ) {
            // The tile background is drawn at 80% alpha, so the panel colour shows through
            // slightly.
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = fg)
        }

        Spacer(Modifier.width(10.dp))

        Text(
            text = starBold(text),
            color = InkSoft,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}
