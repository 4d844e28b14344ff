package com.talterel.nexora20.ui.hop

import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

@Composable
fun HopFullScreenPage(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Edge-to-edge dialog: back press calls onDismiss, and taps outside never dismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val pageBg = MaterialTheme.colorScheme.background
        val view = LocalView.current
        // Runs after every successful recomposition, so a theme change also updates the bar icons.
        SideEffect { setBarAppearance(view, pageBg) }
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // The insets padding keeps the content and the note button clear of the system bars
            // that the dialog draws under.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.systemBars),
            ) {
                content()
                HopQuickNoteFab(
                    Modifier.align(Alignment.BottomEnd),
                    true,
                )
            }
        }
    }
}

// Uses dark system bar icons on light page backgrounds and light icons on dark ones.
private fun setBarAppearance(view: View, pageBg: Color) {
    // If the view's parent isn't a DialogWindowProvider, the bars are left unchanged.
    val w = ((view.parent as? DialogWindowProvider)?.window)
    if (w != null) {
        val wic = WindowCompat.getInsetsController(w, w.decorView)
        // Background luminance 1.0 (white) sets light-appearance bars, and 0.0 (black) clears
        // them.
        val lightBars = pageBg.luminance() > 0.5f
        wic.isAppearanceLightStatusBars = lightBars
        wic.isAppearanceLightNavigationBars = lightBars
    }
}
