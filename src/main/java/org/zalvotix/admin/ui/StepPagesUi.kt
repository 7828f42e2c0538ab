/*
 * Draws the install walk-through pages: shared "Next", "Skip for now" and quiet-link controls, the
 * SSH-over-VPN page, the install finish card and the company link page. Each page takes the
 * installer's current context from the Controller and returns early when no server is selected.
 * Each page runs its step through the actor from rememberActor, whose busy, progress and error
 * drive what is drawn. After a page finishes, the installer either advances to the next step or is
 * left for the server's setup section.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.install.DomainStep
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.install.HardenStep
import org.zalvotix.admin.install.InstallLpStep
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.SshVpnStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server

/** Centered low-contrast text link for the quiet way out of a step. */
@Composable fun QuietLink(text: String, icon: ImageVector, onClick: () -> Unit) {
    // The Box fills the width only to center the row; just the clipped row is clickable, and it is
    // kept at least minTouch tall.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Row(
            Modifier.clip(RoundedCornerShape(10.dp)).clickable(role = Role.Button, onClick = onClick)
                .heightIn(min = minTouch).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, Modifier.size(16.dp), tint = Lp.muted)
            Spacer(Modifier.width(6.dp))
            Text(text, color = Lp.muted, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** Full-width "Next" on walk-through steps (hidden on single pages). */
@Composable fun WalkNext(
    c: Controller, label: String = "Next", onClick: () -> Unit = { c.installer.advance() },
) {
    // A single page has no next step, so nothing is drawn; by default a tap advances the
    // installer.
    if (c.installer.single) return
    PillButton(label, LpIcons.arrowRight, onClick, Modifier.fillMaxWidth(), PillStyle.FILLED)
}

/** "Skip for now" escape on reached steps; hidden on single pages and where
 *  [Engine.canSkip] says no. */
@Composable fun SkipAction(c: Controller, step: InstallStep, x: StepCtx) {
    // Both checks must pass, and skipStep gets the same step and context that canSkip approved.
    if (c.installer.single || !Engine.canSkip(step, x)) return
    QuietLink("Skip for now", LpIcons.skip) { skipStep(c, step, x) }
}

/** SSH-over-VPN detect + close-it-safely act. */
@Composable
fun SshVpnPage(c: Controller) {
    val ins = c.installer; val x = ins.ctx(); val a = rememberActor(c)
    val s = x.server ?: return
    val hub = c.sshVpn
    // Keyed on the server id, so it reruns when the server changes; firewall facts are read only
    // when none are cached for this server, while root access is probed every time.
    LaunchedEffect(s.id) {
        if (hub.facts[s.id] == null) hub.read(s)
        c.caps.probeRoot(s)
    }
    val f = hub.facts[s.id]

    // Zero means the close has not started yet; the close button resets it, so every close gets a
    // fresh countdown.
    var startedAt by remember { mutableStateOf(0L) }
    // Ticks once a second so the countdown redraws, and restarts whenever busy flips.
    val now by produceState(c.p.now(), a.busy) {
        while (true) { value = c.p.now(); delay(1_000) }
    }

    val info = "A server with SSH open to the internet is tried by strangers all day. Over the " +
        "private network only your own devices can reach it. The app proves the private way works " +
        "from this device before it closes anything, and a timer on the server opens SSH again by " +
        "itself if you lose access."

    // While the close runs: the steps so far and the safety-net countdown.
    if (a.busy) {
        val p = a.progress
        // Maps the progress text's prefix to the current row; unknown text falls back to row 0.
        // For "Closing…" at is 2, so the first two rows show a check, the third is ink and the
        // fourth muted.
        val at = when {
            p.startsWith("Trying") -> 0; p.startsWith("Arming") -> 1; p.startsWith("Closing") -> 2
            p.startsWith("Checking") -> 3; else -> 0
        }
        // The first busy frame records when the close began.
        if (startedAt == 0L) startedAt = now
        // For example, with a 300-second safety net and 75 seconds gone, left is 225; once the
        // timer has run out it stays at 0 rather than going negative.
        val left = (hub.undoAfterSec - (now - startedAt) / 1_000).coerceAtLeast(0)
        Column(
            Modifier.fillMaxWidth().iconBoxFill(Lp.cyan, RoundedCornerShape(22.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBadge(LpIcons.refresh, Lp.cyan, 40.dp)
                Spacer(Modifier.width(12.dp))
                Text("Closing safely", color = Lp.strong, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            VSpace(2)
            listOf("Tried SSH over the VPN", "Let the private network in", "Closed it to the internet",
                "Checking you can still get in").forEachIndexed { i, t ->
                EntryBox() {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(if (i < at) LpIcons.check else LpIcons.clock, null, Modifier.size(16.dp),
                            tint = if (i < at) Lp.green else Lp.faint)
                        Spacer(Modifier.width(10.dp))
                        Text(t, color = if (i <= at) Lp.ink else Lp.muted, fontSize = 14.sp)
                    }
                }
            }
            // The countdown shows once the close has moved past trying SSH over the VPN.
            if (startedAt != 0L && at >= 1) {
                Row(
                    Modifier.fillMaxWidth().iconBoxFill(Lp.amber, RoundedCornerShape(14.dp))
                        .padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(LpIcons.clock, null, Modifier.size(16.dp),
                        tint = chipInk(Lp.amber, Look.palette))
                    Spacer(Modifier.width(8.dp))
                    // Minutes and zero-padded seconds: 65 shows as "1:05".
                    Text("Safety net · ${left/60}:${(left%60).toString().padStart(2,'0')} left",
                        modifier = Modifier.weight(1f),
                        color = chipInk(Lp.amber, Look.palette), fontSize = 14.sp,
                        fontWeight = FontWeight.Bold)
                    InfoButton("Safety net",
                        "If you lose access while SSH closes, the server opens it again by " +
                            "itself when this timer runs out. Nothing here can lock you out.")
                }
            }
        }
    } else if (f == null) {
        // No facts yet means the firewall read is still running.
        StatusCard(Tone.PLAIN, "Looking at the firewall", null,
            LpIcons.clock, "SSH over the VPN", info)
    } else if (f.publicRules.isEmpty()) {
        // No public rules means SSH is already closed to the internet, so the page only offers
        // Next.
        StatusCard(Tone.GOOD, "SSH over the VPN", "Closed to the internet", Tone.GOOD.icon,
            "SSH over the VPN", info); WalkNext(c)
    } else {
        StatusCard(Tone.WARN, "SSH is open to the internet", null, Tone.WARN.icon, "SSH over the VPN", info) {
            ChipRow { sshChips(f) }
            // Closing needs the server's root login; without it the page points to the Harden step
            // to add one.
            if (c.caps.canAdmin(s)) {
                PillButton("Close it safely", LpIcons.lock, {
                    startedAt = 0L
                    // Runs the step with the "close" choice and advances the installer once it
                    // finishes.
                    a.run(SshVpnStep, x, StepChoice("close", "Close it with the safety check")) { ins.advance() }
                }, Modifier.fillMaxWidth(), PillStyle.POSITIVE, busy = a.busy)
            } else {
                NoteLine("Needs the server's root login. This device doesn't have it yet.",
                    Lp.amber, LpIcons.warn, c.caps.of(s)?.cantActNote(s.name))
                PillButton("Add this device's root login", LpIcons.key, { c.installer.openStep(s, HardenStep.id) },
                    Modifier.fillMaxWidth(), PillStyle.PRIMARY)
            }
        }
        // Walk-throughs only; skipping leaves SSH as it is.
        if (!ins.single) QuietLink("Keep it open", LpIcons.skip) { skipStep(c, SshVpnStep, x) }
    }
    // An error is held back while a run is still busy.
    if (!a.busy) a.error?.let { NoteLine(it, Lp.red, LpIcons.warn) }
}

/** Install's finish line: what is on the server and the one next move. */
@Composable
fun InstallDoneCard(c: Controller, s: Server, found: Boolean) {
    val ver = s.paired?.version
    // True only when updateAvailable is exactly false; an unpaired server gives false.
    val upToDate = s.paired?.updateAvailable == false
    val line = listOfNotNull(ver?.let { "Version $it" },
        if (upToDate) "up to date" else null).joinToString(" · ").ifBlank { null }
    StatusCard(Tone.GOOD, if (found) "Already installed" else "Installed",
        line, Tone.GOOD.icon, "ZalvoTix", InstallLpStep.explain(c.installer.ctx()).info) {
        // The open button needs either a web address or a pairing.
        if (!s.webUrl.isNullOrBlank() || s.paired != null)
            PillButton("Open ZalvoTix", LpIcons.external, { c.openPanel(s) },
                Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
}

/** Company link page for the host company ("hostco") and the domains' company: shows
 *  which company was found and links one of its accounts. */
@Composable
fun CompanyLinkPage(c: Controller, step: InstallStep) {
    val ins = c.installer; val x = ins.ctx(); val a = rememberActor(c)
    val s = x.server ?: return
    // Keyed on the server id; the loads fill the domain and company maps that the lookups below
    // read on later recompositions.
    LaunchedEffect(s.id) {
        c.domains.readServer(s)
        c.companies.loadHosting(s)   // who runs the host
        DomainStep.domainsOf(x).forEach { c.companies.loadDomain(it) }   // where the domains live
    }
    // Domain steps take the company of the first domain that has one; the host step takes the
    // hosting company saved under the server id.
    val found = if (step.id != "hostco") {
        DomainStep.domainsOf(x).firstNotNullOfOrNull { c.companies.domain[it] }
    } else {
        c.companies.hosting[s.id]
    }
    // A done status wins even when a company is known, and ends the page.
    val st = step.detect(x)
    if (st is StepStatus.Done) {
        StatusCard(Tone.GOOD, step.title, st.note, Tone.GOOD.icon, step.title, step.explain(x).info)
        return
    }
    if (found == null) {
        StatusCard(Tone.PLAIN, "Looking for it", null, LpIcons.search,
            step.title, step.explain(x).info)
        return
    }

    // For the host, the subject is the server's IP, falling back to its name; for domains it is
    // whatever found.by holds.
    val subject = if (step.id == "hostco") (c.dnsWanted.ipOf(s) ?: s.name) else found.by
    NoteLine("$subject belongs to ${found.name}", Lp.green, LpIcons.check)
    val id = found.id
    // Without an id there is no provider to list accounts for or to link.
    if (id == null) {
        StatusCard(Tone.WARN, "Unknown company", found.name, Tone.WARN.icon, step.title,
            "This company isn't in ZalvoTix's list yet, so there is no login to link.")
        return
    }
    val accounts = c.providers.accountsOf(id)
    // The first account is picked until the user taps another.
    val pick = remember(accounts) { mutableStateOf(accounts.firstOrNull()) }
    LpCard {
        CardTitle(LpIcons.link, "Which ${found.name} account?", null) {
            InfoButton(step.title, step.explain(x).info)
        }
        VSpace(6)
        accounts.forEach { k ->
                EntryBox(
                    modifier = Modifier.clip(RoundedCornerShape(14.dp))
                        .clickable(role = Role.RadioButton) { pick.value = k },
                ) {
                    accountLabel(id, found, c, k, pick)
                }
        }
        // Always last: with no account yet it opens the provider, else it adds another account.
        Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button) {
            if (accounts.isEmpty()) c.providers.open(id)
            else c.providers.addAccount(id)
        }.let {
            EntryBox(modifier = it) {
                allAccountsLabel(accounts, found)
            }
        }
        VSpace(10)
        val linkLabel = if (step.id == "hostco") "Link this server" else "Link this company"
        PillButton(linkLabel, LpIcons.link,
            { pick.value?.let { k ->
                a.run(step, x, StepChoice(k, "Link")) {
                    // On success the page does the same as "Not now": leave the installer, select
                    // the server and show its setup section.
                    ins.leave(); c.select(s.id); c.section = ServerSection.SETUP
                }
            } }, Modifier.fillMaxWidth(), PillStyle.POSITIVE, enabled = pick.value != null,
            busy = a.busy)
    }
    QuietLink("Not now", LpIcons.skip) {
        ins.leave(); c.select(s.id); c.section = ServerSection.SETUP
    }
}

/** One chip for each rule that lets the internet reach SSH. */
@Composable
private fun sshChips(f: org.zalvotix.admin.app.SshFacts) {
    // Each public rule becomes one amber chip.
    f.publicRules.forEach { Chip(it, Lp.amber, LpIcons.globe) }
}

/** One account to pick: its mark, and the name it is saved under. */
@Composable
private fun accountLabel(
    id: String, found: org.zalvotix.admin.app.FoundCompany, c: Controller, k: String,
    pick: androidx.compose.runtime.MutableState<String?>,
) {
    androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
        // Filled only for the account that matches the current pick.
        RadioMark(pick.value == k)
        Spacer(Modifier.width(12.dp))
        // Shows the provider's display name for the key, not the raw key.
        Text(c.providers.displayName(k), color = Lp.ink, fontSize = 15.sp)
    }
}

/** The last row: open the company when no account is saved yet, else add another account. */
@Composable
private fun allAccountsLabel(accounts: List<String>, found: org.zalvotix.admin.app.FoundCompany) {
    androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(LpIcons.plus, null, Modifier.size(18.dp), tint = Lp.cyan)
        Spacer(Modifier.width(12.dp))
        // Uses the same empty-list test as the click handler, so the label matches what a tap
        // does.
        Text(if (accounts.isEmpty()) "Link ${found.name}" else "Add another ${found.name} account",
            color = Lp.cyan, fontSize = 15.sp)
    }
}
