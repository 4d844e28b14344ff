package com.talterel.nexora20.ui.team

import androidx.compose.runtime.MutableState

/** Removes an office and refreshes the list. */
internal suspend fun deleteWorkSite(
  token: String,
  site: WorkSite,
  msg: MutableState<String?>,
  sites: MutableState<List<WorkSite>>,
  team: MutableState<List<LiveMember>>,
) {
  // The list reloads whether or not the delete succeeded, so it shows the server's state.
  runCatching { TeamApi.deleteSite(token, site.id) }
  loadWorkSites(token, msg, sites, team)
}
