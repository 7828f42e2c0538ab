/*
 * Previews, then applies, record edits on the IO dispatcher, returning an error message or null on
 * success.
 */
package org.zalvotix.admin.cli

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.model.Server

suspend fun recordsRemoveErr(engine: DnsEngine, zone: String, edits: List<Edit>, src: Server,
                             domain: String): String? =
    withContext(Dispatchers.IO) {
        // Any thrown exception becomes its message, or a fixed fallback line when the message is
        // null.
        runCatching {
            val p = engine.preview(zone, edits)
            // A plan that cannot apply reports its first blocker, or a fixed line if it lists
            // none.
            if (!p.canApply) p.blockers.firstOrNull() ?: "Nothing could be changed."
            else {
                val r = engine.apply(zone, p, "Taking out ${src.name}'s records")
                // Only entries whose atHost is exactly false count as stuck; their keys print with
                // each '|' shown as a space.
                val stuck = r.verification.filter { it.atHost == false }
                if (stuck.isNotEmpty())
                    "These are still in $domain at the DNS company: " +
                        stuck.joinToString(", ") { it.key.replace("|", " ") }
                else null
            }
        }.fold({ it }, { it.message ?: "The change failed." })
    }
