/*
 * Returns whatever the CLI's sourceLook reports for the named source on that server.
 */
package org.zalvotix.admin.cli

import org.zalvotix.admin.app.BackupRestoreCli
import org.zalvotix.admin.model.Server

suspend fun sourceRemoveLook(cli: BackupRestoreCli, s: Server, name: String): String? =
    cli.sourceLook(s, name)
