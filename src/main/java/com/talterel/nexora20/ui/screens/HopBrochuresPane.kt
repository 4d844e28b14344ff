package com.talterel.nexora20.ui.screens

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.ui.hop.BrochureCache
import com.talterel.nexora20.ui.hop.BrochureMenuAction
import com.talterel.nexora20.ui.hop.BrochureOpenAction
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.hop.b
import com.talterel.nexora20.ui.hop.deleteBrochure
import com.talterel.nexora20.ui.hop.list
import com.talterel.nexora20.ui.hop.prefetchBrochures
import com.talterel.nexora20.ui.hop.s
import com.talterel.nexora20.ui.hop.saveBrochure
import com.talterel.nexora20.ui.hop.saveBrochureEdit
import com.talterel.nexora20.ui.hop.sendBrochureToDrive
import com.talterel.nexora20.ui.hop.uploadPickedBrochure
import java.io.File
import kotlinx.coroutines.launch

// The Business catalogue brochures, over the brochure handlers (ui/hop/HopBrochures.kt and beside).

/** Catalogues: the brochures with their covers; upload a picked file with its name and brand, open, edit, delete, send to Drive. */
@Composable
internal fun HopBrochuresPane(token: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val covers = remember { mutableStateMapOf<String, ImageBitmap>() }
    val reload = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val picked = remember { mutableStateOf<Triple<String, String, ByteArray>?>(null) }
    val newName = remember { mutableStateOf("") }
    val newBrand = remember { mutableStateOf("") }
    val menuFor = remember { mutableStateOf<JsonObject?>(null) }
    val editFor = remember { mutableStateOf<JsonObject?>(null) }
    val editName = remember { mutableStateOf("") }
    val editBrand = remember { mutableStateOf("") }
    val askDelete = remember { mutableStateOf<JsonObject?>(null) }
    val showPdf = remember { mutableStateOf<Pair<File, String>?>(null) }
    val showImage = remember { mutableStateOf<Pair<File, String>?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { uploadPickedBrochure(ctx, uri, err, msg, picked, newName, newBrand, token) }
    }
    LaunchedEffect(reload.intValue) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/brochures").asJsonObject.list("brochures") }
            .onSuccess { all ->
                rows.value = all
                prefetchBrochures(all, ctx, token)
                all.filter { b(it, "has_cover") }.forEach { row ->
                    BrochureCache.fetch(ctx, token, row, "cover")?.let { BitmapFactory.decodeFile(it.path) }
                        ?.let { covers[row.s("id")] = it.asImageBitmap() }
                }
            }.onFailure { err.value = it.message }
    }
    showPdf.value?.let { (f, name) -> NexoraPdfViewerSheet(f, name, onDismiss = { showPdf.value = null }) }
    val image = showImage.value
    val editing = editFor.value
    when {
        image != null -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { showImage.value = null }) { Text("Close") }
            Text(image.second, fontWeight = FontWeight.SemiBold)
            BitmapFactory.decodeFile(image.first.path)?.let { Image(it.asImageBitmap(), image.second, Modifier.fillMaxSize()) }
        }
        editing != null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Edit brochure", fontWeight = FontWeight.SemiBold)
            Field("Brochure name", editName)
            Field("Brand", editBrand)
            err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { scope.launch { saveBrochureEdit(token, editing, editName, editBrand, editFor, reload, err) } }) { Text("Save changes") }
                TextButton(onClick = { editFor.value = null }) { Text("Cancel") }
            }
        }
        else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(enabled = !busy.value, onClick = { pick.launch(arrayOf("application/pdf", "image/*")) }) { Text("Upload brochure") }
                TextButton(enabled = !busy.value, onClick = {
                    busy.value = true; err.value = null; msg.value = null
                    scope.launch { sendBrochureToDrive(token, msg, reload, err, busy) }
                }) { Text("Send to Drive") }
            }
            picked.value?.let { p ->
                Text("📎 ${p.first}", fontWeight = FontWeight.SemiBold)
                Field("Brochure name", newName)
                Field("Brand", newBrand)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(enabled = !busy.value, onClick = {
                        busy.value = true; err.value = null
                        scope.launch { saveBrochure(token, p.first, p.second, p.third, newName, newBrand, picked, msg, reload, err, busy) }
                    }) { Text(if (busy.value) "Saving…" else "Save brochure") }
                    TextButton(onClick = { picked.value = null }) { Text("Cancel") }
                }
            }
            if (busy.value) Text("Please wait…")
            err.value?.let { Text(it, color = Color(0xFFB91C1C)) }
            msg.value?.let { Text(it) }
            if (rows.value.isEmpty()) Text("No brochures yet")
            rows.value.forEach { row ->
                val open = BrochureOpenAction(row, scope, busy, err, ctx, token, showPdf, showImage)
                Row(Modifier.fillMaxWidth().clickable(onClick = open), verticalAlignment = Alignment.CenterVertically) {
                    covers[row.s("id")]?.let { Image(it, null, Modifier.height(56.dp)) }
                    Column(Modifier.weight(1f).padding(8.dp)) {
                        Text(row.s("name"), fontWeight = FontWeight.SemiBold)
                        Text(listOf(row.s("brand"), row.s("file_name"), if (b(row, "on_drive")) "on Drive" else "")
                            .filter { it.isNotBlank() }.joinToString(" · "))
                    }
                    Box {
                        TextButton(onClick = BrochureMenuAction(row, menuFor)) { Text("⋮") }
                        DropdownMenu(expanded = menuFor.value === row, onDismissRequest = { menuFor.value = null }) {
                            DropdownMenuItem(text = { Text("Open") }, onClick = { menuFor.value = null; open() })
                            DropdownMenuItem(text = { Text("Edit") }, onClick = {
                                menuFor.value = null; err.value = null
                                editName.value = row.s("name"); editBrand.value = row.s("brand"); editFor.value = row
                            })
                            DropdownMenuItem(text = { Text("Delete") }, onClick = { menuFor.value = null; askDelete.value = row })
                        }
                    }
                }
                HorizontalDivider()
            }
        }
    }
    askDelete.value?.let { row ->
        AlertDialog(
            onDismissRequest = { askDelete.value = null },
            title = { Text("Delete brochure?") },
            text = { Text(row.s("name")) },
            confirmButton = { TextButton(onClick = { scope.launch { deleteBrochure(token, row, ctx, askDelete, reload, err) } }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { askDelete.value = null }) { Text("Cancel") } },
        )
    }
}
