package org.zalvotix.admin.app

/** How an SSO sign-in ended. */
enum class SsoOutcome { SIGNED_IN, SECOND_FACTOR, NO_AUTHELIA, FAILED }
