package org.zalvotix.admin.app

/**
 * A key offered for choosing: its [label], its public key [line], the [file] it came from
 * if any, and whether it came from the agent.
 */
class KeyChoice(val label: String, val line: String, val file: String?, val fromAgent: Boolean) {
    /** The part of the line after the first space; when longer than 24 characters, only its
     *  first 10 and last 8 characters are shown. */
    val short: String
        get() {
            val k = line.substringAfter(' ')
            // With no space in the line, the whole line is used. A 40-character key shows as 10
            // characters, "…", then the last 8.
            return if (k.length <= 24) k else k.take(10) + "…" + k.takeLast(8)
        }
}
