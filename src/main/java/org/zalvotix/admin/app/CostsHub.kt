/*
 * Builds the costs list by merging lines detected from the OVH remote data and from domain expiry
 * dates with the hand-kept entries in settings, through Costs.merge. Edits go through link, save
 * and remove, which rewrite settings.costs by line key and clear editing. tick limits remind to
 * one run an hour. remind posts renewal notifications for due lines and stores their ids in
 * costReminded, which it passes back to Costs.due as the already-shown set.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.costs.CostEntry
import org.zalvotix.admin.costs.CostLine
import org.zalvotix.admin.costs.Costs
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.status.AlertKind

/** The costs list: merges what providers and domains report with hand-kept entries. */
class CostsHub(private val c: Controller) {
    /**
     * Entry open for editing, or null when none is open; save and remove both reset it to null.
     */
    var editing: CostEntry? by mutableStateOf(null)

    fun found(): List<CostLine> {
        val out = mutableListOf<CostLine>()
        c.ovh.remote.forEach { (id, r) ->
            out += CostLine(
                key = "server:ovh:$id",
                label = r.name.ifBlank { id },
                kind = "server",
                amount = r.price?.let { p ->
                    when (r.priceMonths ?: 1) {
                        // A 12-month price is kept whole and gets the "year" period below; a null
                        // or 1-month count is monthly; any other count is spread, so 60 over 3
                        // months gives 20 a month.
                        12 -> p
                        1 -> p
                        else -> p / (r.priceMonths ?: 1)
                    }
                },
                currency = r.currency ?: "EUR",
                period = if (r.price != null && r.priceMonths == 12) "year" else "month",
                renews = r.expires?.take(10),
                daysLeft = r.expires?.let { c.domains.daysUntil(it) },
                autoRenew = r.autoRenew,
                detected = true,
                note = "",
                serverId = c.servers.firstOrNull { it.provider.serviceName == id }?.id,
                source = "OVHcloud",
            )
        }
        // Domains with no expiry date are skipped; the rest get no amount, since none is known
        // here.
        c.domains.rows().forEach { d ->
            d.expires ?: return@forEach
            out += CostLine(
                key = "domain:${d.name}",
                label = d.name,
                kind = "domain",
                amount = null,
                currency = "EUR",
                period = "year",
                renews = d.expires.take(10),
                daysLeft = d.daysLeft,
                autoRenew = d.autoRenew,
                detected = true,
                note = "",
                serverId = d.home?.id,
            )
        }
        return out
    }

    fun lines(): List<CostLine> {
        // read only so that callers depend on it
        @Suppress("UNUSED_EXPRESSION") c.secretsRev
        return Costs.merge(found(), c.settings.costs) { c.domains.daysUntil(it) }
    }

    fun linesFor(s: Server): List<CostLine> = lines().filter { it.serverId == s.id }

    fun unlinked(): List<CostLine> = lines().filter { it.serverId == null }

    /** Stores the line as an entry tied to the given server. */
    fun link(key: String, serverId: String?) {
        // An unknown key does nothing.
        val line = lines().firstOrNull { it.key == key } ?: return
        // A saved entry is reused so its hand edits survive; otherwise the detected line is copied
        // into a new entry.
        val entry = c.settings.costs.firstOrNull { it.key == key }
            ?: CostEntry(key, line.label, line.kind, line.amount, line.currency,
                line.period, line.renews, line.autoRenew, line.note)
        save(entry.copy(serverId = serverId))
    }

    fun save(e: CostEntry) {
        // Drops any entry with the same key before appending, so each key has at most one stored
        // entry.
        c.updateSettings(c.settings.copy(
            costs = c.settings.costs.filter { it.key != e.key } + e))
        editing = null
    }

    fun remove(key: String) {
        c.updateSettings(c.settings.copy(
            costs = c.settings.costs.filter { it.key != key }))
        editing = null
    }

    /**
     * The "manual:" prefix keeps these keys apart from the "server:" and "domain:" keys made in
     * found.
     */
    fun newEntry(serverId: String? = null) =
        CostEntry(key = "manual:${newId()}", serverId = serverId)

    /** Reminders are checked at most once an hour. */
    var lastTick = 0L
    fun tick() {
        val now = c.p.now()
        // 60 * 60_000 ms is one hour.
        if (now - lastTick < 60 * 60_000L) return
        lastTick = now
        remind()
    }

    fun remind() {
        // Nothing is sent when notifications are off or renewal alerts are muted.
        if (!c.settings.notifications || AlertKind.RENEWAL.key in c.settings.notifyOff) return
        val shown = c.settings.costReminded.toSet()
        val due = Costs.due(lines(), shown)
        if (due.isEmpty()) return
        // At most three notifications go out per run, yet the ids of every due line are recorded
        // below.
        due.take(3).forEach { l ->
            val words = when {
                // A negative day count means the date has already passed.
                l.days < 0 -> "has ended"
                l.days == 0 -> "ends today"
                l.days == 1 -> "ends tomorrow"
                else -> "renews or ends in ${l.days} days"
            }
            val auto = when (l.auto) {
                true -> " It renews by itself."
                false -> " It will NOT renew by itself."
                null -> ""
            }
            // Tapping brings the app forward and opens the linked server's Costs, or the unlinked
            // list when the line has no server or that server is gone.
            c.p.notifier.notify("${l.label} $words", "Open its Costs to see what is coming up.$auto", "Open") {
                c.bringToFront?.invoke()
                val serverId = l.serverId
                if (serverId != null) {
                    c.servers.firstOrNull { it.id == serverId }
                        ?.let { c.openSection(it, ServerSection.COSTS) }
                        ?: c.openSettings("unlinked") // no such server any more
                } else c.openSettings("unlinked")
            }
        }
        // Only the last 200 ids are kept, so the list stays bounded.
        c.updateSettings(c.settings.copy(
            costReminded = (c.settings.costReminded + due.map { it.id }).takeLast(200)))
    }

}
