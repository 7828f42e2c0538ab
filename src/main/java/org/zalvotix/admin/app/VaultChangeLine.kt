package org.zalvotix.admin.app

/**
 * One line of a vault change: `text` is always shown, `more` holds the detail.
 */
class VaultChangeLine(
    val text: String,
    /** Detail shown alongside [text]. */
    val more: String,
)
