package com.talterel.nexora20.ui.screens

private suspend fun sendWhatsAppReminder(context: android.content.Context, id: Long) {
    try {
        // A missing access token ends the call silently: no toast, no request.
        val tok = com.talterel.nexora20.NexoraAppGraph.tokenManager(context).peekAccessToken()
            ?: return
        val d = com.talterel.nexora20.ui.hop.HopJsonApi
            .get(tok, "/api/v1/hop/party-transactions/$id/share?kind=reminder").asJsonObject
        val url = d.get("whatsapp_url")?.asString.orEmpty()
        val phone = d.get("phone")?.asString.orEmpty()
        // A blank link shows a toast and opens nothing, so no reminder is recorded.
        if (url.isBlank()) {
            android.widget.Toast.makeText(context, "Could not make WhatsApp link", android.widget.Toast.LENGTH_SHORT).show()
        } else {
            val i = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
            context.startActivity(i)
            // A blank phone still opens the link; the user then picks the chat by hand.
            if (phone.isBlank()) {
                android.widget.Toast.makeText(
                    context,
                    "No mobile on this party — pick the chat in WhatsApp",
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
            }
            // Recording the sent reminder is best-effort; a failure here is ignored.
            runCatching {
                com.talterel.nexora20.ui.hop.HopJsonApi.post(tok, "/api/v1/hop/reminders/$id/whatsapp", emptyMap())
            }
        }
    } catch (e: Exception) {
        // Any failure, including the request or starting the activity, ends up as a toast.
        android.widget.Toast.makeText(context, e.message ?: "WhatsApp open failed", android.widget.Toast.LENGTH_SHORT).show()
    }
}
