package org.zalvotix.admin.cli

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonArray
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.platform.InstanceReply

class CliExecutor(
    private val controller: Controller,
    private val waitMs: Long,
    private val pollMs: Long,
) {
    /**
     * Make one domain as this instance wants it: records that are missing are added, and records
     * the instance owns that differ are put back. Records that already match are left alone.
     */
    private fun domainFix(typed: String): InstanceReply {
        val (d, s) = domainPick(typed) ?: return unknownDomain(typed)
        if (!controller.domains.canEdit(d)) {
            val who = controller.domains.row(d)?.answeredBy
            return fail(
                "${Brand.name} can't change the records of $d because " +
                    (who?.let { "$it, which answers its DNS, isn't linked" }
                        ?: "the company that answers its DNS isn't linked") +
                    ". Link it in the app (Providers), then try again."
            )
        }
        // A non-null answer from check is an error message; nothing is applied then.
        runBlocking { controller.dnsWanted.check(s) }?.let { return fail(it) }

        // What needs doing, before doing it: put back what is there but wrong, add what is not.
        val before = rowsOf(s, d)
            .filter { !it.accepted && (it.state == CheckState.MISSING ||
                (it.state == CheckState.DIFFERENT && it.owned)) }
        // Returns before apply, so a domain with nothing missing or owned-and-different is never
        // touched.
        if (before.isEmpty()) {
            return ok("$d is already as ${s.name} wants it. Nothing to change.",
                obj("domain" to d, "changed" to buildJsonArray {}, "left" to buildJsonArray {}))
        }

        val error = runBlocking { controller.dnsWanted.apply(s, domain = d) }
        val after = rowsOf(s, d)
        // A row counts as changed once the same type and name checks out as OK afterwards.
        val changed = before.filter { b ->
            after.find { it.edit.type == b.edit.type && it.edit.name == b.edit.name }
                ?.state == CheckState.OK
        }
        // Rows with no match afterwards, or whose match is not OK yet, end up here.
        val left = before - changed.toSet()

        // What changed is written, plainly, as a change: added the records that were not there,
        // put back the ones that were wrong.
        val sb = StringBuilder()
        if (changed.isNotEmpty()) {
            sb.appendLine("Changed in $d:")
            for (r in changed) {
                // r comes from the before list, so its state is the old one: DIFFERENT means an
                // owned record was corrected, MISSING means one was added.
                val how = if (r.state == CheckState.DIFFERENT) "(put back)" else "(added)"
                sb.appendLine(domainFixLine(r) + " $how")
            }
        }
        if (left.isNotEmpty()) {
            sb.appendLine("Still to do:")
            for (r in left) sb.appendLine(domainFixLine(r))
        }
        if (error != null) sb.appendLine(error)
        else if (left.isNotEmpty()) {
            // This hint appears only when apply gave no error but rows are still not OK.
            sb.appendLine("DNS can take a little while to show a new record. Run " +
                "${Brand.cliName} domain $d records in a few minutes.")
        }
        if (changed.isNotEmpty()) sb.appendLine("A backup of the old records was kept.")

        val text = sb.toString().trimEnd()
        val json = obj(
            "domain" to d, "error" to error,
            "changed" to buildJsonArray { changed.forEach { add(rowJson(it)) } },
            "left" to buildJsonArray { left.forEach { add(rowJson(it)) } },
        )
        // Exit status 1 only when apply reported an error and no row was fixed; a partial fix
        // still answers ok and lists the error.
        return if (error != null && changed.isEmpty()) done(1, text, json) else ok(text, json)
    }

    private fun providers(): InstanceReply {
        // "ovh" is listed only when some account is of type OVH; distinct drops it if connectedIds
        // has it too.
        val ids = listOf("ovh")
            .filter { controller.accounts.any { a -> a.type == org.zalvotix.admin.model.ProviderType.OVH } }
            .plus(controller.providers.connectedIds)
            .distinct()
        if (ids.isEmpty())
            return ok("No companies linked yet. Link one in the app (Providers).",
                buildJsonArray {})
        val rows = ids.map { Triple(controller.providers.displayName(it),
            controller.providers.state(it), it) }
        val text = table(listOf("Company", "State", "Note"),
            rows.map { (n, st, _) -> listOf(n, providersWord(st.conn),
                st.message.ifBlank { "-" }) })
        val json = buildJsonArray {
            rows.forEach { (n, st, id) -> add(obj(
                "company" to n, "id" to id, "state" to providersWord(st.conn),
                "note" to st.message.ifBlank { null })) }
        }
        return ok(text, json)
    }

    /**
     * Check [test] every [pollMs] until it is true or [ms] have passed, then answer with what
     * [test] finally says.
     */
    private fun waitUntil(ms: Long = waitMs, test: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            if (test()) return true
            Thread.sleep(pollMs)
        }
        // One last check after the deadline, so a change during the final sleep still counts; with
        // ms at zero or below, test runs exactly once.
        return test()
    }
}
