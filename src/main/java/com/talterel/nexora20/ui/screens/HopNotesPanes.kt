package com.talterel.nexora20.ui.screens

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.talterel.nexora20.ui.hop.HopBinApi
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.hop.HopNoteOpenFileAction
import com.talterel.nexora20.ui.hop.HopNoteRemoveFileAction
import com.talterel.nexora20.ui.hop.list
import com.talterel.nexora20.ui.hop.s
import com.talterel.nexora20.ui.hop.HopNoteRemovePhotoAction
import com.talterel.nexora20.ui.hop.RepeatBillRowContent
import com.talterel.nexora20.ui.hop.bulkDeleteHopNotes
import com.talterel.nexora20.ui.hop.checkNote
import com.talterel.nexora20.ui.hop.completeNote
import com.talterel.nexora20.ui.hop.deleteHopNote
import com.talterel.nexora20.ui.hop.hopRepeatBillDelete
import com.talterel.nexora20.ui.hop.hopRepeatBillSave
import com.talterel.nexora20.ui.hop.pickAndAddFile
import com.talterel.nexora20.ui.hop.pickAndAddPhotos
import com.talterel.nexora20.ui.hop.postHopNoteComment
import com.talterel.nexora20.ui.hop.readUriBytes
import com.talterel.nexora20.ui.hop.reopenNote
import com.talterel.nexora20.ui.hop.saveHopNote
import com.talterel.nexora20.ui.hop.shrinkAllPhotos
import com.talterel.nexora20.ui.hop.togglePinNote
import com.talterel.nexora20.ui.hop.zoomableNoteGestures
import kotlinx.coroutines.launch

// Plain Business pages for the notes and the repeat bills, over the note and repeat-bill handlers.

private fun JsonObject.yes(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean == true

/** Notes: the list (pinned first), a new note with its photos, select and delete the checked ones; a note's page. */
@Composable
internal fun HopNotesPane(token: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val notes = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val reload = remember { mutableIntStateOf(0) }
    val viewing = remember { mutableStateOf<JsonObject?>(null) }
    val editing = remember { mutableStateOf<JsonObject?>(null) }
    val selecting = remember { mutableStateOf(false) }
    val picked = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val err = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(reload.intValue) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/notes").asJsonObject.list("notes") }
            .onSuccess { notes.value = it }.onFailure { err.value = it.message }
    }
    val form = editing.value
    val open = viewing.value
    when {
        form != null -> HopNoteForm(token, form) { editing.value = null; viewing.value = null; reload.intValue++ }
        open != null -> HopNotePage(token, open, viewing, reload, err, onEdit = { editing.value = open })
        else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { editing.value = JsonObject() }) { Text("Add note") }
                if (!selecting.value) TextButton(onClick = { selecting.value = true }) { Text("Select") }
                else {
                    TextButton(enabled = picked.value.isNotEmpty(), onClick = {
                        scope.launch { bulkDeleteHopNotes(token, picked, ctx, selecting, reload, err) }
                    }) { Text("Delete selected") }
                    TextButton(onClick = { selecting.value = false; picked.value = emptySet() }) { Text("Cancel") }
                }
            }
            err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
            if (notes.value.isEmpty()) Text("No notes yet")
            notes.value.forEach { n ->
                val id = n["id"].asLong
                Row(Modifier.fillMaxWidth().clickable { if (selecting.value) picked.value = picked.value.xor(id) else viewing.value = n },
                    verticalAlignment = Alignment.CenterVertically) {
                    if (selecting.value) Checkbox(id in picked.value, { picked.value = picked.value.xor(id) })
                    Column(Modifier.padding(vertical = 6.dp)) {
                        Text(listOfNotNull("📌".takeIf { n.yes("pinned") }, n.s("title").ifBlank { n.s("body").take(30) },
                            "✓✓".takeIf { n.yes("checked") }, "Done".takeIf { n.yes("done") }).joinToString(" "), fontWeight = FontWeight.SemiBold)
                        if (n.s("body").isNotBlank()) Text(n.s("body"), maxLines = 2)
                    }
                }
                HorizontalDivider()
            }
        }
    }
}

private fun Set<Long>.xor(id: Long) = if (id in this) this - id else this + id

/** A new note (its photos taken before saving go up with it), or the note [n] to change. */
@Composable
private fun HopNoteForm(token: String, n: JsonObject, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val isNew = !n.has("id")
    val title = remember { mutableStateOf(n.s("title")) }
    val body = remember { mutableStateOf(n.s("body")) }
    val photos = remember { mutableStateOf<List<ByteArray>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch {
            val raws = uris.mapNotNull { readUriBytes(ctx, it) }
            photos.value = photos.value + shrinkAllPhotos(raws)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (isNew) "New note" else "Edit note", fontWeight = FontWeight.SemiBold)
        Field("Title", title)
        OutlinedTextField(body.value, { body.value = it }, Modifier.fillMaxWidth(), label = { Text("Note") }, minLines = 3)
        if (isNew) TextButton(onClick = { pick.launch("image/*") }) {
            Text(if (photos.value.isEmpty()) "Add photos" else "${photos.value.size} photo(s) to add · add more")
        }
        err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(enabled = !busy.value && (title.value.isNotBlank() || body.value.isNotBlank()), onClick = {
                busy.value = true; err.value = null
                val payload = mapOf("title" to title.value.trim(), "body" to body.value.trim())
                scope.launch { saveHopNote(ctx, isNew, payload, onDone, photos, title, body, busy, token, n, err) }
            }) { Text(if (busy.value) "Saving…" else "Save") }
            TextButton(enabled = !busy.value, onClick = onDone) { Text("Close") }
        }
    }
}

/** A note's page: pin, check, done and reopen, comments and plans, its photos (zoomed full size) and files; edit, delete. */
@Composable
private fun HopNotePage(
    token: String, n: JsonObject, viewing: MutableState<JsonObject?>,
    reload: androidx.compose.runtime.MutableIntState, err: MutableState<String?>, onEdit: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val id = n["id"].asLong
    val reply = remember { mutableStateOf("") }
    val replyBy = remember { mutableStateOf("") }
    val asPlan = remember { mutableStateOf(false) }
    val why = remember { mutableStateOf("") }
    val link = remember { mutableStateOf<Pair<String, String>?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val images = remember { mutableStateMapOf<String, ImageBitmap>() }
    val full = remember { mutableStateOf<String?>(null) }
    val onChanged: (JsonObject) -> Unit = { viewing.value = it; reload.intValue++ }
    val addPhotos = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch { pickAndAddPhotos(ctx, uris, msg, id, onChanged) }
    }
    val addFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickAndAddFile(msg, ctx, uri, id, onChanged) }
    }
    val photos = n.list("photos")
    LaunchedEffect(photos.map { it.s("id") }) {
        photos.map { it.s("id") }.filter { it !in images }.forEach { pid ->
            runCatching { HopBinApi.bytes(token, "/api/v1/hop/notes/$id/photos/$pid") }.getOrNull()
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { images[pid] = it.asImageBitmap() }
        }
    }
    val shown = full.value
    if (shown != null) {
        val scale = remember { mutableStateOf(1f) }
        val offset = remember { mutableStateOf(Offset.Zero) }
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { full.value = null }) { Text("Close photo") }
                TextButton(onClick = { scope.launch { HopNoteRemovePhotoAction(ctx, id, shown, images, onChanged, full, msg)() } }) { Text("Remove photo") }
            }
            images[shown]?.let { bmp ->
                Image(bmp, "Note photo", Modifier.fillMaxSize()
                    .pointerInput(shown) { awaitEachGesture { zoomableNoteGestures(scale, offset) } }
                    .graphicsLayer { scaleX = scale.value; scaleY = scale.value; translationX = offset.value.x; translationY = offset.value.y })
            }
        }
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = { viewing.value = null }) { Text("Back") }
        Text(n.s("title"), fontWeight = FontWeight.SemiBold)
        Text(n.s("body"))
        if (n.yes("pinned")) Text("📌 Pinned")
        if (n.yes("checked")) Text("✓✓ Checked by ${n.s("checked_by")}")
        if (n.yes("done")) Text("Done by ${n.s("done_by")}")
        else if (n.s("reason").isNotBlank()) Text("Reopened by ${n.s("done_by")}: ${n.s("reason")}")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            val pinned = n.yes("pinned")
            TextButton(onClick = { scope.launch { togglePinNote(token, n, pinned, viewing, reload, err) } }) { Text(if (pinned) "Unpin" else "Pin") }
            if (!n.yes("checked")) TextButton(onClick = { scope.launch { checkNote(token, n, viewing, reload, err) } }) { Text("Check") }
            if (!n.yes("done")) TextButton(onClick = { scope.launch { completeNote(token, n, replyBy, link, viewing, reload, err) } }) { Text("Done") }
            TextButton(onClick = onEdit) { Text("Edit") }
            TextButton(onClick = { scope.launch { deleteHopNote(token, n, viewing, reload, err) } }) { Text("Delete") }
        }
        if (n.yes("done")) Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Field("Why reopen", why) }
            TextButton(onClick = { scope.launch { reopenNote(token, n, replyBy, why, viewing, reload, err) } }) { Text("Reopen") }
        }
        err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        msg.value?.let { Text(it) }
        Text("Comments", fontWeight = FontWeight.SemiBold)
        n.list("comments").forEach { c ->
            Text((if (c.s("kind") == "plan") "Plan · " else "") + "${c.s("by")}: ${c.s("text")}")
        }
        Field("Comment", reply)
        Field("Your name", replyBy)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(asPlan.value, { asPlan.value = it }); Text("As a plan")
            TextButton(enabled = reply.value.isNotBlank(), onClick = {
                scope.launch { postHopNoteComment(token, n, reply, replyBy, asPlan, viewing, reload, err) }
            }) { Text("Post") }
        }
        Text("Photos", fontWeight = FontWeight.SemiBold)
        photos.forEachIndexed { i, p ->
            val pid = p.s("id")
            Row(Modifier.fillMaxWidth().clickable { full.value = pid }, verticalAlignment = Alignment.CenterVertically) {
                images[pid]?.let { Image(it, null, Modifier.height(64.dp)) }
                Text("Photo ${i + 1}", Modifier.padding(8.dp))
            }
        }
        TextButton(onClick = { addPhotos.launch("image/*") }) { Text("Add photos") }
        Text("Files", fontWeight = FontWeight.SemiBold)
        n.list("files").forEach { f ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📎 " + f.s("name"), Modifier.weight(1f))
                TextButton(onClick = { scope.launch { HopNoteOpenFileAction(ctx, id, f, msg)() } }) { Text("Open") }
                TextButton(onClick = { scope.launch { HopNoteRemoveFileAction(ctx, id, f.s("id"), onChanged, msg)() } }) { Text("Remove") }
            }
        }
        TextButton(onClick = { addFile.launch("*/*") }) { Text("Attach file") }
    }
}

/** Repeat bills: each rule with pause / resume, edit and stop. A bill is made repeating from its sheet. */
@Composable
internal fun HopRepeatBillsPane(token: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<JsonElement>>(emptyList()) }
    val reload = remember { mutableStateOf(0) }
    val edit = remember { mutableStateOf<JsonElement?>(null) }
    val stop = remember { mutableStateOf<JsonElement?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(reload.value) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/recurring").asJsonObject.getAsJsonArray("rules").toList() }
            .onSuccess { rows.value = it; err.value = null }.onFailure { err.value = it.message ?: "Could not load repeat bills" }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        if (rows.value.isEmpty() && err.value == null) Text("No repeat bills. Open a saved bill and tap Repeat this bill.")
        rows.value.forEach { r ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    RepeatBillRowContent(r, (r as JsonObject).yes("active"), scope, token, ctx, reload, edit, stop)
                }
            }
        }
    }
    edit.value?.let { r -> HopRepeatBillDialog(token, r, null) { edit.value = null; reload.value++ } }
    stop.value?.let { r ->
        AlertDialog(
            onDismissRequest = { stop.value = null },
            title = { Text("Stop this repeat bill?") },
            text = { Text("Bills made so far stay.") },
            confirmButton = { TextButton(onClick = { scope.launch { hopRepeatBillDelete(token, r, ctx, stop, reload) } }) { Text("Stop repeat") } },
            dismissButton = { TextButton(onClick = { stop.value = null }) { Text("Keep") } },
        )
    }
}

/** The repeat rule of a saved bill [partyTxnId], or the rule [rule] to change: every how many days, weeks, months or years. */
@Composable
internal fun HopRepeatBillDialog(token: String, rule: JsonElement?, partyTxnId: Long?, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val o = rule as? JsonObject ?: JsonObject()
    val every = remember { mutableStateOf(o.s("every").ifBlank { "month" }) }
    val n = remember { mutableStateOf(o.s("interval_n").substringBefore(".").ifBlank { "1" }) }
    val first = remember { mutableStateOf(o.s("next_date")) }
    val end = remember { mutableStateOf(o.s("end_date")) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Repeat this bill") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row { listOf("day", "week", "month", "year").forEach { u ->
                    TextButton(onClick = { every.value = u }) { Text(if (every.value == u) "• $u" else u) }
                } }
                Field("Every how many", n)
                Field(if (rule == null) "First date (yyyy-mm-dd)" else "Next date (yyyy-mm-dd)", first)
                Field("End date (blank: no end)", end)
                err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true; err.value = null
                scope.launch { hopRepeatBillSave(rule, token, partyTxnId, every, n, first, end, ctx, onDone, err, busy) }
            }) { Text("Save repeat") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel") } },
    )
}
