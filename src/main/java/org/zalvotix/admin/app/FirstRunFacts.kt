package org.zalvotix.admin.app

/**
 * Everything the checklist looks at, as plain values.
 * The timestamps are clock-millis.
 */
data class FirstRunFacts(
    val startedAt: Long,
    val now: Long,

    /** Whether a network is expected. */
    val expectNetwork: Boolean,
    /** Whether the network is up. */
    val networkUp: Boolean,
    /** Why the network is down, if known. */
    val networkProblem: String? = null,

    val answered: Boolean,
    val firstLookDone: Boolean,

    val signInNeeded: Boolean,
    val signedIn: Boolean,
    /** The sign-in is waiting on the vault. */
    val signInWaitsOnVault: Boolean = false,
    val signInWhy: String? = null,

    /** Which passwords sit in this device's vault, if any. */
    val vault: VaultHere = VaultHere.NONE,
    /** Whether the keyring is on, and whether this is its first keyring. */
    val keyringOn: Boolean = false,
    val firstKeyring: Boolean = false,

    /** Device name used in phrases. */
    val device: String = "phone",
    /** Server name used in phrases. */
    val server: String = "the server",
    /** The grace window in milliseconds. */
    val graceMs: Long = 240000L,
)
