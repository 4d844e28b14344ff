package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.R
import com.talterel.nexora20.data.model.DistributorGrievance
import com.talterel.nexora20.data.model.DistributorPaymentStatusItem
import com.talterel.nexora20.data.model.DistributorSecondarySalesItem
import com.talterel.nexora20.data.model.DistributorZoneData
import com.talterel.nexora20.data.model.GrievanceDistributorOption
import com.talterel.nexora20.data.model.StatementOfAccountData
import com.talterel.nexora20.ui.theme.NxSpace

/**
 * Routes one distributor module by section key. Callbacks with defaults answer cb(false) at once,
 * so a caller that never wires an action still hears a failure instead of waiting forever on a
 * saving state. The follow-up default also passes a message to show.
 */
@Composable
fun BdDistributorZonePane(
    section: String?,
    onOpenSection: (String) -> Unit,
    onBackToHub: () -> Unit,
    paymentDistributors: List<DistributorPaymentStatusItem>,
    paymentLoading: Boolean,
    paymentSaving: Boolean,
    paymentError: String?,
    onPaymentRetry: () -> Unit,
    onAddDeposit: (Long, String, String, Double, String, String, (Boolean) -> Unit) -> Unit,
    onDeleteDeposit: (Long, (Boolean) -> Unit) -> Unit,
    onEditDeposit: (Long, Double, String, String?, (Boolean) -> Unit) -> Unit = { _, _, _, _, cb -> cb(false) },
    onSetCdRate: (Long, String, String, Double, (Boolean) -> Unit) -> Unit = { _, _, _, _, cb -> cb(false) },
    onSetTdsApplicable: (Long, String, String, Boolean, (Boolean) -> Unit) -> Unit = { _, _, _, _, cb -> cb(false) },
    soaStatement: StatementOfAccountData?,
    soaGenerating: Boolean,
    soaDownloading: Boolean,
    soaError: String?,
    onSoaGenerate: (ByteArray, String) -> Unit,
    onSoaDownloadExcel: () -> Unit,
    onSoaClear: () -> Unit,
    secondaryDistributors: List<DistributorSecondarySalesItem>,
    secondaryLoading: Boolean,
    secondarySaving: Boolean,
    secondaryError: String?,
    onSecondaryRetry: () -> Unit,
    onSecondaryUpsert: (Long, Int, Int, Double, String, (Boolean) -> Unit) -> Unit,
    onSecondaryDelete: (Long, (Boolean) -> Unit) -> Unit,
    grievances: List<DistributorGrievance> = emptyList(),
    grievanceDistributors: List<GrievanceDistributorOption> = emptyList(),
    grievanceOpenCount: Int = 0,
    grievanceClosedCount: Int = 0,
    grievanceLoading: Boolean = false,
    grievanceSaving: Boolean = false,
    grievanceError: String? = null,
    onGrievanceRetry: () -> Unit = {},
    onCreateGrievance: (Long, String, String, String, String?, (Boolean) -> Unit) -> Unit = { _, _, _, _, _, cb -> cb(false) },
    onResolveGrievance: (Long, String, (Boolean) -> Unit) -> Unit = { _, _, cb -> cb(false) },
    onGrievanceFollowUp: (Long, String, (Boolean, String) -> Unit) -> Unit = { _, _, cb -> cb(false, "Follow-up is not connected") },
    zone: DistributorZoneData? = null,
    zoneError: String? = null,
) {
    // The keys here must match the strings the hub rows pass to onOpenSection. A renamed key on
    // one side only leaves that row opening the hub again. Null or any unknown key falls through
    // to the hub.
    when (section) {
        "grievances" -> BdGrievancesPane(
            grievances = grievances,
            availableDistributors = grievanceDistributors,
            openCount = grievanceOpenCount,
            closedCount = grievanceClosedCount,
            loading = grievanceLoading,
            saving = grievanceSaving,
            error = grievanceError,
            onRetry = onGrievanceRetry,
            onCreate = onCreateGrievance,
            onResolve = onResolveGrievance,
            onFollowUp = onGrievanceFollowUp,
        )
        "secondary_sale" -> BdSecondarySalePane(
            distributors = secondaryDistributors,
            loading = secondaryLoading,
            saving = secondarySaving,
            error = secondaryError,
            onRetry = onSecondaryRetry,
            onUpsert = onSecondaryUpsert,
            onDeleteRow = onSecondaryDelete,
        )
        "soa" -> BdStatementOfAccountPane(
            statement = soaStatement,
            generating = soaGenerating,
            downloading = soaDownloading,
            error = soaError,
            onGenerate = onSoaGenerate,
            onDownloadExcel = onSoaDownloadExcel,
            onClear = onSoaClear,
        )
        "payments" -> BdDistributorPaymentStatusPane(
            distributors = paymentDistributors,
            loading = paymentLoading,
            saving = paymentSaving,
            error = paymentError,
            onRetry = onPaymentRetry,
            onAddDeposit = onAddDeposit,
            onDeleteDeposit = onDeleteDeposit,
            onEditDeposit = onEditDeposit,
            onSetCdRate = onSetCdRate,
            onSetTdsApplicable = onSetTdsApplicable,
        )
        else -> {
            // No section selected: show the module hub
            val scheme = MaterialTheme.colorScheme
            // Padding comes after verticalScroll, so it sits inside the scrolled content and
            // scrolls with the rows. The hub scrolls so all four rows stay reachable on short
            // screens.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = NxSpace.screen, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Alpha 0.55 mutes this label against the row titles below it.
                Text(
                    "Choose a module",
                    color = scheme.onSurface.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                // "payments" is the key the when above matches. Keep both in step.
                SettingsHubRow(
                    title = "Distributors Payment Status",
                    subtitle = "Season · category deposits against SO totals",
                    iconRes = R.drawable.ic_hub_payments,
                    onClick = { onOpenSection("payments") },
                )
                Spacer(Modifier.height(10.dp))
                // "soa" opens the statement pane. This key is matched in the when above.
                SettingsHubRow(
                    title = "Statement of Account",
                    subtitle = "Upload party GL · full statement · optional Excel",
                    iconRes = R.drawable.ic_hub_soa,
                    onClick = { onOpenSection("soa") },
                )
                Spacer(Modifier.height(10.dp))
                // "secondary_sale" must match its when branch exactly, underscore included.
                SettingsHubRow(
                    title = "Secondary Sale",
                    subtitle = "Per distributor · FY months · calendar capture",
                    iconRes = R.drawable.ic_hub_secondary_sale,
                    onClick = { onOpenSection("secondary_sale") },
                )
                Spacer(Modifier.height(10.dp))
                // "grievances" opens the grievance pane. The icon resource is shared with the
                // payments row.
                SettingsHubRow(
                    title = "Distributor Grievances",
                    subtitle = "Log problems · track follow-ups · resolve",
                    iconRes = R.drawable.ic_hub_payments,
                    onClick = { onOpenSection("grievances") },
                )
                DistributorZoneCards(zone, zoneError)
            }
        }
    }
}
