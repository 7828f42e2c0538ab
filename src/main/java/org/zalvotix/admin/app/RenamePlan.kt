package org.zalvotix.admin.app

// Everything a rename needs.
class RenamePlan(
    val serverId: String,
    val oldName: String,
    val newName: String,
    val newSsh: String,
    val changes: List<RenameChange>,
)
