package org.zalvotix.admin.cli

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.Plan

/** Apply a planned removal, off the main thread, and say in one
 *  sentence what is left. Null means there is nothing left to say:
 *  no verification reports the record as not at the host.
 *  A failed apply gives its message instead. */
suspend fun recordRemoveError(e: DnsEngine, zn: String, plan: Plan, what: String, d: String): String? =
    withContext(Dispatchers.IO) {
        // A thrown error becomes its message, or a fixed sentence when it has none.
        runCatching {
            // Only an explicit false counts; a record whose atHost is null is not reported as
            // still present.
            val still = e.apply(zn, plan, "Taking out $what").verification.filter { it.atHost == false }
            if (still.isEmpty()) null
            else "It is still in $d at the DNS company: " + still.joinToString(", ") { it.key.replace("|", " ") }
        }.getOrElse { it.message ?: "The change failed." }
    }
