package org.zalvotix.admin.ovh

import kotlinx.serialization.Serializable

/** What the wizard pickers run on, in the account's currency. */
@Serializable
data class Catalogue(
    val subsidiary: String,
    val currency: String,
    /** VAT percentage for this subsidiary. */
    val vatPct: Double,
    val plans: List<Plan>,
    val fetchedAt: Long = 0L,
    val listPrice: Boolean = false,
    /** Account credit in [currency]. */
    val credit: Double? = null,
    /** Why plans were hidden, if any were. */
    val hiddenNote: String? = null,
)
