package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/** Per-step progress inside a ProcessSave. */
@Serializable
data class ProcessStepSave(
    val status: String = "todo",
    val at: Long = 0L,
    val mode: String = "",
    val line: String = "",
)
