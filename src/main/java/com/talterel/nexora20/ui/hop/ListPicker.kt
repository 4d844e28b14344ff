package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A searchable list of [items] under [title], drawn over the page; a tap hands the item to
 * [onPick]. It has no close of its own: the caller removes it (its back handler does).
 */
@Composable
fun <T> ListPicker(title: String, items: List<T>, label: (T) -> String, onPick: (T) -> Unit) {
    var q by remember { mutableStateOf("") }
    Surface(Modifier.fillMaxSize(), color = NexoraColors.Base) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Text(title, color = NexoraColors.TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(q, { q = it }, singleLine = true, label = { Text("Search") }, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
            LazyColumn(Modifier.fillMaxSize()) {
                items(items.filter { q.isBlank() || label(it).contains(q, ignoreCase = true) }) { t ->
                    Text(label(t), Modifier.fillMaxWidth().clickable { onPick(t) }.padding(12.dp), color = NexoraColors.TextPrimary)
                }
            }
        }
    }
}
