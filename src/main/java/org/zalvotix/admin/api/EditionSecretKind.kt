package org.zalvotix.admin.api

/** The kinds of secret an edition can read or store through [EditionSecrets]. */
enum class EditionSecretKind {
    /**
     * Callers pair each kind with an id, so one kind can hold several secrets.
     */
    DISK_PASSWORD,
    ROOT_PASSWORD,
    SSH_KEY,
    COMPANY_KEY,
}
