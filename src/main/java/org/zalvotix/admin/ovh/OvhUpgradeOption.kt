package org.zalvotix.admin.ovh

/** One optional product OVH offers: its plan code, product name
 *  and monthly price with currency, each but the plan code may be
 *  missing. */
class OvhUpgradeOption(
    val planCode: String,
    val productName: String?,
    val monthly: Double?,
    val currency: String?,
) {
}
