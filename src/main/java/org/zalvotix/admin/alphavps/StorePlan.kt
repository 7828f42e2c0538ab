package org.zalvotix.admin.alphavps

/**
 * One plan from the AlphaVPS store: where it is listed, its product id,
 * its prices and its resources.
 */
data class StorePlan(
    val group: String,
    val path: String,
    val pid: String,            // the AlphaVPS product id
    val name: String,
    val monthly: Double,
    val annually: Double?,
    val currency: String,
    val cpu: Int,
    val ramGb: Int,
    val diskGb: Int,
    val spec: String,
)
