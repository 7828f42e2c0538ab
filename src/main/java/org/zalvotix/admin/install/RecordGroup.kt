package org.zalvotix.admin.install

/**
 * One group of record lines. [key] identifies the group; [improve] marks a
 * recommended extra rather than a fault; [accepted] marks a group that is
 * present but has nothing to fix.
 */
class RecordGroup(
    val title: String,
    val line: String,
    val ok: Boolean,
    val info: String? = null,
    val improve: Boolean = true,
    val key: String = "",
    val accepted: Boolean = false,
)
