package org.zalvotix.admin.app

/** The message of a refused login, kept for its host. */
class Refusal(
    val hostId: String,
    val company: String,
    val message: String,
    val ipOff: Boolean,
)
