package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * A removed SSH key entry.
 */
@Serializable
data class KeyHistory(
    /** Fingerprint of the removed key. */
    val fp: String,
    /** Key type, e.g. "ssh-ed25519". */
    val type: String,
    /** Key comment. */
    val comment: String = "",
    /** Full public line, for display. */
    val publicLine: String,
    /** Device the key was removed from. */
    val serverId: String,
    /** User the key belonged to. */
    val user: String,
    /** When the key was first added. */
    val added: Long = 0,
    /** When the key was removed. */
    val removed: Long,
    /** Why it was removed (see the constants below). */
    val why: String = REMOVED,
    /** Who removed it. */
    val by: String = "",
    /** Original raw key line. */
    val rawLine: String = "",
) {
    /**
     * These are the values stored in why, and they are readable text rather than codes. Serialized
     * records keep that literal text, so rewording a constant makes older records stop matching
     * it.
     */
    companion object {
        /** Removed outright from a device. */
        const val REMOVED = "Removed"
        /** Displaced by a new key being added. */
        const val REPLACED = "Replaced by a new key"
        /** Removed because its device was removed. */
        const val DEVICE_REMOVED = "Device removed"
        /** Displaced during a key refresh. */
        const val REFRESHED = "Replaced (key refresh)"
    }
}
