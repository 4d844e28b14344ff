package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

private val MD_GOLD = Color(0xFFF59E0B)
private val MD_MUTED = Color(0xFF64748B)

@Composable
private fun BriefingRow(ch: JsonObject) {
    Row(
        Modifier.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A goal counts as done once got reaches out_of, so exceeding it still shows a tick and an
        // out_of of zero is always done.
        val done = ch.num("got") >= ch.num("out_of")
        Text(if (done) "✓" else "○", color = if (done) Color(0xFF047857) else MD_GOLD, fontWeight = FontWeight.Bold)
        // weight(1f) takes the leftover width, pushing the count to the row's right edge.
        Text(ch.str("line"), modifier = Modifier.padding(start = 8.dp).weight(1f), color = Color(0xFF334155), fontSize = 13.sp)
        Text("${ch.num("got").toInt()}/${ch.num("out_of").toInt()}", color = MD_MUTED, fontSize = 12.sp)
    }
}

@Composable
private fun SectionTitle(t: String) {
    Text(t, color = MD_MUTED, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

// Each box takes the next index once, so boxes reveal in the order they first appear
private var revealSeq = 0

@Composable
private fun BriefBox(bg: Color, border: Color, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    // remember keeps the index across recompositions, but the counter is never reset, so a box
    // that leaves composition and comes back takes a new, higher index.
    val idx = remember { revealSeq++ }
    Reveal(idx) { BriefBoxInner(bg, border, onClick, content) }
}

@Composable
private fun BriefBoxInner(bg: Color, border: Color, onClick: (() -> Unit)?, content: @Composable () -> Unit) {
    val inner: @Composable () -> Unit = { Column(Modifier.fillMaxWidth().padding(14.dp)) { content() } }
    // Only the onClick overload of Surface makes the box clickable, so boxes without a handler use
    // the plain overload.
    if (onClick != null) {
        Surface(onClick = onClick, shape = RoundedCornerShape(16.dp), color = bg, border = BorderStroke(1.dp, border), modifier = Modifier.fillMaxWidth()) { inner() }
    } else {
        Surface(shape = RoundedCornerShape(16.dp), color = bg, border = BorderStroke(1.dp, border), modifier = Modifier.fillMaxWidth()) { inner() }
    }
}
