package org.zalvotix.admin.provider

/** Login for a server's rescue system. */
class RescueLogin(
    val ip: String,
    val port: Int,
    val user: String,
    val password: CharArray,
)
