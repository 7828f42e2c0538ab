/*
 * Hands source removal, purge flag included, to the CLI and returns its message.
 */
package org.zalvotix.admin.cli

import org.zalvotix.admin.app.BackupRestoreCli
import org.zalvotix.admin.model.Server

suspend fun sourceRemoveErr(cli: BackupRestoreCli, s: Server, name: String, purge: Boolean): String? =
    cli.removeSource(s, name, purge)
