/*
 * A setup step that compares the DNS names a server should answer for with what live DNS shows,
 * and offers to check or write them. State is shared through `x.c.dnsWanted.rows[s.id]`: a null
 * entry means no check has run, and check fills it. Each row carries a status and a check state,
 * which look turns into one step status. autoFix chooses check before apply. manual lists open
 * rows as hand instructions, and act runs the chosen keep, apply or check.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.model.plural

/** The names a server should answer for, live DNS against the desired set. */
object DnsRecordsStep : Step() {

    override val id = "dnsrecords"
    override val title = "DNS records"
    override fun optional(x: StepCtx) = true
    override fun skipNote(x: StepCtx) =
        "Names that are missing or wrong stop apps or mail from being reached."

    /**
     * Only admins see this step, and only for a server with at least one wanted domain.
     */
    override fun applies(x: StepCtx): Boolean {
        if (!admin(x)) return false
        val s = x.server ?: return false
        return x.c.dnsWanted.domainsOf(s).isNotEmpty()
    }

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        val rows = x.c.dnsWanted.rows[s.id] ?: return StepStatus.ToDo
        if (rows.isEmpty()) return StepStatus.Found(
            "${s.name} has no public address to point names at.", listOf(KEEP_IT))
        // Only the first Wrong row is reported, even when several are wrong.
        rows.firstOrNull { it.status == "Wrong" }?.let {
            return StepStatus.Wrong("${it.fqdn} ${it.edit.type} changed: it shows ${it.found}.")
        }
        if (rows.count { it.status == "To do" } > 0) return StepStatus.ToDo
        // Rows whose state is still unknown count as to do.
        if (rows.any { it.state == CheckState.UNKNOWN }) return StepStatus.ToDo
        val elsewhere = rows.count { it.status == "Found" }
        if (elsewhere > 0) return StepStatus.Found(
            "${plural(elsewhere, "record")} set another way; left as it is.", listOf(KEEP_IT))
        return StepStatus.Done("${plural(rows.size, "record")} in place")
    }

    override fun explain(x: StepCtx) = Explain(
        question = "DNS records",
        body = "The names this server needs, checked against live DNS.",
        choices = listOf(
            StepChoice("check", "Check now", default = true),
            StepChoice("apply", "Set up what is missing", "Through the domain's DNS host, with a backup first."),
        ),
        info = "Missing records are added beside what is there. A record ${Brand.name} " +
            "made that has changed is put back. A record someone set another way is left alone.",
    )

    /** Checks first; writes only when no record's state is unknown. */
    override fun autoFix(x: StepCtx, st: StepStatus): StepChoice? {
        val s = x.server ?: return null
        // No rows means no check has run, so checking is offered before any write.
        if (x.c.dnsWanted.rows[s.id] == null) return StepChoice("check", "Check now")
        val rows = x.c.dnsWanted.rows[s.id].orEmpty()
        // While any row's state is unknown, nothing is picked automatically.
        if (rows.any { it.state == CheckState.UNKNOWN }) return null
        // A Found status never triggers a write. Apply is offered only when there are editable
        // records.
        if ((st is StepStatus.ToDo || st is StepStatus.Wrong) && x.c.dnsWanted.editable(s).isNotEmpty())
            return StepChoice("apply", "Set up what is missing")
        return null
    }

    override fun manual(x: StepCtx): List<String> {
        val s = x.server ?: return emptyList()
        // Open rows are those with status To do or Wrong. For each, the line shows where to edit
        // it, the record's name and type, and the value.
        val open = x.c.dnsWanted.rows[s.id].orEmpty().filter { it.status == "To do" || it.status == "Wrong" }
        if (open.isEmpty()) return listOf("Press Check now; the records to add are listed here.")
        return open.map { "In ${x.c.dnsWanted.whereTo(it.domain)}: ${it.edit.name} ${it.edit.type} ${it.value}" } +
            "Press Check again: each turns Done once DNS shows it."
    }

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        // Keep saves the choice for this step and writes nothing.
        if (choice.id == "keep") { x.choose(id, "keep"); return ActResult.Ok("Left as it is.") }
        if (choice.id == "apply") {
            progress("Writing the records")
            // apply and check return null on success and an error text on failure, which becomes
            // Failed.
            x.c.dnsWanted.apply(s)?.let { return ActResult.Failed(it) }
            return ActResult.Ok(x.c.dnsWanted.note ?: "Set up.")
        }
        // Any choice other than keep or apply, including check, runs a fresh check.
        progress("Asking DNS")
        x.c.dnsWanted.check(s)?.let { return ActResult.Failed(it) }
        return ActResult.Ok("Checked.")
    }

    // Done only once the live records match.
    override suspend fun verify(x: StepCtx) = Verified(detect(x) is StepStatus.Done)
}
