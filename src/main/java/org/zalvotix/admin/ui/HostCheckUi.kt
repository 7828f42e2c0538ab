/*
 * Compose views that show a server's mail and hosting checks, read from the controller's hostCheck
 * hub, and offer a fix for each problem. MailAppChecks starts a refresh when the hub has no mail
 * result for the server or calls it stale, then picks its status from the hub's phase and mail
 * maps. EmailRows turns a HostMail result into HostRow entries and gives a row a fix block only
 * when its verdict is PROBLEM. MoveTargetCheck shows a MoveHostCheck that its caller passes in.
 * AppGateSheet shows the hub's pending gate and reports the user's choice back through answerGate.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.CompanyMail
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Delisting
import org.zalvotix.admin.app.HostLook
import org.zalvotix.admin.app.HostMail
import org.zalvotix.admin.app.HostPhase
import org.zalvotix.admin.app.MailPolicy
import org.zalvotix.admin.app.MoveHostCheck
import org.zalvotix.admin.app.Verdict
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

/** The colour each verdict wears. */
fun lookTint(l: HostLook): Color = when (l) {
    HostLook.GOOD -> Lp.green
    HostLook.PROBLEM -> Lp.amber
    HostLook.UNKNOWN -> Lp.faint
}

/** The mark each verdict wears at the end of a row. */
private fun lookMark(l: HostLook): ImageVector = when (l) {
    HostLook.GOOD -> LpIcons.check
    HostLook.PROBLEM -> LpIcons.alert
    HostLook.UNKNOWN -> LpIcons.clock
}

/** Title, detail line and tags, with the verdict mark at the edge when there are no tags, and an optional fix below. */
@Composable
fun HostRow(
    icon: ImageVector,
    title: String,
    line: String?,
    look: HostLook,
    tags: List<Pair<String, Color>> = emptyList(),
    fix: (@Composable ColumnScope.() -> Unit)? = null,
) = EntryBox {
    // The badge always takes the verdict's colour, so a row reads green, amber or faint even when
    // tags hide the end mark.
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBadge(icon, lookTint(look), 36.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width the badge and the optional mark leave.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(title, maxLines = 2, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
            // A null or blank line draws nothing. With a PROBLEM verdict the line is amber, and
            // with any other verdict it is faint.
            line?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = if (look == HostLook.PROBLEM) Lp.amber else Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
            if (tags.isNotEmpty()) ChipRow { tags.forEach { (label, tint) -> Chip(label, tint) } }
        }
        // The verdict mark and the tags never share a row: the mark is drawn only when there are
        // no tags.
        if (tags.isEmpty()) {
            Spacer(Modifier.width(8.dp))
            Icon(lookMark(look), null, Modifier.size(20.dp), lookTint(look))
        }
    }
    // Callers pass null when there is nothing to fix, so no padded empty column appears under the
    // row.
    fix?.let {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
            content = it,
        )
    }
}

/** The mail checks for one server in a card. Renders nothing when the server can't be checked. */
@Composable
fun MailAppChecks(c: Controller, s: Server) {
    val hub = c.hostCheck
    // This returns before any state is read or any effect is launched, so a server the hub can't
    // use gets no card and no refresh.
    if (!hub.canUse(s)) return
    // The effect is keyed on the server id, so it runs when the card enters composition or the id
    // changes, not on every recomposition. It refreshes only when no mail result is stored or the
    // result is stale.
    LaunchedEffect(s.id) { if (hub.mail[s.id] == null || hub.stale(s)) hub.refresh(s) }
    // A server with no recorded phase is shown as still checking.
    val phase = hub.phases[s.id] ?: HostPhase.CHECKING
    val mail = hub.mail[s.id]
    // Resource problems are left out of this count.
    val bad = hub.problems(s) - hub.resourceProblems(s)
    // A stored mail result wins over the phase. For example, with 3 problems of which 1 is a
    // resource problem, bad is 2 and the status is plural(2, ...). The phase matters only while no
    // mail result is stored.
    val status = when {
        mail != null -> if (bad > 0) plural(bad, "thing to fix", "things to fix") else "Nothing to fix"
        phase == HostPhase.OLD -> "Not checked yet"
        phase == HostPhase.FAILED -> "Couldn't check"
        else -> "Checking…"
    }
    PageCard(
        LpIcons.mail,
        "Email on this server",
        status,
        action = { RefreshButton("Check again") { hub.refresh(s) } },
        dev = "${Brand.name} asks this server whether it can send and receive email. Green is fine, amber has one fix under it, grey could not be checked. It checks that the hosting company lets mail out, that other servers can reach port 25, that the reverse name matches, and that the address is not on a blocklist.",
    ) {
        // This uses the same order as the status, so the subtitle and the body always agree.
        when {
            mail != null -> EmailRows(c, s, mail)
            phase == HostPhase.OLD -> NoteLine("Update ZalvoTix on this server to check.", Lp.faint, LpIcons.update)
            phase == HostPhase.FAILED -> NoteLine("${s.name} didn't answer. Check that it is on, then check again.", Lp.amber, LpIcons.warn)
            else -> LoadingLine("Looking at this server…")
        }
    }
}

/** Whether the target server can take the apps being moved. The move is allowed either way. */
@Composable
fun MoveTargetCheck(c: Controller, target: Server, chk: MoveHostCheck?, busy: Boolean) {
    c.hostCheck
    LpCard {
        CardTitle(
            LpIcons.server,
            "Can ${target.name} take it?",
            when {
                // A missing result or the caller's busy flag shows as checking before known or
                // clean is looked at. An unknown result is reported before a clean one.
                chk == null || busy -> "Checking…"
                !chk.known -> "Not checked"
                chk.clean -> "Looks fine"
                else -> "Worth a look"
            },
        )
        Column(Modifier.padding(top = Dim.headerGap), verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            when {
                chk == null || busy -> LoadingLine("Asking ${target.name}…")
                !chk.known -> NoteLine("${target.name} couldn't be checked. You can still move.", Lp.faint, LpIcons.clock)
                chk.clean -> NoteLine("${target.name} can take these apps.", Lp.green, LpIcons.check)
                else -> {
                    // Each problem app becomes one amber row, with all of its reasons joined by
                    // single spaces into the detail line.
                    chk.problems.forEach { p ->
                        HostRow(LpIcons.alert, p.app.replaceFirstChar { it.uppercase() }, p.reasons.joinToString(" "), HostLook.PROBLEM)
                    }
                    // Mail rows appear only when the check flags a mail problem and also carries a
                    // mail result. onlyProblems hides the mail checks that passed.
                    if (chk.mailProblem) chk.mail?.let { EmailRows(c, target, it, onlyProblems = true) }
                    NoteLine("You can still move. Fix these first if you can.", Lp.faint, LpIcons.infoCircle)
                }
            }
        }
    }
}

/**
 * The mail checks as rows: sending out, reachability, reverse name and blocklists, each problem
 * with its fix under it. With [onlyProblems], only the rows that need a fix are shown.
 */
@Composable
fun EmailRows(c: Controller, s: Server, m: HostMail, onlyProblems: Boolean = false) {
    val hub = c.hostCheck
    // The hosting company picks the CompanyMail entry. policeRequests is non-null only when that
    // entry's policy is ON_REQUEST, and only then is the request link offered.
    val company = c.hostingOf(s).company
    val maker = CompanyMail.of(company?.id)
    val policeRequests = maker?.takeIf { it.policy == MailPolicy.ON_REQUEST }

    // In the full list every check is drawn. With onlyProblems, a check appears only if its
    // verdict is PROBLEM; the same rule is repeated for the reverse name and the blocklists below.
    if (!onlyProblems || m.outbound.look == HostLook.PROBLEM) HostRow(
        LpIcons.mail,
        "Sending email out",
        when (m.outbound.look) {
            HostLook.GOOD -> "Mail can leave this server"
            HostLook.PROBLEM -> "Your hosting company blocks email from this server"
            // An unknown verdict shows the check's own detail, or "Not checked" when that detail
            // is blank.
            HostLook.UNKNOWN -> m.outbound.detail.ifBlank { "Not checked" }
        },
        m.outbound.look,
        fix = if (m.outbound.look != HostLook.PROBLEM) null else {
            {
                // The first fix opens the installer on the mail kind. The request link is added
                // only when both the ON_REQUEST entry and the company are known.
                PillButton(
                    "Send mail through LibrePost",
                    LpIcons.mail,
                    { c.installer.openKind(AddKind.MAIL) },
                    Modifier.fillMaxWidth(),
                    style = PillStyle.POSITIVE,
                )
                if (policeRequests != null && company != null) {
                    LinkRow(LpIcons.external, "Or ask ${company.name} to allow email", tonal = true) {
                        c.openUrl(policeRequests.url)
                    }
                }
            }
        },
    )

    // Reachability from outside is shown only in the full list.
    hub.outside[s.id]?.let { if (!onlyProblems) HostRow(LpIcons.globe, "Reachable from outside", it.line, it.look) }

    val ptr = m.ptr
    // ptrWanted may be null, and then the manual instruction falls back to a generic mail name.
    val ptrWanted = hub.ptrWanted(s)
    if (!onlyProblems || ptr.look == HostLook.PROBLEM) HostRow(
        LpIcons.link,
        "Reverse name",
        when (ptr.look) {
            // A GOOD verdict with a blank name still reads as a match.
            HostLook.GOOD -> "Shown as ${ptr.name.ifBlank { "Matches" }}"
            HostLook.PROBLEM -> ptr.detail.ifBlank { "The reverse name doesn't match" }
            HostLook.UNKNOWN -> ptr.detail.ifBlank { "Not checked" }
        },
        ptr.look,
        fix = if (ptr.look != HostLook.PROBLEM) null else {
            {
                // When the hub can set the reverse name itself, one button does it. While the
                // server's fixing flag is true, the button reads "Fixing…" and is disabled, so a
                // second fix can't be started.
                if (hub.canFixPtr(s)) {
                    PillButton(
                        if (hub.fixing[s.id] == true) "Fixing…" else "Fix it",
                        LpIcons.check,
                        { hub.fixPtr(s) },
                        Modifier.fillMaxWidth(),
                        style = PillStyle.POSITIVE,
                        enabled = hub.fixing[s.id] != true,
                    )
                } else {
                    // Otherwise the user is told which address to set by hand and to what. The
                    // panel button appears only when the hosting entry has a panel URL.
                    NoteLine(
                        "Set the reverse name of ${ptr.ipv4.ifBlank { "this address" }} to ${ptrWanted ?: "your mail name"} in your hosting company's panel.",
                        Lp.amber, LpIcons.warn,
                    )
                    c.hostingOf(s).panel?.let { url ->
                        PillButton("Open the panel", LpIcons.external, { c.openUrl(url) }, Modifier.fillMaxWidth(), style = PillStyle.PRIMARY)
                    }
                }
            }
        },
    )
    // The hub's note for this server, coloured by the reverse name's verdict.
    hub.notes[s.id]?.let {
        NoteLine(it, if (ptr.look == HostLook.GOOD) Lp.green else Lp.amber, if (ptr.look == HostLook.GOOD) LpIcons.check else LpIcons.warn)
    }

    val lists = m.lists
    if (!onlyProblems || lists.look == HostLook.PROBLEM) HostRow(
        LpIcons.shield,
        "Blocklists",
        when (lists.look) {
            // coerceAtLeast(1) counts an empty checked list as one list, so it gets the same
            // wording as a single checked list, which the replace rewrites.
            HostLook.GOOD -> "Not on any of ${plural(lists.checked.size.coerceAtLeast(1), "list")}".replace("Not on any of 1 list", "Not on any list")
            // Every listed name is shown, comma separated, even though fewer removal buttons may
            // follow.
            HostLook.PROBLEM -> "Listed on ${lists.listed.joinToString(", ")}"
            HostLook.UNKNOWN -> "Not checked"
        },
        lists.look,
        fix = if (lists.look != HostLook.PROBLEM) null else {
            {
                // Removal pages for the lists that have one; at most three are offered.
                val delist = lists.listed.mapNotNull { n -> Delisting.page(n)?.let { n to it } }
                // When none of the listed names has a removal page, a general note takes the place
                // of the buttons.
                if (delist.isEmpty()) NoteLine("Ask each list to remove this address. Its own website says how.", Lp.amber, LpIcons.warn)
                // The cap applies after filtering. For example, five listed names of which two
                // have pages give two buttons, in listed order.
                delist.take(3).forEach { (n, url) -> PillButton("Ask $n to remove it", LpIcons.external, { c.openUrl(url) }, Modifier.fillMaxWidth(), style = PillStyle.PRIMARY) }
            }
        },
    )
}

/** Asks before an app is put on a server the checks say it may not suit. */
@Composable
fun AppGateSheet(c: Controller) {
    // Nothing is rendered while the hub holds no gate.
    val g = c.hostCheck.gate ?: return
    val no = g.verdict == Verdict.NO
    // The reasons and the optional mail note are merged and deduplicated, so a mail note equal to
    // a reason appears once.
    val reasons = (g.reasons + listOfNotNull(g.mailNote)).distinct()
    val app = g.app.replaceFirstChar { it.uppercase() }
    // Closing the sheet sends the same answer as "Not now".
    LpSheet(
        title = if (no) "$app doesn't fit" else "$app may be slow",
        sub = g.server.name,
        onClose = { c.hostCheck.answerGate(false, false) },
        icon = if (no) LpIcons.alert else LpIcons.warn,
    ) {
        reasons.forEach { Fact(it, LpIcons.warn, Lp.amber) }
        // With a NO verdict, declining is the primary button, and installing passes true as the
        // second argument. With any other verdict, installing passes false there.
        if (no) ButtonRow(
            listOf(
                Btn("Not now", LpIcons.check, PillStyle.PRIMARY, onClick = { c.hostCheck.answerGate(false, false) }),
                Btn("Install anyway", LpIcons.download, PillStyle.TONAL, onClick = { c.hostCheck.answerGate(true, true) }),
            ),
        ) else ButtonRow(
            listOf(
                Btn("Not now", LpIcons.x, PillStyle.PRIMARY, onClick = { c.hostCheck.answerGate(false, false) }),
                Btn("Install", LpIcons.download, PillStyle.POSITIVE, onClick = { c.hostCheck.answerGate(true, false) }),
            ),
        )
    }
}
