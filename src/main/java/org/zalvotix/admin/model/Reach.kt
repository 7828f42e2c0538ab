package org.zalvotix.admin.model

/** Joignabilité d'un serveur. */
enum class Reach { UNKNOWN, CHECKING, ONLINE, UNREACHABLE, WAITING_UNLOCK }
