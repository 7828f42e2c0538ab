package org.zalvotix.admin.costs

import kotlinx.serialization.Serializable

/**
 * Kosteneintrag.
 *
 * Alle Felder außer `key` haben Defaults, damit ein Teil-/älterer Eintrag
 * beim Parsen nicht bricht.
 */
@Serializable
data class CostEntry(
    /** Pflichtfeld; fehlt es beim Parsen, schlägt die Deserialisierung fehl. */
    val key: String,
    val label: String = "",
    val kind: String = "other",
    val amount: Double? = null,
    val currency: String = "EUR",
    val period: String = "month",
    val renews: String? = null,
    val autoRenew: Boolean? = null,
    val note: String = "",
    val serverId: String? = null,
)
