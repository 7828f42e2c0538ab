/*
 * Defers undoing the last DNS change for domain d until invoked, returning the engine's Applied
 * result.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.Applied
import org.zalvotix.admin.domains.DnsEngine

private class UndoLastDnsChange(
    private val e: DnsEngine,
    private val d: String,
) : suspend () -> Applied {
    override suspend fun invoke(): Applied = e.undo(d)
}
