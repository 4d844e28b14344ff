package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.DistributorParty
import java.util.Locale
import kotlin.comparisons.compareValues

/**
 * Ranks by how the typed text matches the *nickname* or the *display name*
 * — whichever starts with what's typed comes first.
 */
class PartyMatchComparator(private val q: String) : Comparator<DistributorParty> {
    override fun compare(a: DistributorParty, b: DistributorParty): Int {
        fun rank(p: DistributorParty): Boolean {
            val nick = p.firmNickName?.trim()?.lowercase(Locale.US).orEmpty()
            // A blank query makes every party rank equal. q is compared as given, so it must
            // already be lower-case to match.
            return q.isNotBlank() && (nick.startsWith(q) || p.displayName().lowercase(Locale.US).startsWith(q))
        }
        // Arguments are swapped because false sorts before true, so matching parties come first.
        return compareValues(rank(b), rank(a))
    }
}
