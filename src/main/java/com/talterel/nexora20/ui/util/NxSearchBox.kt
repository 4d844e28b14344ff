package com.talterel.nexora20.ui.util

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Single-line search box (height 44, search icon, placeholder text,
 * × clear when non-empty, optional trailing slot).
 * Focus state switches the border to the accent colour and thickens it.
 *
 * @param placeholder  Text shown while the value is empty.
 * @param modifier     Let callers add their own width/padding (e.g. weight(1f)).
 * @param trailing     Optional trailing content after the clear button.
 */
@Composable
fun NxSearchBox(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    trailing: @Composable() (RowScope.() -> Unit)? = null,
) {
    // Focus tracking for the border colour shift.
    val focusSource = remember { MutableInteractionSource() }
    // Works only because the same source is handed to BasicTextField below; a separate source
    // would never report focus.
    val focused     by focusSource.collectIsFocusedAsState()
    val borderColor = if (focused) Color(0xFF0068E0) else Color(0xFFD8DEE7)

    // The caller's modifier sizes the whole field; the Row below fills whatever width that gives.
    BasicTextField(
        value             = query,
        onValueChange     = onQueryChange,
        modifier          = modifier,
        singleLine        = true,
        interactionSource = focusSource,
        textStyle         = TextStyle(color = Color(0xFF1C2430), fontSize = 15.sp),
        cursorBrush       = SolidColor(Color(0xFF0068E0)),
        decorationBox     = { inner ->
            val borderW = if (focused) 1.5.dp else 1.dp
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(Color.White, RoundedCornerShape(12.dp))
                    .border(borderW, borderColor, RoundedCornerShape(12.dp))
                    .padding(start = 12.dp, end = 6.dp),
                verticalAlignment     = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Search icon.
                Icon(
                    Icons.Outlined.Search,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint     = Color(0xFF8A94A3),
                )
                Spacer(Modifier.width(8.dp))

                // Placeholder drawn under the inner text field while the value is empty.
                Box(
                    modifier         = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // Removed on the first typed character, so it never overlaps real text.
                    if (query.isEmpty()) {
                        Text(
                            placeholder,
                            color    = Color(0xFF8A94A3),
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The inner field comes after the placeholder in the same Box, so typed text
                    // and cursor draw on top; the decoration box has to call it for the field to
                    // appear and take input.
                    inner()
                }

                // × clear — only shown when there is text.
                if (query.isNotEmpty()) {
                    // Keyed on onQueryChange, so the clear lambda is reused across recompositions
                    // and rebuilt only when the caller passes a different callback instance.
                    val clearCb = remember(onQueryChange) { { onQueryChange("") } }
                    // Modifier order matters: clickable sits after size(32) so the whole 32dp box
                    // is the touch target, and padding(7) after it shrinks the drawn glyph to 32 -
                    // 2×7 = 18dp, matching the search icon.
                    Icon(
                        Icons.Outlined.Close,
                        contentDescription = "Clear",
                        modifier = Modifier
                            .size(32.dp)
                            .clickable(onClick = clearCb)
                            .padding(7.dp),
                        tint     = Color(0xFF8A94A3),
                    )
                }

                // Receives the Row scope so trailing content can use weight or align.
                trailing?.invoke(this)
            }
        },
    )
}
