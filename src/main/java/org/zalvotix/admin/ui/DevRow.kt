package org.zalvotix.admin.ui

/** One row of the Devices screen. */
class DevRow(val name: String, val address: String?, val platform: String?,
             val connected: Boolean, val lastSeenMs: Long?, val note: String?, val app: Boolean,
             val appId: String? = null)
