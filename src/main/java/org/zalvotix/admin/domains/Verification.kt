package org.zalvotix.admin.domains

/**
 * ok has three states, and null is not a failure.
 */
class Verification(
    val key: String,     // what was being checked
    val ok: Boolean?,    // null = not checkable here, say what to do instead
    val note: String,    // what was seen, and what to fix
    val atHost: Boolean? = null,
)
