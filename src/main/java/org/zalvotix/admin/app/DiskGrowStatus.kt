package org.zalvotix.admin.app

import org.zalvotix.admin.install.StepMode

/* The disk-grow status read, as the app shows it.
 * `steps` holds the CLI's grow steps as (id, label). */
class DiskGrowStatus(
	val mode: String,
	val state: String,
	val why: String,
	val mount: String,
	val fs: String,
	val unusedBytes: Long,
	val gainBytes: Long,
	val needsPassword: Boolean,
	val steps: List<Pair<String, String>>,
	val backupRecent: Boolean,
	val backupAgeDays: Int,
	val blocker: String,
	val item: Boolean,
	val itemWhy: String,
	val last: DiskGrowLast?,
) {
	/* `state: grow` -- there is space waiting to be grown into. */
	val waiting: Boolean get() = state == "grow"

	/* The CLI's mode word, read as a `StepMode`. */
	val stepMode: StepMode get() = DiskGrowCli.stepMode(mode)
}
