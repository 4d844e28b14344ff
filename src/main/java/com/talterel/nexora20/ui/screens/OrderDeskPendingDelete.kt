package com.talterel.nexora20.ui.screens

/**
 * Sealed, so an exhaustive when over a pending delete must handle every case below.
 */
sealed class OrderDeskPendingDelete {
    /**
     * One bulk request carries two separate id lists, match ids and tracking ids.
     */
    data class SoBulk(val matchIds: List<Long>, val trackingIds: List<Long>) : OrderDeskPendingDelete()
    data class MatchOne(val id: Long) : OrderDeskPendingDelete()
    data class TrackingOne(val id: Long, val label: String) : OrderDeskPendingDelete()
    data class FoBulk(val ids: List<Long>) : OrderDeskPendingDelete()
    data class FoOne(val id: Long) : OrderDeskPendingDelete()
    data class CiBulk(val ids: List<Long>) : OrderDeskPendingDelete()
}
