package org.zalvotix.admin.upcloud

/**
 * An UpCloud plan: a fixed RAM/CPU/storage bundle.
 *
 * @param name the plan's name as the API reports it.
 * @param cores vCPU count.
 * @param memoryMb RAM in MB.
 * @param storageGb the plan's included storage in GB.
 * @param tier the plan's tier.
 */
data class UpCloudPlan(
    val name: String,
    val cores: Int,
    val memoryMb: Int,
    val storageGb: Int,
    val tier: String,
)
