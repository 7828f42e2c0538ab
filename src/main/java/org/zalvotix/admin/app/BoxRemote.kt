package org.zalvotix.admin.app

/**
 * One backup remote for a Storage Box, as shown in a BoxLink.
 */
class BoxRemote(
    val index: Int,
    val name: String,
    val enabled: Boolean,
    /** null = no finished backup is known */
    val lastBackupMs: Long?,
    /** set when something is wrong with this remote, in words */
    val problem: String? = null,
)
