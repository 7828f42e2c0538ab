package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * An enrolled device. Only `id`, `name` and `platform` are required; every other
 * field falls back to an empty or zero default when it is absent from the input.
 */
@Serializable
data class EnrolledDevice(
    val id: String,
    val name: String,
    val platform: String,
    /** The device's SSH public key; empty string when no key is on file. */
    val sshPublic: String = "",
    /** Fingerprint of [sshPublic]; empty when there is no key on file. */
    val sshFp: String = "",
    /** Enrollment timestamp; 0 = no timestamp on file. */
    val at: Long = 0,
    /** Server names associated with the device's key; empty by default. */
    val servers: List<String> = emptyList(),
    /** Timestamp of the most recent SSH-key change; 0 = no change recorded. */
    val sshChangedAt: Long = 0,
    /** Timestamp of the most recent refresh request; 0 = none. */
    val refreshRequestedAt: Long = 0,
    /** Who last requested the refresh ("" = none). */
    val refreshRequestedBy: String = "",
)
