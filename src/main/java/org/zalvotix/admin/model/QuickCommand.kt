package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * Une commande rapide : un [label], la [command] à lancer et le [login] associé.
 */
@Serializable
data class QuickCommand(
    val label: String,
    val command: String,
    val login: String,
)
