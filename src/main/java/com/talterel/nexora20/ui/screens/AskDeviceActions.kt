package com.talterel.nexora20.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.AskDeviceAction
import java.net.URLEncoder

/** Tiny client-side confirmation words for the call/SMS/WhatsApp flow. */
internal fun isConfirmWord(text: String): Boolean {
    // Non-letters, digits included, become spaces and runs of spaces collapse, so "Haan!!" gives
    // "haan" and "call, karo" gives "call karo".
    val t = text.trim().lowercase().replace(Regex("[^a-z ]"), " ").replace(Regex("\\s+"), " ").trim()
    if (t.isBlank()) return false
    val yes = setOf(
        "haan", "han", "ha", "haa", "haan ji", "ji", "ji haan",
        "yes", "ok", "okay",
        "theek hai", "thik hai",
        "kar do", "karo", "call karo", "call lagao", "lagao", "laga do", "bhejo", "bhej do", "send", "send karo",
        "confirm"
    )
    if (t in yes) return true
    val words = t.split(" ")
    // Fallback for up to three words: the first word must be "yes" or begin with "haan", and no
    // refusal may follow, so "haan bhai karo" passes but "haan nahi" does not.
    return words.size <= 3 && (words[0].startsWith("haan") || words[0] == "yes") &&
        words.none { isCancelWord(it) } && !isCancelWord(words.drop(1).joinToString(" "))
}

/**
 * Recognise a goodbye / end-of-chat phrase ("bye", "bye bye bhai", "bas band karo", "thank you" …).
 * Only short phrases made entirely of ending and filler words match.
 */
internal fun isGoodbye(text: String): Boolean {
    val t = text.trim().lowercase().replace(Regex("[^a-z ]"), " ")
    val words = t.split(Regex("\\s+")).filter { it.isNotBlank() }
    // Only 1 to 8 words count; anything longer is treated as a real message.
    if (words.isEmpty() || words.size > 8) return false
    val ending = setOf(
        "bye", "goodbye", "byebye", "bas", "band", "stop", "thank", "thanks", "thankyou",
        "shukriya", "dhanyavad", "dhanyawad", "alvida", "tata", "goodnight"
    )
    // Filler words that turn "thank you" into "thank you so much" etc.
    val filler = setOf(
        "ok", "okay", "you", "and", "aur", "so", "much", "very", "karo", "kar", "do", "rehne",
        "accha", "achha", "acha", "theek", "thik", "hai", "ji", "nexora", "hey", "good", "night",
        "see", "ya", "later", "bhai", "abhi", "ke", "liye", "itna", "hi", "for", "now", "that",
        "all", "s", "its", "it"
    )
    val hasEnding = words.any { it in ending }
    // Every word must be an ending or filler word, so "bye call mom" fails on "call" even though
    // it has "bye".
    val allKnown = words.all { it in ending || it in filler }
    return hasEnding && allKnown
}

/** Words that cancel a pending device action. */
internal fun isCancelWord(text: String): Boolean {
    // Spaces are not collapsed here, so the text must equal one of the phrases exactly.
    val t = text.trim().lowercase().replace(Regex("[^a-z ]"), " ").trim()
    return t in setOf(
        "nahi", "nahin", "na", "no", "cancel", "mat karo",
        "ruko", "rehne do", "chhodo"
    )
}

/** Launch a call, the dialer, SMS or WhatsApp for the target and return a status line. */
internal fun runDeviceAction(ctx: Context, a: AskDeviceAction, kind: String, canCall: Boolean): String {
    // Everything but digits is dropped, including a leading "+". The sms and tel URIs put "+"
    // back, so the number must already include its country code: "+91 98765" becomes
    // "tel:+9198765".
    val phone = a.phone.orEmpty().filter { it.isDigit() }
    if (phone.isBlank()) return "No phone number."
    val name = a.name.orEmpty()
    // A missing app or a refused permission comes back as a status line instead of a crash.
    return try {
        when (kind) {
            "sms" -> {
                val i = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+$phone"))
                    .putExtra("sms_body", a.message.orEmpty()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(i)
                "Message ready for $name — tap Send."
            }
            "whatsapp" -> {
                // The message goes into a URL query, so it is percent-encoded; spaces become "+".
                val body = URLEncoder.encode(a.message.orEmpty(), "UTF-8")
                val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$phone?text=$body"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(i)
                "WhatsApp open for $name — tap Send."
            }
            else -> {
                // ACTION_CALL dials straight away and needs the CALL_PHONE permission. ACTION_DIAL
                // only opens the dialer and needs none.
                val action = if (canCall) Intent.ACTION_CALL else Intent.ACTION_DIAL
                val i = Intent(action, Uri.parse("tel:+$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(i)
                if (canCall) "Calling $name…" else "Dialer open for $name — tap the green button."
            }
        }
    } catch (t: Throwable) {
        "Could not open: ${t.message}"
    }
}

@Composable
internal fun DeviceActionCard(a: AskDeviceAction, accent: Color, onText: Color, onDo: (String) -> Unit, onCancel: () -> Unit) {
    Spacer(Modifier.height(8.dp))
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = accent.copy(alpha = 0.1f),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.35f))
    ) {
        Column(Modifier.padding(10.dp)) {
            Text(
                "${a.name.orEmpty()} · ${a.displayPhone ?: a.phone.orEmpty()}",
                color = onText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall
            )
            if (!a.message.isNullOrBlank()) {
                Text("“${a.message}”", color = onText.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(8.dp))
            // "show" offers all three buttons. Any other kind gives one button, and a null kind
            // falls through to Call here and in runDeviceAction.
            val choices = if (a.kind == "show") listOf("call", "sms", "whatsapp") else listOf(a.kind.orEmpty())
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                choices.forEach { c ->
                    val (label, bg, fg) = when (c) {
                        "sms" -> Triple("SMS", Color(0xFFDBEAFE), Color(0xFF1E40AF))
                        "whatsapp" -> Triple("WhatsApp", Color(0xFFDCFCE7), Color(0xFF166534))
                        else -> Triple("Call", Color(0xFFDCFCE7), Color(0xFF166534))
                    }
                    // The string passed to onDo is the kind value that runDeviceAction switches
                    // on.
                    Surface(onClick = { onDo(c) }, shape = RoundedCornerShape(50), color = bg) {
                        Text(label, color = fg, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
                    }
                }
                Surface(onClick = onCancel, shape = RoundedCornerShape(50), color = Color.Transparent) {
                    Text("✕", color = onText.copy(alpha = 0.7f), style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                }
            }
        }
    }
}
