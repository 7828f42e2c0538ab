/*
 * Shows the hosting card for one server, taking its data from the hosting record that hostingOf
 * returns for the controller and server. While the company is still unknown, only a waiting card
 * and the move and restore rows appear, and the function returns early. When the company id is
 * "ovh" and the account is linked, the card loads that server's remote details, refreshes the
 * bills and offers console, power, panel and resize actions, followed by a bills card and a manage
 * button. Otherwise a plainer card shows the company, its link status, its address country and the
 * buttons that apply. Each button is a lambda taking a Modifier, collected into a list that
 * PillGrid lays out.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.CompanyLinks
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.HostCompany
import org.zalvotix.admin.app.ResizeHub
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.OvhBill
import org.zalvotix.admin.provider.RemoteServer

@Composable
fun HostingSection(c: Controller, s: Server) {
    val hosting = c.hostingOf(s)
    val company = hosting.company
    SectionHeader(
        LpIcons.cloud,
        "Hosting company",
        "Who hosts ${s.name}",
    )

    // A null company means detection has not finished, so only the move and restore rows are kept;
    // they are drawn again at the end for the other paths.
    if (company == null) {
        LpCard { Text("Finding out who hosts this server…", color = Lp.muted, style = MaterialTheme.typography.bodyMedium) }
        MoveRowOnServer(c, s)
        RestoreRowOnServer(c, s)
        return
    }

    // Both the id and CompanyLinks must agree before the company counts as linkable; a company
    // with a null id is treated as managed by hand.
    val catalogued = company.id != null && CompanyLinks.canLink(company.id)
    val ovhAsLinked = company.id == "ovh" && hosting.linked

    // Keyed on the server and the link flag, so the refresh runs again when either changes;
    // runCatching keeps a failed refresh from ending the effect with an exception.
    LaunchedEffect(s.id, ovhAsLinked) {
        if (ovhAsLinked) runCatching { c.ovh.refreshBills() }
    }

    if (ovhAsLinked) {
        // Looked up by the provider's service name, so this stays null until loadOne has stored an
        // entry for it.
        val remote = c.ovh.remote[s.provider.serviceName]
        // This effect exists only while the linked branch is composed, and it restarts when a
        // different server is shown.
        LaunchedEffect(s.id) { c.ovh.loadOne(s) }

        LpCard(highlight = true) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                company.id?.let { ProviderLogo(it, 44.dp); Spacer(Modifier.width(12.dp)) }
                Column(Modifier.weight(1f)) {
                    Text("${company.name} connected", style = MaterialTheme.typography.titleLarge)
                    Text(
                        c.ovh.connectedAs?.let { "Account $it" } ?: "Linked and working",
                        color = Lp.green,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Icon(LpIcons.checkCircle, "Connected", tint = Lp.green, modifier = Modifier.size(26.dp))
            }

            VSpace(16)
            EntryBox() {
                ServerEntry(s, remote, c)
            }
            // The paid-until row needs both the remote entry and its expiry date; if either is
            // null, the row is left out.
            remote?.expires?.let {
                VSpace(8)
                EntryBox() { PaidUntilRow(it, remote) }
            }
        }

        LpCard {
            CardTitle(LpIcons.bolt.let { it }, "From here", "Through your ${company.name} account")
            VSpace(16)

            // A non-null value is a progress message for an action already running on this server;
            // the buttons receive it so they can wait.
            val busy = c.ovh.acting[s.id]
            busy?.let {
                NoteLine(it, Lp.cyan, LpIcons.clock)
                VSpace(8)
            }

            val actions = mutableListOf<@Composable (Modifier) -> Unit>()
            if (c.hasConsole(s)) {
                actions += { ConsoleButton(c, s, it) }
            }
            // Only the exact state "Switched off" offers Turn on. Any other state, and a missing
            // remote entry, offers Restart and Turn off instead.
            if (remote?.state == "Switched off") {
                actions += { TurnOnButton(c, s, busy, it) }
            } else {
                actions += { RestartButton(c, s, busy, it) }
                actions += { TurnOffButton(c, s, busy, it) }
            }
            hosting.panel?.let { panel -> actions += { ProviderPanelButton(c, panel, it) } }
            // Resize is offered only when sizes allows it for this server, and is hidden while
            // any resize is working, as the sheet can't open then.
            if (c.ovh.sizes.canResize(s) && !c.ovh.sizes.working) {
                actions += { ResizeAction(c.ovh.sizes, s, busy, it) }
            }
            PillGrid(actions)
        }

        // The resize card and sheets appear only for the linked "ovh" account.
        ResizeCard(c, s)
        ResizeSheets(c, s)
    } else {
        LpCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                company.id?.let { ProviderLogo(it, 44.dp); Spacer(Modifier.width(12.dp)) }
                Column(Modifier.weight(1f)) {
                    Text(company.name, style = MaterialTheme.typography.titleLarge)
                    Text(
                        when {
                            // The order of checks matters: a company that cannot be linked reads
                            // "managed by hand" even when hosting.linked is true, and the green
                            // colour likewise needs both flags.
                            !catalogued -> "No automatic link, managed by hand"
                            hosting.linked -> "Linked and working"
                            else -> "Found from the server's address"
                        },
                        color = if (hosting.linked && catalogued) Lp.green else Lp.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                InfoButton(
                    title = "Hosting company",
                    text = "${company.name} is the company that rents " + s.name + ". The app worked it out from the server's public address, so its panel opens straight away. Link ${company.name} to open its console from here and to see this server's price, renewal date and bills in Costs.",
                )
            }
            // The country comes from the server's address, passed to the network-owner lookup; if
            // either step returns null, the row is skipped.
            val country = c.dnsWanted.ipOf(s)?.let { c.netOwners.countryOf(it) }
            country?.let {
                VSpace(4)
                IconRow(LpIcons.globe, Lp.muted, "Address registered in $it")
            }
            VSpace(12)
            val buttons = mutableListOf<@Composable (Modifier) -> Unit>()
            // Link is offered only to a linkable company that is not linked yet, so it disappears
            // once linking succeeds.
            if (catalogued && !hosting.linked) {
                buttons += { LinkButton(company, c, it) }
            }
            hosting.panel?.let { panel ->
                buttons += { ProviderPanelButton(c, panel, it) }
            }
            if (hosting.consoleOffered) {
                buttons += { ConsoleButton(c, s, it) }
            }
            // With no buttons, the grid is not drawn at all.
            if (buttons.isNotEmpty()) PillGrid(buttons)
        }
    }

    if (ovhAsLinked) {
        // These are the account's bills as a whole; nothing here filters them by server.
        val bills = c.ovh.bills
        LpCard {
            CardTitle(
                LpIcons.calendar, "Bills",
                if (bills.isEmpty()) "None to show" else "The latest from ${company.name}",
            )
            bills.forEachIndexed { i, b ->
                EntryBox() { BillEntry(b) }
            }
        }
    }

    if (ovhAsLinked) {
        PillButton("Manage ${company.name} account", LpIcons.gear, {
            c.go(Screen.ConnectOvh)
        }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
    }

    MoveRowOnServer(c, s)
    RestoreRowOnServer(c, s)
}

// Opens the resize sheet; like the power buttons it waits while an action is running.
@Composable
private fun ResizeAction(sizes: ResizeHub, s: Server, busy: String?, m: Modifier) {
    // Enabled only while busy is null, so a resize cannot start during another action on this
    // server.
    PillButton("Resize\u2026", LpIcons.sliders, { sizes.open(s) }, m, PillStyle.TONAL, enabled = busy == null)
}

// Opens the company's connect sheet, so it can be linked.
@Composable
private fun LinkButton(company: HostCompany, c: Controller, m: Modifier) {
    // With a null company id the click does nothing.
    PillButton("Link ${company.name}", LpIcons.link, { company.id?.let { c.providers.open(it) } }, m, PillStyle.PRIMARY)
}

// The server as the company reports it: its name, plan and state, with where it runs and its
// specs below. Null details (before loadOne has answered) show the server's own name only.
@Composable
private fun ServerEntry(s: Server, remote: RemoteServer?, c: Controller) {
    // The second line joins the place and non-blank specs with a middle dot. For example, a place
    // of "X" with blank specs gives "X", and no place with blank specs gives null, which leaves no
    // second line.
    IconRow(
        LpIcons.server,
        if (remote?.state == "Switched off") Lp.muted else Lp.green,
        remote?.let { "${s.name} \u00b7 ${it.plan} \u00b7 ${it.state}" } ?: s.name,
        remote?.let { listOfNotNull(it.place, it.specs.ifBlank { null }).joinToString(" \u00b7 ").ifBlank { null } },
    )
}

// One bill: its date and amount.
@Composable
private fun BillEntry(b: OvhBill) {
    // A bill without a date is labelled by its id instead.
    IconRow(LpIcons.calendar, Lp.cyan, b.date ?: b.id, b.amount)
}
