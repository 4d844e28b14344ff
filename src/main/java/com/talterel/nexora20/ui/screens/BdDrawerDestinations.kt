package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.R

/** BD drawer items for the Navigation Drawer. */
object BdDrawerDestinations {
    /**
     * List order is drawer order. hueShift mostly rises about 55 per item, except catalogues at
     * 200, below articles at 220.
     */
    val all: List<BdDrawerDestination> = listOf(
        BdDrawerDestination("target", "target", "Target vs Achievement", R.drawable.ic_drawer_target, 55f),
        BdDrawerDestination("party", "party", "Customers", R.drawable.ic_drawer_customers, 110f),
        BdDrawerDestination("distributor_zone", "distributor_zone", "Distributor Zone", R.drawable.ic_drawer_distributor_zone, 165f),
        BdDrawerDestination("articles", "articles", "Article Master", R.drawable.ic_drawer_articles, 220f),
        BdDrawerDestination("catalogues", "catalogues", "Catalogues", R.drawable.ic_set_gdrive, 200f),
        BdDrawerDestination("pjp", "pjp", "Permanent Journey Plan (PJP)", R.drawable.ic_drawer_pjp, 275f),
        BdDrawerDestination("call_list", "call_list", "Call List", R.drawable.ic_drawer_call_list, 320f),
    )

    /**
     * Returns the first match, or null for an unknown id; ids should stay unique.
     */
    fun byId(id: String): BdDrawerDestination? = all.find { it.id == id }
}
