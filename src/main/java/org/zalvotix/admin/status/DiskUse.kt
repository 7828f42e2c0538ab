/*
 * Use of one mount; Alerts shows the worst one's mount and percent.
 */
package org.zalvotix.admin.status

data class DiskUse(val mount: String, val pct: Int, val sizeKb: Long, val usedKb: Long)
