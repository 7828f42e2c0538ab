/*
 * Each invocation delegates to the wrapped run's go and returns its result.
 */
package org.zalvotix.admin.app

internal class KeepAllOut(private val r: VaultCopyRun) {
    suspend operator fun invoke(): CopyResult = r.go()
}
