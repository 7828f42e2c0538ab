/*
 * Exit codes for CLI runs, where zero means OK; no constant takes 4.
 */
package org.zalvotix.admin.cli

object CliExit {
    const val OK = 0
    const val FAILED = 1
    const val USAGE = 2
    const val NOT_OPEN = 3
    const val NEEDS_YES = 5
}
