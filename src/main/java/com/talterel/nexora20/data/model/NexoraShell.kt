package com.talterel.nexora20.data.model

/**
 * Adding a constant forces every exhaustive when over this enum to handle it.
 */
enum class NexoraShell {
    ADMIN,
    EXECUTIVE,
    BUSINESS,
    DISTRIBUTOR,
    RETAILER,
}
