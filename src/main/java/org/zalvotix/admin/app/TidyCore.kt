package org.zalvotix.admin.app

/** The parsed reply of `tidy check`. */
class TidyCore(
    val pass: Boolean,
    val why: String?,
    val newestTime: Long?,
    val newestApps: Int,
    val newestRead: Boolean,
    val restorePass: Boolean?,
    val restoreApps: Int,
    val restoreFailed: List<String>,
    val copies: Int,
    val bytes: Long,
    val keep: String,
    val keepText: String,
    val backupServers: List<Pair<String, String>>,
)
