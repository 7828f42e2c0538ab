package org.zalvotix.admin.app

/** A hosting company: its id, when known, and its name. */
class HostCompany(
    val id: String?,
    val name: String,
)
