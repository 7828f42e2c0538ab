package org.zalvotix.admin.app

/**
 * Reads and sets the reverse name of an IP address.
 */
interface ReverseOps {
    /** The reverse name for [ip], if one is set. */
    suspend fun current(ip: String): String?
    suspend fun set(ip: String, name: String)
}
