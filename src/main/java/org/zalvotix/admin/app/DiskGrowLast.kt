package org.zalvotix.admin.app

/* The outcome of the last grow pass. `at` is in seconds. */
class DiskGrowLast(
	val state: String,
	val why: String,
	val mount: String,
	val at: Long,
	val beforeBytes: Long,
	val afterBytes: Long,
) {
	/**
	 * A `grown` state whose size did not rise reads as not grown.
	 */
	val grown: Boolean get() = state == "grown" && afterBytes > beforeBytes

	/* `/data: 9.6 GB \u2192 29 GB`. */
	val words: String
		get() = DiskGrowCli.words(mount, beforeBytes, afterBytes)
}
