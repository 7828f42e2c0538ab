package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * One saved process: its kind, the server it belongs to, its per-step
 * progress and whether it is paused. Fields left at their defaults are
 * omitted when serialized unless the encoder asks for defaults.
 */
@Serializable
data class ProcessSave(
    val id: String,
    val kind: String = "MOVE",
    val serverId: String,
    val steps: Map<String, ProcessStepSave> = emptyMap(),
    val paused: Boolean = false,
)
