/*
 * Holds one mount's used percentage and its total and free bytes.
 */
package org.zalvotix.admin.health

class HealthDisk(val mount: String, val usedPct: Double, val totalBytes: Long, val freeBytes: Long)
