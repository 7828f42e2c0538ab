package org.zalvotix.admin.api

/** The precise reason behind an [EditionVault] state. */
enum class EditionVaultReason {
    /**
     * Each reason maps to exactly one EditionVault state in EditionVaultStatus.of.
     */
    READY,
    NOT_INSTALLED,
    NOT_ALLOWED,
    WAITING_FOR_ALLOW,
    DECLINED,
    REFUSED,
    LOCKED,
    NOT_SET_UP,
    NOT_RUNNING,
}
