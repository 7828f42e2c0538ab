package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.costs.Costs
import org.zalvotix.admin.model.ServerScope
import org.zalvotix.admin.model.plural

/** A due date as a short human label: "2026-06-01" → "1 Jun 2026". */
fun niceDate(iso: String): String {
    // Only the date part is read, so "2026-06-01T10:00" gives "1 Jun 2026". A month outside 1..12
    // or any unparsable part returns the input unchanged.
    val p = iso.take(10).split("-")
    val m = p.getOrNull(1)?.toIntOrNull() ?: return iso
    val mon = listOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec").getOrNull(m - 1) ?: return iso
    val d = p.getOrNull(2)?.toIntOrNull() ?: return iso
    return "$d $mon ${p[0]}"
}

/**
 * Everything that no server page has claimed, gathered in one place to be
 * assigned to a server: the domains, the costs and the VPN devices on no
 * server. When nothing is waiting, a single status card says so.
 */
@Composable
fun UnlinkedPage(c: Controller) {
    // Runs once each time the page enters composition.
    LaunchedEffect(Unit) { c.domains.refresh() }   // pick up newly-discovered domains
    // The values are thrown away; the reads are here only so this page redraws when they change,
    // assuming they are Compose state.
    c.secretsRev; c.settings
    val servers = ServerScope.managed(c.servers)
    val doms = c.unlinkedDomains()
    val costs = c.unlinkedCosts()
    val devs  = c.unlinkedDevices()
    val n = doms.size + costs.size + devs.size
    if (n == 0) {
        StatusCard(Tone.GOOD, "Everything is linked", "Each domain, cost and device is on a server\u2019s page", LpIcons.checkCircle)
        return
    }
    StatusCard(Tone.WARN, NeedsCount.needWords(n),
        if (servers.isEmpty()) "Add a server first" else "Pick the server each one belongs to",
        LpIcons.folder)

    // One server picker shared by every row; an empty choice means "not on a server".
    val none = PickOption("", "Not on a server", LpIcons.x)
    @Composable
    fun picker(choices: List<PickOption<String>>, title: String, pick: (String?) -> Unit) =
        OptionPicker(
            title = title,
            options = choices,
            current = "?",
            placeholder = "Pick server",
            onPick = { pick(it?.ifEmpty { null }) },
        )
    val serverRows = servers.map { PickOption(it.id, it.name, LpIcons.server) } + none

    if (doms.isNotEmpty()) LpCard {
        CardTitle(LpIcons.globe, "Domains", NeedsCount.needWords(doms.size))
        doms.forEachIndexed { i, r ->
            SRow(LpIcons.globe, r.name, r.expires?.let { "Renews ${niceDate(it)}" }, first = i == 0) {
                picker(serverRows, r.name) { sid ->
                    if (sid == null) c.leaveAlone("domain:${r.name}") else c.domains.link(r.name, sid)
                }
            }
        }
    }
    if (costs.isNotEmpty()) LpCard {
        CardTitle(LpIcons.calendar, "Costs", NeedsCount.needWords(costs.size)) {}
        costs.forEachIndexed { i, l ->
            val sub = l.amount?.let {
                // Any other period, including none, is shown as "once".
                val every = when (l.period) { "month" -> "a month"; "year" -> "a year"; else -> "once" }
                "${Costs.money(it, l.currency)} $every"
            }
            SRow(LpIcons.calendar, l.label, sub, first = i == 0) {
                picker(serverRows, l.label) { sid ->
                    if (sid == null) c.leaveAlone("cost:${l.key}") else c.costs.link(l.key, sid)
                }
            }
        }
    }
    if (devs.isNotEmpty()) LpCard {
        CardTitle(LpIcons.phone, "Devices", plural(devs.size, "device") + " on no server")
        // The servers a device can be sent to now.
        val targets = c.devices.candidates().filter { it.ok }
        devs.forEachIndexed { i, d ->
            var err by remember(d.id) { mutableStateOf("") }
            // Only servers that can take a device now are offered.
            val opts = targets.map { PickOption(it.server.id, it.server.name, LpIcons.server) } + PickOption("", "Not on a server", LpIcons.x)
            val sub = err.ifBlank { if (targets.isEmpty()) "No server can take a device right now" else null }
            SRow(LpIcons.phone, d.name, sub, first = i == 0) {
                // Choosing "Not on a server" or cancelling does nothing here; any non-blank text
                // reported by addServer becomes the row's subtitle.
                OptionPicker(
                    title = d.name,
                    options = opts,
                    current = "?",
                    placeholder = "Pick server",
                    onPick = { v -> if (!v.isNullOrEmpty()) c.devices.addServer(d, v) { err = it ?: "" } },
                )
            }
        }
    }
}
