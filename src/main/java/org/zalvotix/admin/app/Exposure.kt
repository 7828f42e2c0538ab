package org.zalvotix.admin.app

/** Where the box sits as seen from outside. */
enum class Exposure {
    PUBLIC,
    BEHIND_ROUTER,
    /**
     * Kept apart from the two definite answers rather than folded into one.
     */
    UNKNOWN,
}
