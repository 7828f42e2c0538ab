package org.zalvotix.admin.health

/**
 * How long a block should last. [seconds] of null means the block never lifts
 * on its own.
 */
enum class BlockDuration(val title: String, val seconds: Long?, val forArg: String) {
    H4("4 hours", 4 * 3600L, "4h"),
    H24("24 hours", 24 * 3600L, "24h"),
    D7("7 days", 7 * 24 * 3600L, "7d"),
    D30("30 days", 30 * 24 * 3600L, "30d"),
    /**
     * FOREVER has null seconds, so it never lifts on its own; D7 is 604800 seconds.
     */
    FOREVER("Forever", null, "forever");

    companion object {
        val DEFAULT = H24
    }
}
