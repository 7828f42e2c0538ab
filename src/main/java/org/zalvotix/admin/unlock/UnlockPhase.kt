package org.zalvotix.admin.unlock

/** Where an unlock attempt stands. */
enum class UnlockPhase {
    /** Reaching the unlock channel. */
    CONNECTING,
    /** Checking the server. */
    CHECKING,
    /** Starting the unlock. */
    STARTING,
    /** Unlocked already: nothing to ask for. */
    ONLINE,
    /** Asking for the passphrase. */
    ASK,
    /** The passphrase was wrong: ask again. */
    WRONG,
    /** A host key not seen before: needs the fingerprint confirmed first. */
    NEW_KEY,
    /** A different host key: asks before replacing it. */
    CHANGED_KEY,
    /** The attempt failed for a reason other than a wrong passphrase. */
    FAILED,
}
