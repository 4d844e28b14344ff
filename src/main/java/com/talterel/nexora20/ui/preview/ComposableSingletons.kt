package com.talterel.nexora20.ui.preview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the theme preview screen.
 */
internal object ComposableSingletons {
    object ThemePreviewKt {
        /**
         * Each lambda is built once when this object initialises, so every caller gets the same
         * instance rather than a new lambda on each composition.
         */
        internal val nxLogoLambda: @Composable () -> Unit = {
            Box(contentAlignment = Alignment.Center) {
                // Negative 4 sp letter spacing pulls the two letters together so "NX" reads as one
                // tight mark at displayMedium size.
                Text(
                    text = "NX",
                    color = ElectricBlue,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-4).sp,
                    style = MaterialTheme.typography.displayMedium
                )
            }
        }

        internal val searchBarLambda: @Composable () -> Unit = {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null content description leaves this icon unannounced by accessibility
                // services; the placeholder text beside it carries the meaning.
                Icon(Icons.Default.Search, null, tint = Color.LightGray)
                Spacer(Modifier.width(12.dp))
                Text("Search anything...", color = Color.LightGray)
            }
        }

        internal val personLambda: @Composable () -> Unit = {
            Box(contentAlignment = Alignment.Center) {
                // With a null description, accessibility services treat this icon as decorative.
                Icon(Icons.Default.Person, null, tint = ElectricBlue)
            }
        }
    }
}
