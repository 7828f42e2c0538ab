package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * The design wizard's resume marker.
 *
 * [step] is the wizard step to come back to. [remoteId] is the provider machine
 * id, when there is one. [at] is the save time, 0 when unset.
 */
@Serializable
data class WizardResume(
    val serverId: String,
    val remoteId: String? = null,
    val step: String,
    val at: Long = 0,
)
