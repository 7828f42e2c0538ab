/*
 * Drives the DNS move of one domain in Compose. It draws a summary row for domain lists, a full
 * move screen, and one card for each stage of the move. moveStep turns the move's phase, whether
 * the move is confirmed and whether the source is linked into a 1-to-5 step counter. The header,
 * StepsCard, moveStepLine and the screen's choice of card all read that counter. The move itself
 * lives in c.domains (moves, moveConfirmed, linking), and the screen changes it only through hub
 * calls such as startMove, moveNow, checkMove and stopMove, then shows the new state when it
 * recomposes. State that belongs only to the screen is held with remember, keyed on the domain:
 * the hand-set name servers flag, the review's expand and confirm toggles, and the extra record
 * being typed.
 */
package org.zalvotix.admin.ui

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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.DomainsHub
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.UtcStamp
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * Where the move stands in the four-step plan, as a 1-based step counter. Drives
 * [moveStepLine]'s "Step N of 4" line (5 is the terminal "done", not a fifth step):
 *
 *  1. "Link the company" — the company keeping the records isn't linked yet.
 *  2. "Check the records" — linked; the records are being checked.
 *  3. "Move" — the move itself, up to the name-server change.
 *  4. "The internet catches up" — name servers changed.
 *  5. Done.
 *
 * [handSet] marks the name servers as already changed by hand, so the
 * SET_NAMESERVERS phase counts as step 4.
 */
fun moveStep(c: Controller, d: String, m: DnsMoveState?, handSet: Boolean = false): Int {
    val hub = c.domains
    // With no move record nothing is linked yet, so the flow starts at step 1. This is also what
    // shows before DomainMoveScreen's LaunchedEffect has started a move.
    if (m == null) return 1
    // A domain missing from moveConfirmed counts as unconfirmed, the same as false.
    val confirmed = hub.moveConfirmed[d] == true
    return when (m.phase) {
        MovePhase.DONE -> 5
        // Both phases pause the move at the target provider until the user acts, so they stay
        // inside step 3.
        MovePhase.CONFIRM_ORDER, MovePhase.NEEDS_COMPANY_PAGE -> 3
        MovePhase.SET_NAMESERVERS -> if (m.registrarDone || handSet) 4 else 3
        // Once the move is confirmed it shows as step 3.
        MovePhase.WORKING -> when {
            confirmed -> 3
            // Before confirmation, a linked records source for this host means the records are
            // being checked (step 2). Otherwise the move is still linking (step 1).
            hub.recordsSourceLinked(d, m.hostId) -> 2
            else -> 1
        }
        MovePhase.NEEDS_LINK -> 1
        MovePhase.REVIEW -> 2
        // A failure after confirmation stays at step 3. Before confirmation it falls back to step
        // 1.
        MovePhase.FAILED -> if (confirmed) 3 else 1
    }
}

/**
 * The "Step N of 4 · Plain label" line. 1-based so the counter matches
 * [moveStep]; the final step collapses to "Done".
 */
fun moveStepLine(c: Controller, m: DnsMoveState): String {
    // handSet isn't passed here, so in SET_NAMESERVERS this line says step 3 until registrarDone,
    // even where the screen header already says 4.
    val n = moveStep(c, m.domain, m)
    // moveStep returns 1 to 5, so only 5 reads Done. The else branch below covers step 4.
    return if (n >= 5) "Done" else {
        val label = when (n) {
            1 -> "Link the company that keeps the records"
            2 -> "Check the records"
            3 -> "Move"
            else -> "The internet catches up"
        }
        "Step $n of 4 · $label"
    }
}

/**
 * Row for an in-flight (or finished) DNS move of domain [d]. Shows the move's
 * progress, or a green check-circle once it is DONE, and opens
 * [Screen.DomainMove] on tap. Renders nothing when the domain has no move.
 */
@Composable
internal fun MoveRow(c: Controller, d: String) {
    val m = c.domains.moves[d] ?: return
    // The name comes from the controller's provider names, not from the catalogue lookup that
    // DomainMoveScreen tries first.
    val to = c.providers.displayName(m.hostId)
    val done = m.phase == MovePhase.DONE
    val icon = if (done) LpIcons.checkCircle else LpIcons.bothWays
    val title = if (done) "$d moved to $to" else "Moving $d to $to"
    // While the move runs, the subtitle is the step line, for example "Step 2 of 4 · Check the
    // records".
    val subtitle = if (done) "$to answers for it now" else moveStepLine(c, m)
    // Green when done, amber when failed, orange while in progress.
    val tone = when {
        done -> TileTone.GREEN
        m.phase == MovePhase.FAILED -> TileTone.AMBER
        else -> TileTone.ORANGE
    }
    // The tap opens the screen with the move's own hostId as the target.
    PageRow(
        icon = icon,
        title = title,
        subtitle = subtitle,
        tone = tone,
        onClick = { c.go(Screen.DomainMove(d, m.hostId)) },
    )
}

/** Screen that moves the DNS of domain [d] to the provider [toId], step by step. */
@Composable
fun DomainMoveScreen(c: Controller, d: String, toId: String) {
    val hub = c.domains
    // The value isn't used. Reading it is what makes the screen recompose.
    c.secretsRev // read so the screen recomposes when stored secrets change
    // This is null until a move exists. Every branch below accepts that, and moveStep shows step 1
    // for it.
    val m = hub.moves[d]
    val info = ProviderCatalogue.byId(toId)
    // The catalogue name comes first. Ids not in the catalogue fall back to the controller's
    // display name.
    val to = info?.name ?: c.providers.displayName(toId)
    // Keyed on d, so another domain starts with handSet false. The flag is lost when the screen
    // leaves composition.
    var handSet by remember(d) { mutableStateOf(false) }
    val step = moveStep(c, d, m, handSet)
    // A move starts only when this domain has none and no other move is running, so reopening a
    // move in progress doesn't restart it. The effect runs once per domain shown.
    LaunchedEffect(d) { if (hub.moves[d] == null && hub.runningMove() == null) hub.startMove(d, toId) }
    // Self-close 6s after Done.
    val doneAtOpen = remember(d) { m?.phase == MovePhase.DONE }
    // The 6s close only happens when DONE arrives while the user is watching. Reopening a finished
    // move keeps the page open.
    if (m?.phase == MovePhase.DONE && !doneAtOpen) {
        // After the delay, goBack runs only if a DomainMove screen is still showing, so any
        // navigation made in the meantime is kept.
        LaunchedEffect(d) { delay(6000); if (c.screen is Screen.DomainMove) c.goBack() }
    }
    Column(Modifier.fillMaxSize()) {
        Page {
            // The subtitle shows the step count only for steps 2 to 4. Step 1 has its own count in
            // StepsCard, and 5 means done.
            Header(
                "Move DNS to $to",
                d + (if (step in 2..4) " · Step $step of 4" else ""),
                { c.goBack() },
            )

            // weight(1f) gives the scrolling column whatever height the header leaves.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                // DONE and FAILED are tested before the step number, so those phases win over the
                // counter.
                val failed = m?.phase == MovePhase.FAILED
                when {
                    m?.phase == MovePhase.DONE -> {
                        DoneCard(c, d, to)
                    }
                    failed -> {
                        // The !! holds because failed can only be true when m is non-null. The
                        // same goes for the later branches, because moveStep returns 1 whenever m
                        // is null.
                        FailedCard(c, d, m!!, toId)
                    }
                    // Step 1 — link the provider, inline.
                    step == 1 -> {
                        // m may still be null here, and both StepsCard and LinkStep accept that.
                        StepsCard(c, d, m, to, step)
                        LinkStep(c, d, m, toId)
                    }
                    // Step 2 — review the move.
                    step == 2 -> ReviewStep(c, d, m!!, to)
                    // Later steps — move in progress.
                    else -> MovingStep(c, d, m!!, to, step) { handSet = true }
                }
            }
        }
    }
}

/**
 * Source name: a copyFrom other than "public" goes through the provider display names. Otherwise
 * the domain row's answeredBy is used, and last a generic phrase. For example, a public copy skips
 * straight to answeredBy.
 */
private fun fromName(c: Controller, d: String, m: DnsMoveState?): String =
  m?.copyFrom?.takeUnless { it == "public" }?.let { c.providers.displayName(it) }
    ?: c.domains.row(d)?.answeredBy ?: "the company that keeps them"

/**
 * The registrar from the domain row, shown through sellerName when that returns a name and
 * otherwise as stored. A missing row or registrar gives the generic text.
 */
private fun registrarName(c: Controller, d: String): String =
  c.domains.row(d)?.registrar?.let { sellerName(it) ?: it } ?: "your registrar"

/**
 * Card for step 1: a large mark for the current step, then all four steps, each marked against it,
 * with the source, target and registrar names filled in.
 */
@Composable
private fun StepsCard(c: Controller, d: String, m: DnsMoveState?, to: String, step: Int) {
  val from = fromName(c, d, m)
  val reg = registrarName(c, d)
  LpCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // StepMark gets the current step as both its own number and the step to compare against.
      StepMark(step, step, big = true)
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f)) {
        Text("Step $step of 4", style = MaterialTheme.typography.titleMedium, color = Lp.strong)
        Text(
          "Nothing changes until you confirm in step 3",
          style = MaterialTheme.typography.bodySmall, color = Lp.muted,
        )
      }
    }
    Spacer(Modifier.height(Dim.headerGap))
    // The order matches moveStep's numbering, so list index i is step i + 1.
    val rows = listOf(
      "Link $from" to "So every record can be read",
      "Check the records" to "The full list, before anything is copied",
      "Move" to "Copy to $to, then switch at $reg",
      "The internet catches up" to "A few hours · checked by itself",
    )
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
      rows.forEachIndexed { i, (t, s) ->
        // One entry per step, marked against the current step
        EntryBox() {
          Row(verticalAlignment = Alignment.CenterVertically) {
            StepMark(i + 1, step, false)
            Spacer(Modifier.width(12.dp))
            Column {
              Text(t, style = MaterialTheme.typography.titleSmall, color = Lp.strong)
              Text(s, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
            }
          }
        }
      }
    }
  }
}

/**
 * Inline link form for step 1. It appears only when the move is in NEEDS_LINK with a known source
 * provider; otherwise a loading line shows.
 */
@Composable
private fun LinkStep(controller: Controller, domain: String, m: DnsMoveState?, toId: String) {
    // Only a NEEDS_LINK move names the source to link. Any other phase, or a null move, falls to
    // the loading branch.
    val needing = m?.takeIf { it.phase == MovePhase.NEEDS_LINK }
    val from = needing?.copyFrom
    // Provider details come from the controller first, then the catalogue. If neither knows the
    // id, loading is shown.
    val provider = from?.let { controller.providers.info(it) ?: ProviderCatalogue.byId(it) }
    // Still reading the current provider.
    if (needing == null || from == null || provider == null) {
        // Shows the move's own message while it is WORKING, otherwise a default line naming the
        // domain.
        PageLoading(m?.takeIf { it.phase == MovePhase.WORKING }?.message
            ?: "Looking at who keeps the records of $domain…")
        return
    }
    // Reset the provider draft once per source provider.
    val draftFor = remember(from) {
        // These run inside remember, so the draft is reset during composition only when from
        // changes, not on every recomposition. The remembered value, from, is the key handed to
        // ProviderLinkCard.
        controller.providers.draft.clear()
        controller.providers.phase = DraftPhase.EDITING
        controller.providers.message = ""
        from
    }
    // When secrets aren't available, LibreVaultLine for the company key is shown above the form.
    if (!controller.secretsAvailable) LibreVaultLine(controller, "company key")
    // A non-null entry is shown as a note. It also hides the read button further down.
    val linkError = controller.domains.linking[from]

    // Show the link error right above the link action it relates to.
    if (linkError != null) LpCard { PageNote(LpIcons.clock, linkError, Lp.cyan) }

    // The edit callback puts the shared provider draft back into EDITING.
    ProviderLinkCard(
        controller, provider,
        draftFor,
        { controller.providers.phase = DraftPhase.EDITING },
        "Link ${provider.name}",
        "${provider.name} keeps the records today",
        LpIcons.link,
    )

    // Once linked, offer to read the records.
    if (controller.domains.host(from) != null && controller.domains.linking[from] == null) {
        // zoneReady chooses the path: reviewRecords when the zone is already read, otherwise
        // startMove again for the same host. needing is smart-cast non-null here because of the
        // early return above.
        PillButton(
            "Read the records", LpIcons.arrowRight,
            { if (needing.zoneReady) controller.domains.reviewRecords(domain, needing.hostId) else controller.domains.startMove(domain, needing.hostId) },
            Modifier.fillMaxWidth(), PillStyle.PRIMARY,
        )
    }
}

fun recordLine(d: String, r: RRset): String {
    // "@" stands for the domain itself. Other names are qualified with Zone.fqdn.
    val name = if (r.name == "@") d else Zone.fqdn(r.name, d)
    // Only the first value is used. Surrounding quotes are trimmed so TXT prefixes can match, and
    // a set with no values gives an empty string.
    val raw = r.values.firstOrNull().orEmpty().trim('"')
    // The prefix checks are case-sensitive and apply only to TXT records. A TXT value matching
    // none of them falls through to the plain value line.
    val label = if (r.type == "TXT") when {
        raw.startsWith("v=spf1") -> "mail rules (SPF)"
        raw.startsWith("v=DMARC1") -> "mail policy (DMARC)"
        raw.startsWith("v=DKIM1") -> "mail signature (DKIM)"
        raw.startsWith("v=STSv1") -> "mail security (MTA-STS)"
        else -> null
    } else null
    // trimEnd drops trailing dots from values such as CNAME targets. The "+N" suffix counts the
    // values after the first.
    return if (label != null) "$name · $label"
    else "$name → ${raw.trimEnd('.')}" + if (r.values.size > 1) " +${r.values.size - 1}" else ""
}

/** One record to be copied: its type, then the line [recordLine] makes of it. */
@Composable
private fun RecordEntry(r: RRset, d: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Tag(r.type, Lp.cyan, 22.dp)
        Spacer(Modifier.width(8.dp))
        // Two lines with an ellipsis keep long TXT values from making the row taller.
        Text(recordLine(d, r), style = MaterialTheme.typography.bodyMedium, color = Lp.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Review for step 2: lists the records found, lets the user add ones the list misses, and asks for
 * confirmation before the hub's moveNow.
 */
@Composable
internal fun ReviewStep(c: Controller, d: String, m: DnsMoveState, to: String) {
    val hub = c.domains
    // Outside REVIEW the records aren't ready yet, so only the move's message is shown.
    if (m.phase != MovePhase.REVIEW) { PageLoading(m.message); return }
    // Keyed on d, so these flags reset when the screen shows another domain.
    val allState = remember(d) { mutableStateOf(false) }
    val askState = remember(d) { mutableStateOf(false) }
    // "public" means the records were read from public DNS, not from a linked company. That case
    // shows as a warning, since some records can be missing.
    val isPublic = m.copyFrom == "public"
    val from = fromName(c, d, m)
    StatusCard(
        tone = if (isPublic) Tone.WARN else Tone.GOOD,
        title = when {
            m.records.isEmpty() -> "No records found"
            isPublic -> plural(m.records.size, "record") + " found in public DNS"
            else -> plural(m.records.size, "record") + " found at " + from
        },
        line = when {
            m.records.isEmpty() -> "There is nothing to copy."
            isPublic -> "Records public DNS can't show are not included. Check that nothing you use is missing."
            else -> "All of them will be copied to " + to + ". Mail, the website and every app name keep working."
        },
        icon = if (isPublic) LpIcons.alert else LpIcons.check,
    ) {
        // Only the first four records unless the list is expanded.
        val shown = if (allState.value) m.records else m.records.take(4)
        for (r in shown) EntryBox() { RecordEntry(r, d) }
        // The toggle appears only above four records. For example, 9 records show 4 rows plus
        // "Show all 9".
        if (m.records.size > 4) {
            // remember(allState) keeps the same click lambda across recompositions.
            EntryBox(
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(
                    role = Role.Button,
                    onClick = remember(allState) { { allState.value = !allState.value } },
                ),
            ) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(if (allState.value) "Show fewer" else "Show all " + m.records.size,
                        fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium, color = Lp.muted)
                }
            }
        }
        // A record the list misses (public DNS can't show every one) is added here, and copied along with the rest.
        val type = remember(d) { mutableStateOf("") }; val name = remember(d) { mutableStateOf("") }
        // said holds what hub.addMoveRecord returns. A non-null value is shown in red with a
        // warning icon, and null hides it.
        val value = remember(d) { mutableStateOf("") }; val said = remember(d) { mutableStateOf<String?>(null) }
        LpField("Type (A, AAAA, CNAME, MX, TXT)", type.value, { type.value = it }, Modifier.fillMaxWidth())
        LpField("Name (@ for $d itself)", name.value, { name.value = it }, Modifier.fillMaxWidth())
        LpField("Value", value.value, { value.value = it }, Modifier.fillMaxWidth())
        said.value?.let { NoteLine(it, Lp.red, LpIcons.warn) }
        // The typed fields aren't cleared after a call. Only said is updated.
        PillButton("Add a record", LpIcons.plus, { said.value = hub.addMoveRecord(d, type.value, name.value, value.value) },
            Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        // Continue only opens the confirm sheet. It is disabled while this domain is busy or any
        // move is running.
        PillButton(
            text = "Continue",
            icon = LpIcons.arrowRight,
            onClick = remember(askState) { { askState.value = true } },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY,
            enabled = !hub.moveBusy(d) && hub.runningMove() == null,
        )
    }
    if (askState.value) {
        // A non-null registrar means the hub can switch the name servers itself. Null gives the
        // wording for setting them by hand.
        val reg = hub.switchableRegistrar(d, m.hostId)
        val regName = reg?.let { c.providers.displayName(it) }
        ConfirmSheet(
            "Move $d to $to?",
            buildString {
                // With no records the domain is only added at the target. Otherwise the verb
                // follows the count: "is" for exactly one record, "are" for more.
                append(if (m.records.isEmpty()) "The domain is added at $to"
                       else "The " + plural(m.records.size, "record") + " " + (if (m.records.size == 1) "is" else "are") + " copied to $to and checked there")
                append(". ")
                append(if (regName != null) "Then $regName is told to use $to's name servers. " else "Then you set $to's name servers where you bought $d; this page shows them. ")
                append("A backup of the old records is kept, and Undo puts everything back.")
            },
            "Move it",
            "Cancel",
            remember(askState, hub, d) { { confirmMove(hub, d, askState) } },
            remember(askState) { { askState.value = false } },
            icon = LpIcons.bothWays,
        )
    }
}

/**
 * Steps 3 and 4: a checklist of the move's stages, with buttons for whatever the current phase
 * needs from the user.
 */
@Composable
private fun MovingStep(
    c: Controller, d: String, m: DnsMoveState, to: String, step: Int, onHandSet: () -> Unit
) {
    val hub = c.domains
    val scope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current
    val reg = registrarName(c, d)
    // The records count as copied only once the phase reaches SET_NAMESERVERS. Earlier phases show
    // that tick as pending.
    val copied = m.phase == MovePhase.SET_NAMESERVERS
    // True once the registrar switch done from here has finished. On the manual path it stays
    // false.
    val switched = m.registrarDone
    // Step 4: the new name servers are set and the move waits for the world to see them.
    val waiting = step == 4
    // Zero records map to null, so the tick reads "Records copied" instead of showing a count of
    // zero.
    val count = m.records.size.takeIf { it > 0 }
    val title = when {
        waiting -> "Waiting for the internet"
        m.phase == MovePhase.CONFIRM_ORDER -> "One free order at $to"
        m.phase == MovePhase.NEEDS_COMPANY_PAGE -> "One step at $to"
        else -> "Moving to $to"
    }
    // While an action runs, its busy text takes priority over the phase message.
    val line = when {
        waiting -> "$to answers already. Most places switch within a few hours."
        m.busy.isNotEmpty() -> m.busy
        m.phase == MovePhase.WORKING -> m.message
        // Manual path: the registrar can't be switched from here, so the user is told to set the
        // name servers themselves.
        copied && !m.registrarCan -> "Set $to's name servers where you bought $d."
        else -> m.message
    }

    LpCard(Modifier, true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(40.dp).iconBoxFill(Lp.orange, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner shows while busy, working or waiting. Otherwise a still icon is
                // shown.
                if (m.busy.isEmpty() && m.phase != MovePhase.WORKING && !waiting) {
                    Icon(LpIcons.bothWays, null, Modifier.size(20.dp), chipInk(Lp.orange, Look.palette))
                } else {
                    LoadingDot(size = 20.dp)
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = Lp.strong, style = MaterialTheme.typography.titleMedium)
                Text(line, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(Dim.headerGap))
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            // A public source had nothing to link, so it gets no linked tick.
            if (m.copyFrom != "public") {
                MoveTick(true, false, "${fromName(c, d, m)} linked")
            }
            // This tick spins while the phase is WORKING and the records aren't copied yet.
            MoveTick(
                copied, !copied && m.phase == MovePhase.WORKING,
                "${count?.let { "${plural(it, "record")} copied" } ?: "Records copied"} and checked at $to",
                if (copied) "Backup kept" else null,
            )
            when (m.phase) {
                MovePhase.CONFIRM_ORDER -> {
                    Facts(m.message + " The basket was priced first and costs nothing. Nothing is ordered until you press the button.")
                    // The move stays in CONFIRM_ORDER until one of these hub calls moves it on.
                    ButtonRow(
                        listOf(
                            Btn("Create it (free)", LpIcons.check, PillStyle.POSITIVE) { hub.confirmOrder(d) },
                            Btn("Not now", LpIcons.x, PillStyle.PRIMARY) { hub.cancelOrder(d) },
                        )
                    )
                }
                MovePhase.NEEDS_COMPANY_PAGE -> {
                    NoteLine(m.message, Lp.amber, LpIcons.infoCircle)
                    // The page button appears only when the move carries a link.
                    m.link?.let {
                        PillButton("Open $to's page", LpIcons.external, { c.openUrl(it, true) },
                            Modifier.fillMaxWidth(), PillStyle.PRIMARY)
                    }
                    // Runs the move again once the user says the step at the provider is done.
                    PillButton("I've done it, continue", LpIcons.check, { hub.startMove(d, m.hostId) },
                        Modifier.fillMaxWidth(), PillStyle.POSITIVE)
                }
                else -> Unit
            }
            // Registrar path: the hub can change the name servers itself.
            if (copied && m.registrarCan) {
                // The registrar message shows only before the switch. It counts as a problem
                // unless it starts with "Put back".
                MoveTick(
                    switched, m.busy.isNotEmpty(), "Name servers switched at $reg",
                    m.registrarMessage.takeIf { it.isNotBlank() && !switched },
                    m.registrarMessage.isNotBlank() && !switched && !m.registrarMessage.startsWith("Put back"),
                )
                // The switch button is hidden while any action is busy, so it can't be pressed
                // twice while a switch runs.
                if (!switched && m.busy.isEmpty()) {
                    PillButton("Switch at $reg", LpIcons.bolt, { hub.setAtNamecheap(d) },
                        Modifier.fillMaxWidth(), PillStyle.POSITIVE)
                }
            }
            // Manual path: shown until handSet moves the step to 4.
            if (copied && !m.registrarCan && !waiting) {
                MoveTick(false, false, "Name servers set at $reg",
                    "Sign in there, find the name servers of $d (often under Nameservers), choose custom and enter these.")
                // With no name servers listed, the button below stays disabled because its enabled
                // flag is nameservers.isNotEmpty().
                if (m.nameservers.isEmpty()) {
                    NoteLine("$to has not given them yet. Check again in a moment.", Lp.amber, LpIcons.clock)
                }
                for (ns in m.nameservers) {
                    // Each name server gets its own box. The clipboard manager is passed along for
                    // copying.
                    EntryBox() { ManagedChecklistNameServersContent(listOf(ns), clip, c) }
                }
                // onHandSet sets the screen's handSet flag, which makes moveStep return 4 for this
                // phase.
                PillButton("I've set them", LpIcons.check, onHandSet, Modifier.fillMaxWidth(),
                    PillStyle.POSITIVE, m.nameservers.isNotEmpty())
            }
            if (waiting) {
                if (!m.registrarCan) {
                    MoveTick(true, false, "Name servers set at $reg")
                }
                // Negative check counts show as zero. The last-check time is the last five
                // characters of UtcStamp.stamp, shown only when checkedAt is positive.
                MoveTick(false, true, "The internet catches up",
                    "Checked ${plural(m.checks.coerceAtLeast(0), "time")}${
                        m.checkedAt.takeIf { it > 0L }?.let { ", last at ${UtcStamp.stamp(it).takeLast(5)}" }.orEmpty()
                    } \u00b7 checked every minute")
                // Undo is offered only when the registrar switch was done from here.
                val undo = m.registrarCan && switched
                ButtonRow(
                    listOfNotNull(
                        Btn("Check now", LpIcons.refresh, PillStyle.PRIMARY, m.busy.isEmpty()) {
                            // checkMove runs in this composable's scope, so it is cancelled if the
                            // screen leaves composition.
                            scope.launch { hub.checkMove(d) }
                        },
                        if (undo) {
                            Btn("Undo the move", LpIcons.arrowLeft, PillStyle.DANGER, m.busy.isEmpty()) {
                                hub.undoAtNamecheap(d)
                            }
                        } else null,
                    )
                )
            }
            // A move waiting on the name servers can be given up while nothing was switched here.
            if (copied && !switched && m.busy.isEmpty()) PillButton("Stop the move", LpIcons.x,
                { hub.stopMove(d); c.goBack() }, Modifier.fillMaxWidth(), PillStyle.TONAL)
        }
    }
}

/** Shows one move step beside its state — done, running, needing a look, or still waiting. */
@Composable
private fun MoveTick(done: Boolean, running: Boolean, title: String, line: String? = null, problem: Boolean = false) {
    EntryBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                // Order of precedence: done, then running, then problem. A step in none of these
                // states gets an empty inset circle.
                when {
                    done -> Box(Modifier.size(28.dp).iconBoxFill(Lp.green, CircleShape), contentAlignment = Alignment.Center) {
                        Icon(LpIcons.check, "Done", Modifier.size(16.dp), tint = chipInk(Lp.green, Look.palette))
                    }
                    running -> Box(Modifier.size(28.dp).iconBoxFill(Lp.orange, CircleShape), contentAlignment = Alignment.Center) {
                        LoadingDot(size = 16.dp)
                    }
                    problem -> Box(Modifier.size(28.dp).iconBoxFill(Lp.amber, CircleShape), contentAlignment = Alignment.Center) {
                        Icon(LpIcons.alert, "Needs a look", Modifier.size(16.dp), tint = chipInk(Lp.amber, Look.palette))
                    }
                    else -> Box(Modifier.size(28.dp).insetGlass(CircleShape))
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The title is dark only when done or running. A pending step's title is muted.
                Text(
                    title,
                    color = if (done || running) Lp.ink else Lp.muted,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                // The second line is drawn only when it isn't blank, and it turns amber for a
                // problem.
                if (!line.isNullOrBlank()) {
                    Text(
                        line,
                        color = if (problem) Lp.amber else Lp.faint,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

// Shown when a domain move has finished: offers to turn on DNSSEC or return to the domain.
@Composable
private fun DoneCard(c: Controller, d: String, to: String) {
    PageState(
        LpIcons.check,
        "Moved to $to",
        "$to now answers for $d. DNSSEC can be turned on next.",
        Lp.Green,
    ) {
        // Turn on DNSSEC sets c.screen straight to the domain's dnssec part, while Back uses
        // goBack.
        ButtonRow(
            listOf(
                Btn(
                    "Turn on DNSSEC",
                    LpIcons.shield,
                    PillStyle.POSITIVE,
                ) { c.screen = Screen.DomainPart(d, "dnssec") },
                Btn("Back to the domain", LpIcons.arrowLeft, PillStyle.PRIMARY) { c.goBack() },
            ),
        )
    }
}

// Shown when a domain move has stopped: either asks for the domain at the target or
// offers to retry the move or return to the domain.
@Composable
private fun FailedCard(
    c: Controller,
    d: String,
    m: DnsMoveState,
    toId: String,
) {
    // If the target wouldn't add the domain, the user gets the dedicated card quoting the
    // provider's reply. Other failures get the generic stop card.
    if (m.needsDomain) {
        NeedsDomainCard(c, d, toId, m.said)
        return
    }
    PageState(LpIcons.warn, "The move stopped", m.message, Lp.Red) {
        // Try again is disabled while any move is running. Stop ends the move in the hub, then
        // leaves the screen.
        ButtonRow(
            listOf(
                Btn(
                    "Try again",
                    LpIcons.refresh,
                    PillStyle.PRIMARY,
                    c.domains.runningMove() == null,
                ) { c.domains.startMove(d, toId) },
                Btn("Stop the move", LpIcons.x, PillStyle.TONAL) { c.domains.stopMove(d); c.goBack() },
                Btn("Back to the domain", LpIcons.arrowLeft, PillStyle.TONAL) { c.goBack() },
            ),
        )
    }
}

@Composable
private fun NeedsDomainCard(c: Controller, d: String, toId: String, said: String = "") {
    val info = ProviderCatalogue.byId(toId)
    val to = info?.name ?: c.providers.displayName(toId)

    // Read the secrets revision, then start the move once the stored key differs from the one
    // held when the card first appeared for this domain and no move is running.
    c.secretsRev
    // The token stored for the target provider, or null when none is stored.
    val haveKey = c.providers.stored(toId)?.get("token") as String?
    val hadKeyAtArrival = remember(d) { haveKey }
    // Keyed on haveKey, so it runs again whenever the stored token changes. Connecting with a new
    // key makes it differ from hadKeyAtArrival, and the move starts without a button press.
    LaunchedEffect(haveKey) {
        if (haveKey != hadKeyAtArrival && c.domains.runningMove() == null) {
            c.domains.startMove(d, toId)
        }
    }
    // The provider's own reply is quoted, trimmed and without trailing dots, only when it isn't
    // blank.
    StatusCard(
        Tone.WARN,
        "$to needs one more step",
        "$to would not add $d with the key ${Brand.name} holds." +
            (if (said.isNotBlank()) " $to said: \"${said.trim().trimEnd('.')}\"." else "") +
            " Do one of these, then the move carries on.",
        LpIcons.warn,
        info =
            "$to only lets a key add domains when you allow it. You can add $d yourself, " +
                "once, or give ${Brand.name} a key that may. Nothing has changed at $to or " +
                "at your registrar yet.",
        guide = "https://docs.example/using/connect-desec/#if-the-move-stops-at-step-3"
    )

    EntryBox() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Add $d on $to yourself",
                style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
                modifier = Modifier.weight(1f)
            )
            Tag("Recommended", Lp.green)
        }
        VSpace(8)
        // Four steps: 1 and 4 have buttons here, while 2 and 3 show only an icon for what to do at
        // the provider.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NumberedStep("1", "Open $to and log in", null) { openAndLogIn(to, c) }
            NumberedStep("2", "Press + (Add domain)", null) { pressAddDomainContent() }
            NumberedStep("3", "Type $d exactly", null) { typeDomainContent() }
            NumberedStep("4", "Come back and press Check again", null) { comeBackAndCheck(c, d, toId) }
        }
    }

    EntryBox() {
        Text(
            "Use a key that can add domains",
            style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold)
        )
        VSpace(8)
        // Steps 1 and 3 have buttons, and step 2 shows only an icon.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NumberedStep("1", "At $to, open Token management", null) { openTokenManagement(to, c) }
            NumberedStep(
                "2",
                "Create a token and tick Can create domains",
                "Leave any domain limit off, or it still can't add one."
            ) { tokenCanCreateContent() }
            NumberedStep(
                "3",
                "Connect $to again with it",
                "The move carries on from here."
            ) { connectAgain(c, toId) }
        }
    }

    PillButton(
        "Back to the domain",
        LpIcons.arrowLeft,
        { c.goBack() },
        Modifier.fillMaxWidth(),
        PillStyle.TONAL
    )
}

// "Move it" on the review's confirm sheet: the sheet closes, then the records are copied and the
// move goes on.
private fun confirmMove(hub: DomainsHub, d: String, askState: MutableState<Boolean>) {
    // The sheet closes before moveNow, so it is already gone while the move starts.
    askState.value = false
    hub.moveNow(d)
}

// The steps' ends in NeedsDomainCard: a button where the step has one thing to press here, else
// the mark of what to do there.

/** Opens [to]'s site, to log in. */
@Composable
private fun openAndLogIn(to: String, c: Controller) {
    // Looks the provider up in the catalogue by display name. No match or no signUpUrl draws no
    // button.
    val url = ProviderCatalogue.all.firstOrNull { it.name == to }?.signUpUrl ?: return
    PillButton("Open", LpIcons.external, { c.openUrl(url) }, Modifier, PillStyle.TONAL, compact = true)
}

@Composable
private fun pressAddDomainContent() {
    Icon(LpIcons.plus, null, Modifier.size(18.dp), tint = Lp.faint)
}

@Composable
private fun typeDomainContent() {
    Icon(LpIcons.keyboard, null, Modifier.size(18.dp), tint = Lp.faint)
}

/** Checks again: the move starts over with the domain now at [toId]. */
@Composable
private fun comeBackAndCheck(c: Controller, d: String, toId: String) {
    // Starts the move again for toId, so the hub retries adding the domain now that the user has
    // added it at the provider.
    PillButton("Check again", LpIcons.refresh, { c.domains.startMove(d, toId) }, Modifier, PillStyle.PRIMARY, compact = true)
}

/** Opens [to]'s token page, the connect step that tells of Token management. */
@Composable
private fun openTokenManagement(to: String, c: Controller) {
    // Finds the provider's connect step whose detail mentions Token management. No match, or no
    // url on it, draws no button.
    val url = ProviderCatalogue.all.firstOrNull { it.name == to }?.steps
        ?.firstOrNull { "Token management" in it.detail }?.url ?: return
    PillButton("Open", LpIcons.external, { c.openUrl(url) }, Modifier, PillStyle.TONAL, compact = true)
}

@Composable
private fun tokenCanCreateContent() {
    Icon(LpIcons.check, null, Modifier.size(18.dp), tint = Lp.faint)
}

/** Opens the connect sheet of [toId], to paste the new key. */
@Composable
private fun connectAgain(c: Controller, toId: String) {
    // Opens the provider's connect flow by id. A new token stored there changes haveKey in
    // NeedsDomainCard, and that restarts the move.
    PillButton("Connect", LpIcons.link, { c.providers.open(toId) }, Modifier, PillStyle.PRIMARY, compact = true)
}
