package org.zalvotix.admin.platform

/**
 * Both error and data default to empty, so a bare success is InstanceReply(true).
 */
public data class InstanceReply(
    val ok: Boolean,
    /** Error message, if any. */
    val error: String? = null,
    /** Extra result fields. */
    val data: Map<String, String> = emptyMap(),
)
