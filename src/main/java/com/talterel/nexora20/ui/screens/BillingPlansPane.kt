package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.data.model.BillingProduct
import com.talterel.nexora20.ui.theme.NxSpace
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import java.text.NumberFormat
import java.util.Locale

/**
 * Billing plans and seat packs, with the current checkout status.
 */
@Composable
fun BillingPlansPane(
    viewModel: AuthViewModel,
    modifier: Modifier = Modifier
) {
    val c = MaterialTheme.colorScheme
    val products by viewModel.billingProducts.collectAsState()
    val enabled by viewModel.billingEnabled.collectAsState()
    val mode by viewModel.billingMode.collectAsState()
    val config by viewModel.billingConfig.collectAsState()
    val loading by viewModel.isBillingLoading.collectAsState()
    val error by viewModel.billingError.collectAsState()
    // The formatter is kept across recompositions and shared by every card. It uses the Indian
    // rupee locale with whole-rupee output.
    val inr = remember {
        NumberFormat.getCurrencyInstance(Locale("en", "IN")).apply { maximumFractionDigits = 0 }
    }

    // Keyed on Unit, so this fetch runs once when the pane enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.fetchBilling() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = NxSpace.screen, vertical = 8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Plans & billing",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "NEXORA plans and seat packs available for this workspace.",
                    style = MaterialTheme.typography.labelSmall,
                    color = c.onSurface.copy(alpha = 0.55f)
                )
            }
            // Disabled while loading so a tap cannot start a second fetch on top of one in flight.
            IconButton(
                onClick = { viewModel.fetchBilling() },
                enabled = !loading
            ) {
                Icon(Icons.Outlined.Refresh, "Refresh")
            }
        }

        // The progress bar appears only on a first load with nothing to show. A refresh with
        // products already listed, or after an error, keeps the current content without a bar.
        if (loading && products.isEmpty() && error == null) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }

        Spacer(Modifier.height(12.dp))
        // Either signal alone counts as ready: the config saying it is configured, or the separate
        // enabled flag.
        val checkoutReady = config?.configured == true || enabled
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = c.surface,
            border = BorderStroke(1.dp, c.outlineVariant.copy(alpha = 0.3f))
        ) {
            Column(Modifier.padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Outlined.CreditCard,
                        null,
                        Modifier.size(20.dp),
                        tint = c.primary
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Payment status",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(Modifier.height(8.dp))
                val status = buildString {
                    when {
                        // Branch order matters: live is reported only when checkout is ready, so a
                        // "live" mode without configuration still falls to "not configured". Test
                        // mode is likewise reached only when ready. Either the flow value or the
                        // config's mode is enough to pick live or test.
                        checkoutReady && (mode == "live" || config?.mode == "live") -> append("Checkout is live")
                        !checkoutReady -> append("Checkout is not configured yet")
                        mode == "test" || config?.mode == "test" -> append("Checkout is in test mode")
                        else -> append("Checkout is configured")
                    }
                }
                Text(status, style = MaterialTheme.typography.bodySmall, color = c.onSurface.copy(alpha = 0.7f))
                // The key line is shown only when a non-blank key id is present.
                if (!config?.keyId.isNullOrBlank()) {
                    Text(
                        "Key ${config?.keyId}",
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = c.onSurface.copy(alpha = 0.45f)
                    )
                }
            }
        }

        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = c.errorContainer.copy(alpha = 0.45f)
            ) {
                Column(Modifier.padding(12.dp)) {
                    // A delegated state property cannot be smart-cast after the null check, so the
                    // elvis operator is still needed here.
                    Text(
                        error ?: "",
                        style = MaterialTheme.typography.bodySmall,
                        color = c.onErrorContainer
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = { viewModel.fetchBilling() },
                        shape = RoundedCornerShape(10.dp)
                    ) { Text("Try again") }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(
            "Available plans",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
        HorizontalDivider(Modifier.padding(vertical = 10.dp))

        when {
            // This uses the same condition as the progress bar above, so the spinner and the bar
            // always appear together.
            loading && products.isEmpty() && error == null -> {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
                }
            }

            // The empty state is shown only when there is no error. With an error and no products,
            // the else branch renders a list holding just the trailing spacer, leaving the error
            // card above as the only message.
            products.isEmpty() && error == null -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "No plans listed yet",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Products will appear here when billing is set up on the server.",
                            style = MaterialTheme.typography.bodySmall,
                            color = c.onSurface.copy(alpha = 0.55f)
                        )
                        Spacer(Modifier.height(14.dp))
                        Button(
                            onClick = { viewModel.fetchBilling() },
                            shape = RoundedCornerShape(12.dp)
                        ) { Text("Retry") }
                    }
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Product codes are the item keys, so they must be unique within the list;
                    // LazyColumn throws on duplicate keys.
                    items(products, key = { it.code }) { p ->
                        BillingProductCard(product = p, inr = inr)
                    }
                    // The trailing spacer keeps the last card clear of the bottom edge.
                    item { Spacer(Modifier.height(28.dp)) }
                }
            }
        }
    }
}

@Composable
private fun BillingProductCard(
    product: BillingProduct,
    inr: NumberFormat
) {
    val c = MaterialTheme.colorScheme
    val priceStr = when {
        // An explicit price wins over pricePaise. Paise are divided by 100, so 49900 becomes 499.0
        // and shows as "₹499"; with no fraction digits allowed, any paise remainder is rounded
        // away rather than shown.
        product.price != null -> inr.format(product.price)
        product.pricePaise != null -> inr.format(product.pricePaise / 100.0)
        else -> "—"
    }
    // Parts are joined with " · ". For example, a renewable plan with period label "Monthly" gives
    // "Monthly · Auto-renew", and a seat pack of 1 gives "1 seat" while 5 gives "5 seats". For
    // plans, the period label takes precedence over the day count.
    val subtitle = buildList {
        when (product.kind) {
            "plan" -> {
                if (!product.periodLabel.isNullOrBlank()) {
                    add(product.periodLabel)
                } else {
                    product.days?.let { add("$it days") }
                }
                if (product.renewable) add("Auto-renew")
            }
            "seats" -> product.seats?.let { add("$it seat${if (it == 1) "" else "s"}") }
            else -> product.kind?.takeIf { it.isNotBlank() }?.let { add(it) }
        }
    }.joinToString(" · ")

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = c.surface,
        border = BorderStroke(1.dp, c.outlineVariant.copy(alpha = 0.28f))
    ) {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    product.name.takeIf { it.isNotBlank() } ?: product.code,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                // When no parts apply, the joined string is empty and the subtitle row is omitted.
                if (subtitle.isNotBlank()) {
                    Text(
                        subtitle,
                        modifier = Modifier.padding(top = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = c.onSurface.copy(alpha = 0.55f)
                    )
                }
                Text(
                    product.code,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = c.onSurface.copy(alpha = 0.4f)
                )
            }
            Text(
                priceStr,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = c.primary
            )
        }
    }
}

/**
 * Uses the default modifier, so the pane fills the space it is given.
 */
@Composable
fun BillingPlansModule(viewModel: AuthViewModel) {
    BillingPlansPane(viewModel = viewModel)
}
