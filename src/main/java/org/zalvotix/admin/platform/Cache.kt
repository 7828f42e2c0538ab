package org.zalvotix.admin.platform

/** Small named-text cache. */
interface Cache {
    /**
     * Nullable result: callers must handle an absent entry.
     */
    fun read(name: String): String?
    fun write(name: String, text: String)
}
