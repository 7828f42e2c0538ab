package org.zalvotix.admin.app

/** How revoking access came out. */
enum class AccessRevoke { DONE, GONE, KEPT, UNREACHABLE, NO_KEY, FAILED }
