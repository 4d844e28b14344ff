package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.util.NxSearchBox
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

/** The Business dashboard's search over the workspace (the server's global search); a hit opens its page. */
@Composable
internal fun HopSearchPane(vm: AuthViewModel, onOpenPage: (String) -> Unit) {
    val query by vm.globalSearchQuery.collectAsState()
    val results by vm.globalSearchResults.collectAsState()
    val error by vm.globalSearchError.collectAsState()
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        NxSearchBox(query, { vm.setGlobalSearchQuery(it) }, "Search items, parties, orders", Modifier.fillMaxWidth())
        results?.takeIf { query.isNotBlank() }?.let { r ->
            Text("${r.totalCount()} results", style = MaterialTheme.typography.labelMedium)
            r.stock.orEmpty().forEach { s ->
                Text("Item: " + listOfNotNull(s.product, s.size).joinToString(" · "),
                    Modifier.clickable { onOpenPage(HopDrawerDest.PRODUCTS.key) }.padding(vertical = 4.dp))
            }
            (r.distributors.orEmpty() + r.retailers.orEmpty()).forEach { Text("Party: ${it.firmName ?: it.name}", Modifier.padding(vertical = 4.dp)) }
            r.orders.orEmpty().forEach { Text("Order: ${it.orderRefNo}", Modifier.padding(vertical = 4.dp)) }
            r.articleMaster.orEmpty().forEach { Text("Article: ${it.itemKey}", Modifier.padding(vertical = 4.dp)) }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
