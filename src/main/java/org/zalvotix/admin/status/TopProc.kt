package org.zalvotix.admin.status

/** A process with its command, arguments, user and CPU percentage. */
data class TopProc(val cmd: String, val args: String, val user: String, val pct: Int)
