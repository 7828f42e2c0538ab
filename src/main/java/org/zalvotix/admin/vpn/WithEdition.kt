/*
 * Serializable wrapper holding an optional edition that stays null when decoded input lacks it.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class WithEdition(
    val edition: EditionInfo? = null,
)
