package com.talterel.nexora20.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.talterel.nexora20.data.model.NexoraShell

/** One shell card in the shell chooser. [previewOnly] marks a shell shown only as a preview. */
private data class ShellChooserOption(
    val shell: NexoraShell,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val previewOnly: Boolean = false,
)
