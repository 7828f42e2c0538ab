package org.zalvotix.admin.platform

/** Reads `~/.ssh/config` and the files it names through `Include`. */
interface SshConfigReader {
    /** `~/.ssh/config`, or null when there is none. */
    fun main(): String?

    /** The contents of the files [pattern] matches, sorted by file name; unreadable ones are skipped. */
    fun include(pattern: String): List<String>
}
