package org.zalvotix.admin.health

/**
 * limitBytes and usedBytes can each be null, so compare them only when both are set.
 */
class BsQuota(
    val limitBytes: Long?,
    val usedBytes: Long?,
    val state: String,
    /** True when uploads in are held. */
    val held: Boolean,
)
