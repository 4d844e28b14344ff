package com.talterel.nexora20.ui.team

import androidx.compose.runtime.MutableState

/** Includes or excludes one person from an office, then refreshes. */
internal suspend fun updateSiteMembers(
  sites: MutableState<List<WorkSite>>,
  site: WorkSite,
  member: LiveMember,
  token: String,
  linked: Boolean,
  msg: MutableState<String?>,
  team: MutableState<List<LiveMember>>,
) {
  val cur = sites.value
  // These are the other offices already holding this member; this site is left out so only linked
  // decides it.
  val others =
    (cur ?: emptyList())
      .filter { it.id != site.id && it.memberIds.contains(member.id) }
      .map { it.id }
  // True removes the member from this site. For example, others [2, 5] and site 7 give [2, 5, 7]
  // when false.
  val ids = if (linked) others else others + site.id
  runCatching { TeamApi.setMemberSites(token, member.id, ids) }
    .onFailure { msg.value = it.message }
  loadWorkSites(token, msg, sites, team)
}
