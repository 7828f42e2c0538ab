package org.zalvotix.admin.app

/**
 * Defaults give a root login on SSH port 22; the optional fields start null.
 */
class ServerAddArgs(
    val address: String,
    val name: String? = null,
    val user: String = "root",
    val port: Int = 22,
    val key: String? = null,
    val domain: String? = null,
    val dns: String? = null,
    val backup: String? = null,
    // The host key was shown and accepted — the connect may pin it.
    val trustHostKey: Boolean = false,
    val waitCert: String? = null,
)
