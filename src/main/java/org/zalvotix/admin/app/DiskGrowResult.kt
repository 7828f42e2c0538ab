package org.zalvotix.admin.app

/* The final result line: did it grow, and how much space it
 * gained. `ok` covers `grown` and `nothing`. */
class DiskGrowResult(
	val state: String,
	val why: String,
	val mount: String,
	val beforeBytes: Long,
	val afterBytes: Long,
	val failedStep: String,
) {
	/**
	 * Any other state, such as `busy` or `no_backup`, is not ok.
	 */
	val ok: Boolean get() = state == "grown" || state == "nothing"

	/* `/data: 9.6 GB \u2192 29 GB`. */
	val words: String
		get() = DiskGrowCli.words(mount, beforeBytes, afterBytes)
}
