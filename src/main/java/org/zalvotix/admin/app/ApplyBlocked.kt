package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.Verification
import org.zalvotix.admin.model.Server

/**
 * Apply one host's share of the wanted edits. `null` = applied and
 * read back clean; `""` = nothing to do (the host already matched); anything
 * else is the reason it was not applied or did not read back.
 *
 * Each edit's name is qualified against d before the preview.
 */
private fun applyBlocked(
    e: DnsEngine, zn: String, edits: List<Edit>,
    already: ArrayList<String>, s: Server, hub: DnsWantedHub, d: String,
): String? {
    // Names are qualified against d here so the preview compares full names with the zone's
    // records.
    val plan = e.preview(zn, edits.map { it.copy(name = hub.c.domains.inZone(d, it.name)) })
    return when {
        // Nothing to change and applicable → the host already matches the want.
        // Count it as correct, not as a failure.
        plan.canApply && plan.changes.isEmpty() -> { already += e.host.name; "" }
        plan.canApply -> {
            val gone = e.apply(zn, plan, "Records ${s.name} needs")
                .verification.filter { it.atHost == false }
            // Only an explicit false counts as missing; a record whose read-back is null is not
            // reported.
            if (gone.isEmpty()) null
            else "the change was written but ${e.host.name} does not show " +
                "${gone.joinToString(", ") { it.key.replace("|", " ") }} afterwards"
        }
        else -> plan.blockers.firstOrNull() ?: "nothing could be changed"
    }
}
