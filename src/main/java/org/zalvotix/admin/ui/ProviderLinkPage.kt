package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainPlans
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.LinkRules
import org.zalvotix.admin.app.ProviderHub
import org.zalvotix.admin.app.ProviderPaste
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.SecretField

@Composable
fun ProviderLinkPage(c: Controller, info: ProviderInfo, id: String, onDone: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(
                "Link ${info.name}",
                LinkRules.line(info),
                onBack = c::goBack, mark = { HeaderLead(info) },
            )
            Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap)) {
                if (!c.secretsAvailable) LibreVaultLine(c, "company key")
                ProviderLinkCard(c, info, id, onDone)
                if (info.id == "namecheap") {
                    // Shown only while previews are on or the Namecheap sandbox is in use.
                    if (ProviderCatalogue.previews || c.settings.namecheapSandbox) LpCard {
                        NamecheapLead(c)
                    }
                    NamecheapAlternatives(c)
                }
            }
        }
    }
}

/** The linking form: reveal the exact pages, paste the values once. */
@Composable
fun ProviderLinkCard(c: Controller, info: ProviderInfo, id: String, onDone: () -> Unit,
                     title: String? = null, sub: String? = null, icon: ImageVector? = LpIcons.key) {
    val hub = c.providers; val clip = LocalClipboardManager.current
    val (actions, tail) = remember(id) { ProviderGuideRules.split(info) }
    val shown = remember(id) { LinkRules.shown(info) }
    val needsIp = info.steps.any { it.kind == "address" }
    val source = remember(id) { mutableStateMapOf<String, String>() }
    // Steps the user ticked by hand, reset per id.
    val ticked = remember(id) { mutableStateMapOf<Int, Boolean>() }
    val ipBusyState = remember(id) { mutableStateOf(false) }; var ipBusy by ipBusyState
    // The client address a whitelist needs.
    val ip = hub.draft["clientIp"] ?: ""
    // For Namecheap, the server the calls go through and its address, if any.
    val via = if (info.id == "namecheap") remember(id) { c.namecheapVia.server() } else null
    val viaIp = via?.let { c.namecheapVia.address(it) }
    // Runs once per id, and only when some step asks for an address and none is in the draft yet,
    // so an address the user already has is never replaced.
    LaunchedEffect(id) { if (needsIp && hub.draft["clientIp"].isNullOrBlank()) findIp(viaIp, hub, c, ipBusy) { ipBusy = it } }
    // Each time the window regains focus, fill in values found on the clipboard.
    val focused = LocalWindowInfo.current.isWindowFocused
    // Keyed on focus as well as id, so it re-runs on every focus change; losing focus does
    // nothing, and gaining it reads the clipboard again.
    LaunchedEffect(id, focused) {
        if (!focused) return@LaunchedEffect
        val text = clip.getText()?.text
        LinkRules.fromClipboard(info, text).forEach { (k, v) ->
            if (hub.draft[k] != v) { hub.draft[k] = v; source[k] = "clipboard" }
        }
    }
    // Every field in info.fields must be non-blank, not just the shown ones; this gates the Link
    // button and completes the tail steps.
    val filled = info.fields.all { !hub.draft[it.key].isNullOrBlank() }
    val busy = hub.phase == DraftPhase.CHECKING; val ok = hub.phase == DraftPhase.OK

    LpCard {
        CardTitle(icon ?: LpIcons.key, title ?: LinkRules.stepsTitle(info.steps.size), sub)
        CardTitleLead(info)
        Spacer(Modifier.height(Dim.headerGap))
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            info.steps.forEachIndexed { i, s ->
                val address = s.kind == "address"
                // Steps after the action steps count as done once every field is
                // filled; address steps only when ticked.
                val inTail = i >= actions.size
                // A tick always wins. Filled fields complete the tail steps but never an address
                // step, which stays open until ticked.
                val done = ticked[i] == true || (inTail && !address && filled)
                EntryBox() {
                    // The toggle stores the inverse of what is shown, so a tail step that counts
                    // as done because the fields are filled is stored as unticked.
                    StepEntryContent(s, i, done, address, ip, clip, ticked, c, ipBusyState, viaIp, hub, via)
                }
            }
            // An id with '#' is one of several accounts; let the user name it.
            if ('#' in id) {
                // The account name is stored in the draft under a reserved key, next to the
                // provider's own fields.
                val labelV = hub.draft["__label"] ?: ""
                LpField("Name for this account", labelV, { hub.draft["__label"] = it },
                    placeholder = "For example Work or Personal")
            }
            // A filled value shows as a box; tapping it turns it back into a field.
            shown.forEach { f ->
                val v = hub.draft[f.key] ?: ""; val src = source[f.key]
                // A value shows as a box only when it is non-blank and came from the clipboard or
                // a paste. Tapping drops the source but keeps the value, so it reappears as an
                // editable field.
                if (v.isNotBlank() && src != null) EntryBox(modifier = Modifier.clickable { source.remove(f.key) }) {
                    FieldLead(f, v, src)
                } else LpField(f.label, v, { hub.draft[f.key] = it; source.remove(f.key) },
                    secret = f.secret, placeholder = f.placeholder)
            }
            // Manual fallback when there is no watchable clipboard.
            if (shown.none { it.shape != null } && shown.isNotEmpty()) PillButton("Paste what I copied",
                LpIcons.copy, {
                    val r = ProviderPaste.parse(info, clip.getText()?.text.orEmpty())
                    r.values.forEach { (k, v) -> hub.draft[k] = v; source[k] = "found" }
                    // The problem is built from how many values were found against how many fields
                    // are shown. Partial results are still kept in the draft.
                    if (!r.complete) c.say(r.problem(r.values.size, shown.size).orEmpty(), true)
                }, Modifier.fillMaxWidth(), PillStyle.TONAL, busy = busy)
            if (hub.phase == DraftPhase.CHECKING) NoteLine("Asking ${info.name} one read-only question…", Lp.cyan, LpIcons.clock)
            if (hub.phase == DraftPhase.FAILED && hub.message.isNotBlank()) NoteLine(LinkRules.problem(info, hub.message, ip), Lp.red, LpIcons.warn)
            if (ok) {
                NoteLine("${hub.message}. Saved in LibreVault.", Lp.green, LpIcons.checkCircle)
                PillButton("Done", LpIcons.check, onDone, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
                LpSheet("${info.name} is linked", "Nice one!", onDone,
                    icon = LpIcons.checkCircle) { ProviderLinkSheet(info, onDone) }
            } else PillButton("Link ${info.name}", LpIcons.check, { hub.checkAndSave(id) },
                Modifier.fillMaxWidth(), PillStyle.POSITIVE, enabled = filled, busy = busy, busyLabel = "Checking…")
        }
    }
}

// The round step number, or a check once the step is done.
@Composable internal fun StepMark(n: Int, done: Boolean) {
    if (done) Box(Modifier.size(28.dp).clip(CircleShape).background(Lp.green), contentAlignment = Alignment.Center) {
        Icon(LpIcons.check, "Done", Modifier.size(17.dp), Color(0xFF06281B))
    } else Box(Modifier.size(28.dp).iconBoxFill(Lp.cyan, CircleShape), contentAlignment = Alignment.Center) {
        Text(n.toString(), color = Lp.ink, style = chipText(13.sp, FontWeight.Bold))
    }
}

// One label and value; tapping the row runs the copy action.
@Composable internal fun SettingLine(label: String, value: String, copy: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
        .clickable(role = Role.Button, onClickLabel = "Copy $label") { copy() }
        .padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.weight(0.4f), color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        Text(value, Modifier.weight(0.6f),
            style = MaterialTheme.typography.bodySmall.copy(color = Lp.ink))
        Spacer(Modifier.width(6.dp))
        Icon(LpIcons.copy, null, Modifier.size(16.dp), Lp.cyan)
    }
}

/** Other ways to go when the Namecheap API can't be turned on. */
@Composable private fun NamecheapAlternatives(c: Controller) {
    val plans = c.domains.plans; val company = plans.hostName()
    // The domain being installed, if an install is running.
    val ins = c.installer; val d = ins.choice.domain.trim().takeIf { ins.active && it.isNotBlank() }
    LpCard { CardTitle(LpIcons.help, "Can't turn the API on?")
        NamecheapHelp(company)
        Spacer(Modifier.height(Dim.headerGap))
        TileGrid(2) { i ->
            // Cell 0: the plans' host company runs it; cell 1: an account of your own.
            if (i == 0) LinkTile({ BrandLogoCircle(company, 36.dp) },
                "${PlanCopy.viaName(company)} black box", "No trial, just costs",
                "Paid service", Lp.ink) { toManaged(plans, d, c, ins) }
            else LinkTile({ IconBubble(LpIcons.globe, Lp.cyan, 36.dp,
                round = false, ring = false, motif = true) },
                "A registry account", "Connect any provider", "Own account", Lp.cyan) { bySelf(d, c, plans, ins) }
        }
    }
}

@Composable private fun LinkTile(lead: @Composable () -> Unit, title: String, line: String,
    tag: String, tint: Color, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(Modifier.fillMaxSize().clip(shape).insetGlass(shape)
        .clickable(role = Role.Button, onClickLabel = title, onClick = onClick).padding(10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        lead(); Spacer(Modifier.height(8.dp))
        Text(title, maxLines = 2,
            style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.Bold))
        Text(line, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
        // Takes the leftover height, so the tag chip sits at the bottom of every tile in the grid.
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.height(8.dp))
        MetaChip(tag, null, tint)
    }
}

// Fills in the address to allow: the via server's when known, else one
// looked up in the background. Does nothing while a lookup is running.
internal fun findIp(viaIp: String?, hub: ProviderHub, c: Controller, busy: Boolean,
                   setBusy: (Boolean) -> Unit) {
    // busy is the value captured when the caller ran, so this guard only blocks lookups started
    // from an earlier composition.
    if (busy) return
    // A known via address is used directly, with no network lookup and no busy state.
    if (viaIp != null) {
        hub.draft["clientIp"] = viaIp
        return
    }
    setBusy(true); c.scope.launch {
        val r = withContext(c.p.io) { fetchPublicIp(c) }
        // Only a value that passes isAddress is stored, and it is trimmed first.
        if (LinkRules.isAddress(r)) hub.draft["clientIp"] = r.trim()
        else c.say("Couldn't find your address. Search \"what is my IP\" in a browser.", true)
        // Runs after both the stored and the failed result, so the busy state clears either way.
        setBusy(false)
    }
}

// Hands the domain's DNS to the host; without a domain, opens linking for that host.
private fun toManaged(plans: DomainPlans, d: String?, c: Controller, ins: Installer) {
    val hostId = plans.hostId
    // Without a host id this tile does nothing at all.
    if (hostId == null) return
    if (d == null) { c.providers.open(hostId); return }
    plans.choose(d, "managed", ins.domainServer)
    // Set after choose, so these choice values are the last ones written. The error is cleared so
    // the next screen starts without the old message.
    ins.choice.dns = hostId; ins.choice.move = true; ins.choice.error = ""
    c.screen = Screen.Doors
}

// Keeps the domain's DNS in the user's own hands; without a domain, opens the providers list.
private fun bySelf(d: String?, c: Controller, plans: DomainPlans, ins: Installer) {
    if (d == null) { c.screen = Screen.Providers; return }
    plans.choose(d, "self", ins.domainServer)
    // Unlike the managed path, this leaves any earlier choice error in place.
    ins.choice.dns = "manual"; ins.choice.move = false
    c.screen = Screen.Doors
}

// The provider's logo in the page header.
@Composable private fun HeaderLead(info: ProviderInfo) {
    ProviderLogo(info.id, 36.dp, info.name)
}

// Shown while previews or the sandbox are on: sends the Namecheap calls to its sandbox or to the
// live API.
@Composable private fun NamecheapLead(c: Controller) {
    ToggleRow("Use the Namecheap sandbox", "Calls go to Namecheap's test system, not your live account.",
        c.settings.namecheapSandbox) { c.providers.setNamecheapSandbox(it) }
}

// What the company is, under the card title.
@Composable private fun CardTitleLead(info: ProviderInfo) {
    val about = info.about ?: info.tagline ?: return
    Text(about, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
}

// A filled value: its label, the value (hidden when secret) and where it came from.
@Composable private fun FieldLead(f: SecretField, v: String, src: String) {
    Text(f.label, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
    Text(if (f.secret) "•".repeat(minOf(v.length, 12)) else v, color = Lp.ink,
        fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
    Text(if (src == "clipboard") "From the clipboard · tap to change" else "Found in what you pasted · tap to change",
        style = MaterialTheme.typography.bodySmall, color = Lp.faint)
}

// The linked sheet: what the app can now do with the provider, and Done.
@Composable private fun ProviderLinkSheet(info: ProviderInfo, onDone: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        for ((job, line) in info.canNow) NoteLine("${job.title}: $line", Lp.green, LpIcons.checkCircle)
        PillButton("Done", LpIcons.check, onDone, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
}

// Why the API may stay off, under the alternatives' title.
@Composable private fun NamecheapHelp(company: String) {
    Text("Namecheap turns its API on only for accounts that qualify. Without it, $company can look " +
        "after the domain's DNS for you, or you can use an account at another registry.",
        style = MaterialTheme.typography.bodySmall, color = Lp.muted)
}

// A company's logo in a circle; a lettermark when there is no logo for it.
@Composable private fun BrandLogoCircle(name: String, size: Dp) {
    ProviderLogo(name, size, name, Modifier.clip(CircleShape))
}

// Wording for the plans.
private object PlanCopy {
    /** The possessive of a company name: "Njalla's", "Gandi's", "Hostens'". */
    fun viaName(name: String): String = if (name.endsWith("s")) "$name'" else "$name's"
}

// An icon on a tinted disc, or a rounded square when not [round]; [ring] adds the edge line and
// [motif] uses the skin's chip art when the brand has one.
@Composable private fun IconBubble(icon: ImageVector, tint: Color, size: Dp, round: Boolean = true,
                                   ring: Boolean = true, motif: Boolean = false) {
    val shape = if (round) CircleShape else RoundedCornerShape(size * 0.28f)
    val fill = when {
        motif -> Modifier.chipFill(tint, shape)
        ring -> Modifier.iconBoxFill(tint, shape)
        else -> Modifier.clip(shape).background(solidTint(tint, Look.palette))
    }
    Box(Modifier.size(size).then(fill), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(size * 0.5f), tint = chipInk(tint, Look.palette))
    }
}
