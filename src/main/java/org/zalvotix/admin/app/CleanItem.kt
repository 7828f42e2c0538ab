package org.zalvotix.admin.app

/** One thing found to reclaim. */
class CleanItem(val id: String, val title: String, val line: String, val bytes: Long, val why: String)
