/*
 * Shows an info button about the server's sub-account on the off-site storage box. When bsHere is
 * true, a paragraph about the LibreBackup's own copy on the box comes first; otherwise the text
 * starts with the server's name.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.model.Server

/** The per-server detail for the off-site storage box. */
@Composable
fun StorageBoxOffSiteInfo(bsHere: Boolean, server: Server) {
    InfoButton(
        "Off-site: Storage box",
        (if (bsHere) "The LibreBackup keeps an extra copy of everything it holds on a storage box, in its own folder. The storage token stays in this app; the LibreBackup never sees it. " else "") +
            server.name + " gets its own sub-account on the box, confined to its own folder, with a strong password made on this device. Other servers and LibreBackups get their own, so backups can't land in each other's folders or overwrite each other. The password is never shown; Reset password makes a new one. Sub-accounts you made yourself are never touched.",
    )
}
