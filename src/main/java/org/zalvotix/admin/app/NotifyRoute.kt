package org.zalvotix.admin.app

/**
 * Holds the next route to open, shared across threads.
 */
object NotifyRoute {
    /**
     * Volatile makes a write seen by other threads, but reading then clearing is not atomic.
     */
    @Volatile var next: String? = null
}
