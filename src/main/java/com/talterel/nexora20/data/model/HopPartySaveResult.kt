package com.talterel.nexora20.data.model

/**
 * Outcome of saving a party.
 */
sealed class HopPartySaveResult {
    /** The party was saved; [party] may be null. */
    data class Success(val party: Customer?) : HopPartySaveResult()

    /** Possible duplicate parties were found; the save needs confirmation. */
    data class NeedsConfirmation(
        val message: String,
        val matches: List<HopPartyDupMatch>
    ) : HopPartySaveResult()

    /**
     * The save failed; unlike Success, no party is carried, only the message.
     */
    data class Error(val message: String) : HopPartySaveResult()
}
