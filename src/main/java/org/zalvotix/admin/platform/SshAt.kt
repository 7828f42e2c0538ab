package org.zalvotix.admin.platform

/** The key store a connection reads: [MAIN] for the login, [UNLOCK] for unlocking. */
enum class SshAt { MAIN, UNLOCK }
