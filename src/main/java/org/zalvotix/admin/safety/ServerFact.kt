package org.zalvotix.admin.safety

/** A server we can reach. */
class ServerFact(
    val id: String,
    val name: String,
    val company: String,
    val isBackup: Boolean = false,
    /** this server receives and stores some company's mail */
    val runsMail: Boolean = false,
)
