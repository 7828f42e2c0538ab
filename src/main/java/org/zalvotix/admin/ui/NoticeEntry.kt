package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.model.Server

/** One notification, as the list shows it. */
class NoticeEntry(
    val key: String,
    val day: Long,
    val sort: String,
    val atMs: Long,
    val kind: NoticeKind,
    val failed: Boolean,
    val needsYou: Boolean,
    val appId: String?,
    val appLabel: String?,
    val server: Server?,
    val serverName: String,
    val title: String,
    val version: String?,
    val checked: Boolean,
    val checks: List<String>,
    val news: String?,
    val read: Boolean,
    val open: (() -> Unit)?,
    val retry: (() -> Unit)? = null,
    val retryKey: String? = null,
    val clear: () -> Unit,
) {
    /**
     * Pinned only while it failed or needs you and is still unread; marking it read unpins it.
     */
    val pinned get() = (failed || needsYou) && !read

    /** Red if it failed, amber if it needs you, else the kind's own colour. */
    val tint: Color
        get() = when {
            // Checked first, so an entry that failed and also needs you shows red.
            failed -> Lp.red
            needsYou -> Lp.amber
            else -> kind.tint
        }
}
