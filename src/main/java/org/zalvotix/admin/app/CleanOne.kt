package org.zalvotix.admin.app

/** One item's outcome from a cleanup run. */
class CleanOne(val id: String, val status: String, val freedBytes: Long)
