package org.zalvotix.admin.health

import kotlinx.serialization.Serializable

/**
 * A manually-placed block of an address.
 *
 * [until] null means permanent; [servers] lists the tracked sites the block applies to (by id),
 * while an [allServers] block applies to every site. A block is active until it has ended
 * ([endedAt] non-zero) or its [until] time has passed.
 */
@Serializable
data class ManualBlock(
    val id: String,
    val address: String,
    val reason: String = "",
    /** Epoch milliseconds the block runs until; null = permanent. */
    val until: Long? = null,
    /** Tracked-site ids the block applies to (ignored when [allServers]). */
    val servers: List<String> = emptyList(),
    /** Applies to every tracked site. */
    val allServers: Boolean = false,
    /** Who placed the block. */
    val createdBy: String = "",
    val createdAt: Long = 0,
    /** Time it ended (expired, or manually lifted); 0 while in effect. */
    val endedAt: Long = 0,
    /** Site ids where the block has already been cleared. */
    val clearedOn: List<String> = emptyList(),
) {
    /**
     * Both checks are needed, since endedAt stays 0 after until passes unless something records
     * the end, and a block lifted early still has a future until.
     */
    fun active(now: Long) = endedAt == 0L && !expired(now)
    /**
     * Expiry is inclusive: with until = 5000 and now = 5000 the block is already expired. A null
     * until never expires.
     */
    fun expired(now: Long) = until != null && now >= until
    /** Whole seconds left until [until], at least 1; null when permanent. */
    fun secondsLeft(now: Long) = until?.let { ((it - now) / 1000).coerceAtLeast(1) }
    /** Should this block be enforced on [serverId]? */
    fun appliesTo(serverId: String) = allServers || serverId in servers
}
