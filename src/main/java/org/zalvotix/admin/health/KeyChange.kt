package org.zalvotix.admin.health

/** One remembered host key. */
class KeyChange(val fingerprint: String, val type: String, val comment: String) {
    /** The comment, or the start of the fingerprint when there is none. */
    val label: String
        get() = comment.ifBlank { fingerprint.take(20) }
}
