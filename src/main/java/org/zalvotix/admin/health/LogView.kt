package org.zalvotix.admin.health

/** A parsed log, ready for the screen. */
class LogView(
    val findings: List<LogFinding>,
    /** How many log lines were error lines. */
    val errorLines: Int,
    /** How many log lines there were in all. */
    val total: Int,
    /** The last error line, if any. */
    val lastError: String?,
    /** What the box actually said. */
    val raw: String,
)
