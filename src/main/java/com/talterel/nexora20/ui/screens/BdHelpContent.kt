package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.HelpLanguages
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.util.AlertDialog

/** Help text per language; unknown languages fall back to English. */
data class BdHelpContent(private val locales: Map<String, BdHelpLocale>) {
    /**
     * Unknown codes fall back to English; getValue throws if the map has no "en" entry, so every
     * content needs one.
     */
    private fun locale(lang: String): BdHelpLocale =
        locales[HelpLanguages.normalize(lang)] ?: locales.getValue("en")
    fun title(lang: String): String = locale(lang).title
    fun intro(lang: String): String = locale(lang).intro
    fun steps(lang: String): List<String> = locale(lang).steps
    fun tips(lang: String): List<String> = locale(lang).tips
}

/** Looks up the bd help content for a context. */
fun bdHelpFor(context: BdHelpContext): BdHelpContent = BdHelpRegistry.resolve(context)

/**
 * Standard module help modal. Renders the localised title, intro,
 * numbered steps, optional tips and a dismiss button.
 */
@Composable
fun BdModuleHelpDialog(
    content: BdHelpContent,
    language: String,
    onDismiss: () -> Unit,
) {
    // Normalised once so the title, intro, labels, steps and tips all resolve against the same
    // language code.
    val lang = HelpLanguages.normalize(language)
    val scheme = MaterialTheme.colorScheme
    val steps = content.steps(lang)
    val tips = content.tips(lang)

    // The button and an outside dismiss both call onDismiss, so the caller owns closing the
    // dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(HelpLanguages.dismissLabel(lang)) }
        },
        title = { Text(content.title(lang), fontWeight = FontWeight.SemiBold) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    content.intro(lang),
                    color = scheme.onSurface.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Adds 4dp on top of the column's 10dp spacing, so the steps header sits 14dp
                // below the intro.
                Spacer(Modifier.height(4.dp))
                Text(
                    HelpLanguages.stepsLabel(lang),
                    color = scheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
                // Index is zero-based, so the badge shows index + 1 and the first step reads "1".
                // An empty list still shows the steps header.
                steps.forEachIndexed { index, step ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Surface(
                            modifier = Modifier.size(24.dp),
                            shape = CircleShape,
                            color = scheme.primary.copy(alpha = 0.12f),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(
                                    (index + 1).toString(),
                                    color = scheme.primary,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        // weight(1f) gives the step the width left after the 24dp badge, so long
                        // steps wrap beside it instead of pushing it off the row.
                        Text(
                            step,
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 10.dp, top = 2.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The tips header and its spacer only render when at least one tip exists, unlike
                // the steps header.
                if (tips.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        HelpLanguages.tipsLabel(lang),
                        color = scheme.secondary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Tips are bulleted rather than numbered.
                    tips.forEach { tip ->
                        Text(
                            "• $tip",
                            color = scheme.onSurface.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}
