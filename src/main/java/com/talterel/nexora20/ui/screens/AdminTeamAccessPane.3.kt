package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

// act posts the body to the path and reports `done` on success, as AdminTeamAccessPane's local act does.
@Composable
private fun LoginRequestsPanel(
    requests: MutableState<List<JsonObject>>,
    act: (path: String, body: JsonObject, done: String) -> Unit,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The count and the rows below both read requests.value, so replacing the list redraws the
        // header together with the rows. An empty list shows only this header with (0).
        Text("Waiting to sign in (${requests.value.size})", color = Color(0xFF92400E), fontWeight = FontWeight.Bold)
        requests.value.forEach { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) takes the leftover width, which keeps both buttons at the row's end.
                Column(Modifier.weight(1f)) {
                    // A blank full name falls back to the username.
                    Text(r.s("full_name").ifBlank { r.s("username") }, fontWeight = FontWeight.SemiBold)
                    Text(r.s("device_label").ifBlank { "Unknown phone" }, style = MaterialTheme.typography.bodySmall)
                }
                // Decline and Approve post to the same login-request path and differ only in the
                // "approve" flag. Each click builds a new body.
                TextButton(onClick = {
                    act(
                        "/api/v1/invites/login-requests/" + r.s("id"),
                        JsonObject().apply { addProperty("approve", false) },
                        "Sign-in declined",
                    )
                }) { Text("Decline") }
                Button(
                    onClick = {
                        act(
                            "/api/v1/invites/login-requests/" + r.s("id"),
                            JsonObject().apply { addProperty("approve", true) },
                            "Sign-in approved",
                        )
                    },
                ) { Text("Approve") }
            }
        }
    }
}
