package org.zalvotix.admin.ui

/** How much the shared portal drives this server. */
enum class ManagedLevel { FULL, FINISH, MANUAL }
