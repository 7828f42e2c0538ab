package org.zalvotix.admin.cli

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonArray
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.platform.InstanceReply
import kotlin.comparisons.compareBy

/**
 * Runs the typed command-line verbs against the same controller the app uses.
 */
@StabilityInferred(parameters = 0)
class CliExecutor(
    private val controller: Controller,
) {
    private fun recordsRemove(typed: String, yes: Boolean): InstanceReply {
        val (d, s) = domainPick(typed) ?: return unknownDomain(typed)
        if (!controller.domains.canEdit(d)) return fail(
            "${Brand.name} can't change the records of $d: the company that answers its DNS isn't linked.",
        )
        // Re-check the server's wanted records before listing them; a failed check stops here.
        runBlocking { controller.dnsWanted.check(s) }?.let { return fail(it) }
        // Only rows checked OK and not already accepted are taken out. Rows in any other state are
        // left in the zone.
        val rows = rowsOf(s, d).filter { it.state == CheckState.OK && !it.accepted }
        if (rows.isEmpty()) return ok(
            "Nothing of what ${s.name} wants is in $d.",
            obj("domain" to d, "removed" to buildJsonArray { }),
        )
        // Without --yes this lists what would go and changes nothing, so "removed" is false rather
        // than an array.
        if (!yes) return needsYes(
            "These records would be taken out of $d:\n" +
                rows.joinToString("\n") { "  ${it.edit.values.joinToString(" ")} ${it.edit.type} ${it.edit.name}" } +
                "\nA backup of the zone is kept first. Run it again with --yes to go ahead.",
            obj("domain" to d, "removed" to false),
        )
        val e = controller.domains.engineFor(d) ?: return fail("The DNS company for $d isn't connected.")
        val zn = controller.domains.zoneOf(d)
        // Names are made relative to the zone, and DELETE_VALUES takes out only these values, not
        // the whole record set under the name.
        val edits = rows.map {
            it.edit.copy(
                name = controller.domains.inZone(d, it.edit.name),
                mode = EditMode.DELETE_VALUES,
                forced = true,
            )
        }
        val err = runBlocking {
            val plan = e.plan(zn, edits) ?: return@runBlocking "Couldn't read the records of $d."
            // The first blocker stops the run before anything is applied and becomes the error
            // text. applyPlan gives null on success.
            plan.blockers.firstOrNull() ?: e.applyPlan(zn, plan, "Take out what ${s.name} wants in $d")
        }
        err?.let {
            return fail(it)
        }
        // Check again so the wanted rows show the new state of the zone.
        runBlocking { controller.dnsWanted.check(s) }
        return ok(
            "Taken out of $d:\n" + rows.joinToString("\n") { "  ${it.edit.values.joinToString(" ")} ${it.edit.type}" } +
                "\nA backup of the old zone was kept.",
            obj("domain" to d, "removed" to buildJsonArray { rows.forEach { add(rowJson(it)) } }),
        )
    }

    private fun recordRemove(typed: String, type0: String, at: String, value: String, yes: Boolean): InstanceReply {
        // The match ignores case and surrounding spaces, and d keeps the stored spelling of the
        // domain.
        val d = controller.domains.rows().map { it.name }.firstOrNull { it.equals(typed.trim(), true) }
            ?: return fail("I can't find a domain called \"${typed.trim()}\".")
        val type = type0.uppercase()
        if (type !in setOf("A", "AAAA", "CNAME", "TXT", "MX", "CAA")) return fail(
            "The type must be one of A, AAAA, CNAME, TXT, MX or CAA.",
        )
        // The name must be "@", "*" or 1 to 200 characters from that set, so "_dmarc" passes and
        // "a b" fails. The value must be 1 to 500 characters with no control characters.
        if (!Regex("(@|\\*|[A-Za-z0-9_*.-]{1,200})").matches(at) || value.isBlank() ||
            value.length > 500 || value.any { it.isISOControl() }
        ) return fail("That name or value doesn't look right.")
        if (!controller.domains.canEdit(d)) return fail(
            "${Brand.name} can't change the records of $d: the company that answers its DNS isn't linked.",
        )
        val e = controller.domains.engineFor(d) ?: return fail("The DNS company for $d isn't connected.")
        val zn = controller.domains.zoneOf(d)
        val what = "$type ${Zone.fqdn(at, d)} $value"
        // Takes this one value out of the record set under that name.
        val forced = Edit(
            name = controller.domains.inZone(d, at),
            type = type, mode = EditMode.DELETE_VALUES, forced = true, values = listOf(value),
        )
        val plan = runBlocking { e.plan(zn, listOf(forced)) } ?: return fail(
            "Couldn't read the records of $d.",
        )
        plan.blockers.firstOrNull()?.let { return fail(it) }
        // No changes means the value isn't there. This counts as success with "removed" false, so
        // running it twice doesn't fail.
        if (plan.changes.isEmpty()) return ok(
            "$what isn't in $d. Nothing to take out.",
            obj("domain" to d, "removed" to false),
        )
        // The --yes check comes after planning, so a missing record or a blocker is reported even
        // without --yes.
        if (!yes) return needsYes(
            "This record would be taken out of $d:\n  $what\nA backup of the zone is kept first. Run it again with --yes to go ahead.",
            obj("domain" to d, "removed" to false),
        )
        val err = runBlocking { e.applyPlan(zn, plan, "Take out $what in $d") }
        return err?.let { fail(it) }
            ?: ok(
                "Taken out of $d: $what\nA backup of the old zone was kept.",
                obj("domain" to d, "removed" to true),
            )
    }

    private fun domainZone(typed: String): InstanceReply {
        val d = controller.domains.rows().map { it.name }.firstOrNull { it.equals(typed.trim(), true) }
            ?: return fail("I can't find a domain called \"${typed.trim()}\".")
        val e = controller.domains.engineFor(d) ?: return fail("The DNS company for $d isn't connected.")
        val zn = controller.domains.zoneOf(d)
        // The zone as read, the zones the linked key can see, and the read error if any.
        val (zone, zones, zoneErr) = runBlocking { e.readZone(zn) }
        val z = zone ?: return fail("Couldn't read the zone of $zn: $zoneErr")
        // Read-only sets are listed with the others, sorted by name and then type. "records"
        // counts record sets, not values.
        val lines = (z.rrsets + z.readOnly).sortedWith(compareBy({ it.name }, { it.type })).map { r ->
            "  ${Zone.fqdn(r.name, zn)}  ${r.type}  ttl ${r.ttl}  ${r.values.joinToString(" | ")}" +
                (if (r in z.readOnly) "  (kept by the DNS company)" else "")
        }
        return ok(
            "Zone $zn as this app reads it (${lines.size} record sets):\n" +
                lines.joinToString("\n") +
                "\nDomains the linked key can see: ${zones.joinToString(", ").ifEmpty { "none listed" }}",
            obj("zone" to zn, "records" to lines.size),
        )
    }
}
