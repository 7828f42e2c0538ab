package org.zalvotix.admin.api

/**
 * Whether LibreVault can be used for credentials.
 */
enum class EditionVault {
    /** LibreVault isn't installed on this device. */
    NOT_INSTALLED,

    /** Installed, but this app isn't allowed to use it yet. */
    NOT_ALLOWED,

    /** Allowed, but the vault can't be used yet (locked, not set up or not running). */
    LOCKED,

    /** Good to go. */
    READY,
}
