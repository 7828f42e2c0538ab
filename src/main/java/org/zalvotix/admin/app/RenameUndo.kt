package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * What a rollback needs to undo a rename: the server id, the previous
 * and new names, the server entry as it was before the rename, the
 * saved file contents (null if none), the backup directory (null if
 * none), the previous hostname (null if unknown) and the previous
 * install name.
 */
class RenameUndo(
  val serverId: String,
  val oldName: String,
  val newName: String,
  val oldServer: Server,
  val fileBefore: String?,
  val backupDir: String?,
  val oldHostname: String?,
  /** The install name before the rename; null when none was recorded. */
  val oldInstallName: String? = null,
)
