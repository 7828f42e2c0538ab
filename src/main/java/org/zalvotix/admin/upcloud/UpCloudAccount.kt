package org.zalvotix.admin.upcloud

/**
 * An UpCloud account: its balance and the CPU and memory limits it carries.
 *
 * `credits` is in cents. Divide by 100 for euros.
 */
data class UpCloudAccount(
    val username: String,
    /** The balance left, in cents. */
    val credits: Double?,
    /** The most CPUs this account may have at one time. */
    val coreLimit: Int? = null,
    /** The most memory this account may have at one time, in MB. */
    val memoryLimitMb: Int? = null,
) {
    /**
     * Null when credits is null; 1250 cents gives 12.5 euros.
     */
    val creditEuros: Double?
        get() = credits?.let { it / 100.0 }
}
