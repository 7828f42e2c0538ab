package org.zalvotix.admin.app

/** A relay code with its expiry and label. */
class RelayCode(
    val id: String,
    val expires: String,
    val label: String,
)
