package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talterel.nexora20.ui.util.GlassTokens

/**
 * Content for one SO row in the delete list. Tapping a row picks that SO and moves the flow to the
 * single-delete confirmation step.
 */
internal class MultiSoRowContent(
    private val items: List<String>,
    private val isDeleting: Boolean,
    private val chosenSoState: MutableState<String?>,
    private val stepState: MutableState<MultiSoDeleteStep>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
            val so = items[index]
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(GlassTokens.fieldShape)
                    .background(GlassTokens.rowFill)
                    .clickable(enabled = !isDeleting) {
                        // Taps are disabled while isDeleting, so no other SO can be picked during
                        // a delete. The chosen SO is set along with the step, so ConfirmOne has an
                        // SO to act on.
                        chosenSoState.value = so
                        stepState.value =
                            MultiSoDeleteStep.ConfirmOne
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the SO text the remaining width, which keeps the icon at the
                // row's end.
                Text(
                    text = so,
                    color = GlassTokens.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // contentDescription is null because the icon only decorates a row whose text
                // already names the SO.
                Icon(
                    Icons.Default.DeleteOutline,
                    contentDescription = null,
                    tint = GlassTokens.deleteRed,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
}
