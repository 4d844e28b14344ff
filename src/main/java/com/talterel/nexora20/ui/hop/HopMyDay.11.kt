package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

/**
 * Border colour for every action row.
 */
private val MD_LINE = Color(0xFFE2E8F0)

// Briefing-box shell; both branches render [inner] inside a Surface.
@Composable
private fun BriefBoxInner(bg: Color, inner: @Composable () -> Unit) {
    // An unspecified colour keeps Surface's default colour instead of passing Unspecified through.
    if (bg == Color.Unspecified) Surface { inner() }
    else Surface(color = bg) { inner() }
}

// One action row; each row takes the next reveal index once and keeps it.
@Composable
private fun ActionRow(a: JsonObject, tok: String) {
    // remember runs revealSeq++ only on first composition, so the row keeps its index through
    // recompositions. The counter is never reset here, so rows composed later get ever-higher
    // indices.
    val revealIdx = remember { revealSeq++ }
    Reveal(index = revealIdx) {
        ActionRowInner(a, tok)
    }
}

@Composable
private fun ActionRowInner(a: JsonObject, tok: String) {
    val ctx = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var noted by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(
            16.dp
        ),
        color = Color(0xFFF8FAFC),

        border = BorderStroke(
            1.dp, MD_LINE
        )
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Gradient dose-square icon well.
                Box(
                    Modifier.size(34.dp).clip(RoundedCornerShape(22)).background(
                        Brush.linearGradient(
                            listOf(
                                Color(4292470492L), Color(4290367757L)
                            )
                        )
                    ), contentAlignment = Alignment.Center
                ) {
                    Text("💊", fontSize = 16.sp)
                }
                Spacer(Modifier.width(10.dp))
                // Weight 1f gives this column all leftover width, which pushes the pill to the
                // right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        "${a["label"].asStr("")} · ${a["meta"].asStr("")}",
                        fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = Ink
                    )
                    Text("from prescription", fontSize = 11.sp, color = Gray)
                }
                // An outlined pill, right-aligned on every action row.
                Row(
                    Modifier.border(BorderStroke(1.dp, OrangeDeep), RoundedCornerShape(8)).testTag(
                        "mdMarkDone"
                    ).clickable {
                        // If meta is missing, the signal text falls back to "dose", while the
                        // visible label uses an empty string. The two strings can differ.
                        HopSignals.med(ctx, "${a["meta"].asStr("dose")} ${a["label"].asStr("")}")
                        // Every tap sends another signal, because the click handler stays enabled
                        // after the first one.
                        noted = true
                    }.padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                }
            }
            Spacer(Modifier.height(8.dp))
            // The noted flag lives only in this row's remembered state. It is lost when the row
            // leaves composition.
            if (noted) {
                Text(
                    "✓ noted", fontWeight = FontWeight.SemiBold, fontSize = 12.sp, color = Green
                )
            }
        }
    }
}

// Next reveal index handed to an action row.
private var revealSeq = 0
