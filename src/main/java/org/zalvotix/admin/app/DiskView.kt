package org.zalvotix.admin.app

/**
 * Everything the Disk screen shows.
 */
class DiskView(
    val phase: DiskPhase,
    val usage: DiskUsage? = null,
    val safe: List<CleanItem> = emptyList(),
    val bigger: List<BiggerItem> = emptyList(),
    val message: String = "",
) {
    /** The space that cleaning the "safe to clean" list would give back. */
    val safeBytes: Long get() = safe.sumOf { it.bytes }
}
