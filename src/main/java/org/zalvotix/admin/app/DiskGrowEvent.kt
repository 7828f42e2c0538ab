package org.zalvotix.admin.app

/* One step the CLI named while it worked (`--json-progress`).
 * `status` is the CLI's own word. */
internal class DiskGrowEvent(
	val step: String,
	val status: String,
	val message: String,
)
