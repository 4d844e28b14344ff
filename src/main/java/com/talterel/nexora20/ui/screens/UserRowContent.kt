package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talterel.nexora20.data.model.WorkspaceUserData
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

private class UserRowContent(
    private val isExpanded: Boolean,
    private val user: WorkspaceUserData,
    private val expandedUserId: MutableState<Long?>,
    private val scheme: ColorScheme,
    private val roleLabel: String,
    private val viewModel: AuthViewModel,
) {
    @Composable
    operator fun invoke() {
            Column(modifier = Modifier.padding(14.dp)) {
                // Collapses this user's row when open, otherwise opens it
                val toggle = remember(isExpanded, user) {
                    { ->
                        expandedUserId.value = if (isExpanded) null else (user.id ?: -1L)
                        Unit
                    }
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = toggle),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) takes the spare width, pushing the role label and arrow to the
                    // end of the row.
                    Column(Modifier.weight(1f)) {
                        // Falls back to the username when the full name is null or blank, and to
                        // an empty string when both are null.
                        val fullName = user.fullName?.takeIf { it.isNotBlank() } ?: user.username.orEmpty()
                        Text(fullName, fontWeight = FontWeight.SemiBold)
                        val username = user.username ?: ""
                        Text(username, style = MaterialTheme.typography.labelSmall, color = scheme.onSurface.copy(alpha = 0.55f))
                        // The email line is left out entirely when it is null or blank, rather
                        // than shown empty.
                        val email = user.email?.takeIf { it.isNotBlank() }
                        if (email != null) {
                            Text(email, style = MaterialTheme.typography.labelSmall, color = scheme.onSurface.copy(alpha = 0.45f))
                        }
                    }
                    Text(
                        roleLabel,
                        color = scheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Medium
                    )
                    Icon(
                        if (isExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        null,
                        tint = scheme.onSurface.copy(alpha = 0.5f)
                    )
                }

                if (isExpanded) {
                    Spacer(Modifier.height(8.dp))
                    HorizontalDivider()
                    ROLE_UI.forEach { (value, label) ->
                        val selectRole = remember(viewModel, user, value) {
                            { ->
                                val id = user.id
                                // Without an id no update is sent and the list stays open.
                                if (id != null) {
                                    viewModel.updateWorkspaceUserRole(id, value)
                                    // Picking a role closes the list right after the update is
                                    // requested.
                                    expandedUserId.value = null
                                }
                                Unit
                            }
                        }
                        val applyRole = remember(viewModel, user, value) {
                            { ->
                                val id = user.id
                                if (id != null) {
                                    viewModel.updateWorkspaceUserRole(id, value)
                                    expandedUserId.value = null
                                }
                                Unit
                            }
                        }
                        // The whole row and the radio button run the same update, so tapping
                        // either the label or the button picks that role.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(onClick = selectRole)
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = user.role == value,
                                onClick = applyRole
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(label, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
    }
}
