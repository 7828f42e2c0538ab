package org.zalvotix.admin.caps

/** What privilege this server gives the SSH user. */
enum class SudoState { ROOT, PASSWORDLESS, NEEDS_PASSWORD, MISSING, UNKNOWN }
