package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.launch

/**
 * Under the brief's card: questions asked about the brief ([briefAskSubmit]) with their answers and
 * the owner's reply ([briefReplySave]), and the e-mails the brief goes to ([briefAddEmailSave]), each
 * confirmed by the code mailed to it ([briefCodeVerify]), sent again ([HopInvestorResendEmail]) or
 * taken off ([HopInvestorDeleteEmail]).
 */
@Composable
internal fun HopBriefMore() {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val reload = remember { mutableIntStateOf(0) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val question = remember { mutableStateOf("") }
    val questions = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val replyTo = remember { mutableStateOf<JsonObject?>(null) }
    val reply = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val exp = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val emails = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val verifying = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    LaunchedEffect(reload.intValue) {
        runCatching { HopJsonApi.get(token, "/api/v1/ask-nexora/brief/questions").asJsonObject.wlist("questions") }
            .onSuccess { questions.value = it }.onFailure { err.value = it.message }
        runCatching { HopJsonApi.get(token, "/api/v1/ask-nexora/brief/emails").asJsonObject.wlist("emails") }
            .onSuccess { emails.value = it }.onFailure { err.value = it.message }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(question.value, { question.value = it }, label = { Text("Ask about the brief") }, modifier = Modifier.fillMaxWidth())
        Button(enabled = !busy.value, onClick = {
            busy.value = true; err.value = null
            scope.launch { briefAskSubmit(ctx, question, reload, err, busy) }
        }) { Text("Send question") }
        questions.value.forEach { q ->
            Text("Q: ${q.ws("question")}", color = WK_INK)
            Text(q.ws("answer"), color = WK_MUTED, fontSize = 13.sp)
            if (q.ws("reply").isNotBlank()) Text("Reply: ${q.ws("reply")}", color = WK_INK, fontSize = 13.sp)
            TextButton(onClick = { replyTo.value = q; reply.value = q.ws("reply") }) { Text("Reply") }
            if (replyTo.value === q) {
                OutlinedTextField(reply.value, { reply.value = it }, label = { Text("Your reply") }, modifier = Modifier.fillMaxWidth())
                Button(onClick = {
                    err.value = null
                    scope.launch { briefReplySave(ctx, q, reply, { replyTo.value = null; reload.intValue++ }, err) }
                }) { Text("Save reply") }
            }
        }
        HorizontalDivider()
        Text("The brief by e-mail", color = WK_INK)
        OutlinedTextField(email.value, { email.value = it }, label = { Text("E-mail") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(exp.value, { exp.value = it }, label = { Text("Until (yyyy-mm-dd, optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(note.value, { note.value = it }, label = { Text("Note") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Button(enabled = !busy.value && email.value.isNotBlank(), onClick = {
            busy.value = true; err.value = null
            scope.launch {
                briefAddEmailSave(ctx, email, exp, note, {
                    verifying.value = email.value.trim(); email.value = ""; exp.value = ""; note.value = ""; reload.intValue++
                }, err, busy)
            }
        }) { Text("Add e-mail") }
        err.value?.let { Text(it, color = WK_RED) }
        emails.value.forEach { e ->
            Text(listOf(e.ws("email"), if (e.wb("verified")) "verified" else "code sent", e.ws("expires_on").ifBlank { "" }, e.ws("note"))
                .filter { it.isNotBlank() }.joinToString(" · "))
            Row {
                if (!e.wb("verified")) TextButton(onClick = { verifying.value = e.ws("email"); code.value = "" }) { Text("Enter code") }
                TextButton(onClick = { err.value = null; scope.launch { HopInvestorResendEmail(ctx, e, reload, err)(scope) } }) { Text("Send code again") }
                TextButton(onClick = { err.value = null; scope.launch { HopInvestorDeleteEmail(ctx, e, reload, err)(scope) } }) { Text("Take off") }
            }
            if (verifying.value == e.ws("email") && !e.wb("verified")) {
                OutlinedTextField(code.value, { code.value = it }, label = { Text("Code mailed to ${e.ws("email")}") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Button(enabled = !busy.value && code.value.isNotBlank(), onClick = {
                    busy.value = true; err.value = null
                    val to = mutableStateOf(e.ws("email"))
                    scope.launch { briefCodeVerify(ctx, to, code, { verifying.value = ""; code.value = ""; reload.intValue++ }, err, busy) }
                }) { Text("Verify") }
            }
        }
    }
}
