/*
 * Shows a server's storage-box facts as icon rows: sub-account, folder, backup age and box usage.
 * The backup row's text is chosen first by setUp and then by whether a last-backup time exists,
 * and bsHere switches the wording from backup to copy. The usage row appears only when the linked
 * box reports used bytes.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.BoxLink
import org.zalvotix.admin.app.BoxRemote
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.BackupServerRead
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.storagebox.SubAccount

/** The sub-account, folder, last backup and box usage, as icon rows. */
@Composable
fun ColumnScope.StorageBoxFacts(
    sub: SubAccount,
    link: BoxLink?,
    setUp: Boolean,
    server: Server,
    remote: BoxRemote?,
    bsHere: Boolean,
    c: Controller,
) {
    BoxFact(LpIcons.user, "Sub-account ${sub.username}")
    // A missing or blank box name gives an empty suffix, so no dangling "on" appears.
    val onBox = link?.box?.name?.takeIf { it.isNotBlank() }?.let { " on $it" }.orEmpty()
    // A blank home folder is shown as "/".
    BoxFact(LpIcons.folder, "Folder ${sub.home.ifBlank { "/" }}$onBox")
    BoxFact(
        LpIcons.clock,
        when {
            !setUp -> "No backups sent from ${server.name} yet"
            remote?.lastBackupMs != null ->
                (if (bsHere) "Last copy " else "Last backup ") + Fmt.ago(remote.lastBackupMs, c.p.now())
            else -> if (bsHere) "No copy yet" else "No backup yet"
        },
    )
    link?.box?.let { b ->
        b.usedBytes?.let { used ->
            val total = b.totalBytes?.let { " of ${BackupServerRead.size(it)}" }.orEmpty()
            BoxFact(LpIcons.drive, "Box in use: ${BackupServerRead.size(used)}$total")
        }
    }
}
