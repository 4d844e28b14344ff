package com.talterel.nexora20.ui.screens

/**
 * Click action that opens the distributor at its original index in the grievance list.
 */
internal class OpenDistributorAction(
    private val onOpenDistributor: (Int) -> Unit,
    private val originalIndex: Int
) : () -> Unit {
    /**
     * The index is fixed at construction, so later list reordering won't change it.
     */
    override fun invoke() {
        onOpenDistributor(originalIndex)
    }
}
