package org.zalvotix.admin.health

/** One recognized log line: the plain text, and whether it is bad. */
class LogFinding(val text: String, val bad: Boolean = true)
