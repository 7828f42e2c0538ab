package org.zalvotix.admin.app

/** How a copy run ended, including what was left or cleaned up after a failure. */
enum class CopyOutcome { NONE, DONE, DONE_LEFTOVER, ROLLED_BACK, ROLLBACK_FAILED, STOPPED }
