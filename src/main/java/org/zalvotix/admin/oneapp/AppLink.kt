package org.zalvotix.admin.oneapp

/**
 * What a scanned or pasted QR can become: the server it names, its addresses and the
 * certificate pins that arrived with the credential.
 */
sealed class AppLink {
    /**
     * Every variant repeats these overrides, so a new shared field must be added to each.
     */
    abstract val serverId: String?
    abstract val name: String
    abstract val addresses: List<String>
    abstract val pins: Map<String, String>
    /**
     * Unix seconds, compared in milliseconds: 1 700 000 000 expires once nowMs passes 1 700 000
     * 000 000. Null never expires.
     */
    abstract val expires: Long?

    /** Expired per `exp` (unix seconds). */
    fun expired(nowMs: Long): Boolean = expires?.let { it * 1000 < nowMs } ?: false

    /**
     * Inside AppLink, an unqualified `Pair` means this class, not kotlin.Pair.
     */
    class Pair(
        override val serverId: String?,
        override val name: String,
        val code: String,
        override val expires: Long?,
        override val addresses: List<String>,
        override val pins: Map<String, String>,
    ) : AppLink()

    /** A `lp:join` link carrying the join token. */
    class Join(
        override val serverId: String?,
        override val name: String,
        @Suppress("unused") val token: String,
        override val expires: Long?,
        override val addresses: List<String>,
        override val pins: Map<String, String>,
    ) : AppLink()

    class Invite(
        override val serverId: String?,
        override val name: String,
        val code: String,
        override val expires: Long?,
        override val addresses: List<String>,
        override val pins: Map<String, String>,
    ) : AppLink()

    /** A `lp:backup` link: a backup's escrow code. */
    class Backup(
        override val serverId: String?,
        override val name: String,
        val code: String,
        override val expires: Long?,
        override val addresses: List<String>,
        override val pins: Map<String, String>,
    ) : AppLink()
}
