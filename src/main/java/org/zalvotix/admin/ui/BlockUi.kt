/*
 * Compose sheets for seeing, making and removing address blocks on one server, all driven by the
 * shared state in c.blocks. BlocksSheet reads per-server maps keyed by s.id (shown, lists, errors,
 * result, busy) and stacks a detail sheet for a server ban (Block) or for one of this app's own
 * blocks (ManualBlock) on top, chosen by local state. BlockFormSheet runs validate, then guard,
 * then block, in that order, inside a coroutine. FailedLoginsSheet lists failed logins per address
 * and can open the form with that address. After an unblock, both detail sheets call load(s) and
 * then find their item again by id in the fresh list.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.Block
import org.zalvotix.admin.health.BlockDuration
import org.zalvotix.admin.health.BlockState
import org.zalvotix.admin.health.Blocks
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Server

// Blocked addresses: the server's active bans and the blocks this app made.

// The duration choices as PickOptions for the picker, built on each read.
private val durationOptions: List<PickOption<BlockDuration>>
    get() = BlockDuration.values().map {
        // A getter, so the list is rebuilt on every read; FOREVER gets the lock icon and every
        // other duration the clock.
        PickOption(
            it, it.title,
            if (it == BlockDuration.FOREVER) LpIcons.lock else LpIcons.clock
        )
    }

// "Blocked addresses": the server's bans and this app's own, each opening a sheet of its own.
@Composable
fun BlocksSheet(c: Controller, s: Server) {
    val self = c.blocks
    val scope = rememberCoroutineScope()
    // Null means nothing has loaded for this server yet; an empty list means it loaded and the
    // server has no bans. The branches at the end of the sheet tell these apart.
    val shown = self.shown[s.id]
    // With no list loaded for this server, unblocking counts as not allowed.
    val canUn = self.lists[s.id]?.canUnblock ?: false
    // Read once per composition, so every end time in both lists and in the detail sheets is
    // measured from the same instant.
    val now = c.p.now()
    val mine = self.mineFor(s)
    // Keyed by s.id: when the server changes, the open detail, the "don't block again" choice and
    // the error all start over.
    var detail by remember(s.id) { mutableStateOf<Block?>(null) }
    var manDetail by remember(s.id) { mutableStateOf<ManualBlock?>(null) }
    var allowAgain by remember(s.id) { mutableStateOf(false) }
    var error by remember(s.id) { mutableStateOf("") }
    // The refresh action only launches load(s); the remember keys keep the same lambda objects
    // across recompositions.
    LpSheet(
        title = "Blocked addresses",
        sub = s.name,
        onClose = remember(self) { { self.close() } },
        actions = { TouchIconButton(remember(scope, self, s) { { scope.launch { self.load(s) } } }) { Icon(LpIcons.update, null, tint = Lp.coral) } },
        icon = LpIcons.shield
    ) {
            // A load error is held back while only this app's own blocks are known.
            self.errors[s.id]?.takeIf { mine.isEmpty() || shown != null }?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
            self.result[s.id]?.let { NoteLine(it, Lp.green, LpIcons.checkCircle) }
            if (error.isNotBlank()) NoteLine(error, Lp.amber, LpIcons.warn)
            // The "more exposed" notice, with when it comes back where known.
            self.blocksWith(s)?.let { lead ->
                val open = self.comesBack(s)
                // Joins the lead and the return time with a middle dot, so a lead "A" and a return
                // "B" read "A · B"; with no return time only the lead shows.
                NoteLine(lead + (open?.let { " \u00b7 $it" } ?: ""), Lp.cyan, LpIcons.infoCircle)
            }
            // The way in to a new block, only where this server can block.
            if (self.canBlock(s)) {
                PillButton("Block an address", LpIcons.shield, { self.openForm(s) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
            }
            // How the blocks you make are kept in place.
            if (mine.isNotEmpty()) {
                // Shown only once you have blocks of your own; a pick goes straight to setMode for
                // this server.
                PickerRow("Keep them in place", "Keep blocks in place", modeOptions, self.mode(s)) {
                    self.setMode(s, it)
                }
            } else {
                // Without any blocks of your own, the capability note shows instead.
                c.caps.of(s)?.sudoNote?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
            }
            // YOUR blocks, in one card.
            if (mine.isNotEmpty()) {
                LpCard {
                    // The highlight compares by identity, so it marks the exact object held in
                    // manDetail.
                    mine.forEachIndexed { i, m ->
                        val hit = manDetail === m
                        // A tap clears any old error before opening this block's sheet.
                        Row(
                            Modifier.fillMaxWidth().background(if (hit) Lp.slateHover else Lp.slateInput)
                                .clickable { error = ""; manDetail = m }.padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Icon(LpIcons.shield, null, tint = Lp.coral, modifier = Modifier.size(16.dp))
                            Column(Modifier.weight(1f)) {
                                Text(m.address, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Lp.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // A blank reason falls back to "Blocked by you", the same fallback
                                // the detail sheet uses as its subtitle.
                                val sub = m.reason.ifBlank { "Blocked by you" }
                                Text("$sub · ${Blocks.endsText(m.until, now, "Until you unblock it")}", fontSize = 11.sp, color = Lp.mid, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Icon(LpIcons.chevron, null, tint = Lp.muted, modifier = Modifier.size(16.dp))
                        }
                        // Dividers go only between rows: with three blocks, rows 0 and 1 get one
                        // and the last does not.
                        if (i < mine.lastIndex) HorizontalDivider(color = Lp.border)
                    }
                }
            }
            // "Looking…" shows only while a load is running with no error; once loaded and empty,
            // "Nothing is blocked" appears only if you have no blocks of your own either, since
            // your card already shows otherwise.
            if (shown == null) {
                if (self.errors[s.id] == null && self.busy[s.id] == true) Fact("Looking…", LpIcons.clock)
            } else if (shown.isEmpty()) {
                if (mine.isEmpty()) Fact("Nothing is blocked right now.", LpIcons.check)
            } else {
                LpCard {
                    shown.forEachIndexed { i, b ->
                        val hit = detail === b
                        // mightBeYou entries are labelled YOU; every other entry is labelled
                        // CROWDSEC.
                        val leadIn = if (b.mightBeYou) "YOU" else "CROWDSEC"
                        Row(
                            Modifier.fillMaxWidth().background(if (hit) Lp.slateHover else Lp.slateInput)
                                .clickable { error = ""; allowAgain = false; detail = b }.padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Icon(LpIcons.shield, null, tint = Lp.coral, modifier = Modifier.size(16.dp))
                            Column(Modifier.weight(1f)) {
                                Text(b.address, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Lp.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // With an empty reason the string ends in "· "; trim drops that
                                // trailing space.
                                Text("$leadIn · ${b.reason}".trim(), fontSize = 11.sp, color = Lp.mid, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Icon(LpIcons.chevron, null, tint = Lp.muted, modifier = Modifier.size(16.dp))
                        }
                        if (i < shown.lastIndex) HorizontalDivider(color = Lp.border)
                    }
                }
            }
    }
    // Composed after the main sheet. Close and back do the same thing here: both clear manDetail.
    manDetail?.let { b ->
        val closeMan = { manDetail = null }
        LpSheet(
            title = b.address,
            sub = b.reason.ifBlank { "Blocked by you" },
            onClose = closeMan,
            onBack = closeMan,
            icon = LpIcons.shield
        ) {
            // Who set it, until when, on how many servers.
            Fact("Blocked by you" + (b.createdBy.takeIf { it.isNotBlank() }?.let { " on $it" } ?: ""), LpIcons.user)
            // The third argument is the wording endsText is given for this block's end.
            Fact(Blocks.endsText(b.until, now, "Until you unblock it"), LpIcons.clock)
            if (b.allServers) Fact("On all your servers", LpIcons.server)
            self.blocksWith(s)?.let { NoteLine(it, Lp.cyan, LpIcons.infoCircle) }
            // Where the block actually sits: a missing one says how it comes back,
            // a confirmed one says so.
            val where = self.state(s, b)
            // The hint follows the keep-in-place mode. Any mode other than AUTO or CHECK falls to
            // the manual wording.
            if (where == BlockState.MISSING) {
                val mode = when (self.mode(s)) { StepMode.AUTO -> " It is put back at the next check."; StepMode.CHECK -> " Check only: put it back yourself."; else -> " Manual: it is left alone." }
                NoteLine("Missing on ${s.name}.$mode", Lp.amber, LpIcons.warn)
                // Auto puts it back on its own at the next check: no button.
                if (self.mode(s) != StepMode.AUTO) {
                    // applyOne returning null is taken as success; anything else sets the error
                    // line.
                    PillButton("Put it back now", LpIcons.shield, {
                        scope.launch {
                            val ok = self.applyOne(s, b) == null
                            error = if (ok) "" else "Could not put it back."
                        }
                    }, Modifier.fillMaxWidth(), PillStyle.TONAL)
                }
            } else if (where == BlockState.DONE) {
                NoteLine("Done: ${s.name} is blocking it.", Lp.green, LpIcons.checkCircle)
            }
            // Exists only while this sheet is composed, so the confirm dialog starts closed each
            // time the sheet opens.
            var unblockMan by remember { mutableStateOf(false) }
            PillButton("Unblock", LpIcons.unlock, { unblockMan = true }, Modifier.fillMaxWidth(), PillStyle.DANGER)
            if (unblockMan) {
                ConfirmDialog(
                    "Unblock ${b.address}?",
                    b.address + " can reach " + (if (b.allServers) "your servers" else s.name) + " again.",
                    "Unblock",
                    {
                        // The dialog is dismissed before the coroutine starts, so it cannot be
                        // confirmed twice while the unblock runs.
                        unblockMan = false
                        scope.launch {
                            val ok = self.unblockMine(s, b) == null
                            self.load(s)
                            // On success the sheet closes. On failure it is pointed at the fresh
                            // copy with the same id from the reloaded list, or closes if that id
                            // is gone (firstOrNull gives null).
                            if (ok) manDetail = null else manDetail = self.mineFor(s).firstOrNull { it.id == b.id }
                            error = if (ok) "" else "Could not unblock it."
                        }
                    },
                    { unblockMan = false }
                )
            }
        }
    }
    // A detail sheet for one server ban. Its close and back both clear detail.
    detail?.let { b ->
        val close = { detail = null }
        LpSheet(title = b.address, sub = b.reason, onClose = close, onBack = close, icon = LpIcons.shield) {
            if (b.mightBeYou) NoteLine("This matches this device or one of your devices.", Lp.amber, LpIcons.infoCircle)
            // Which list this lives in: the community list or this server's own.
            Fact(if (b.community) "On the CrowdSec community list" else "Blocked by this server", LpIcons.shield)
            // started and ends both take now, so they read relative to the same moment as the
            // list.
            Fact(Blocks.started(b, now), LpIcons.clock)
            Fact(Blocks.ends(b, now), LpIcons.calendar)
            // Unblocking needs the server's list to allow it.
            if (!canUn) NoteLine("Needs ZalvoTix 0.10.59", Lp.muted, LpIcons.update)
            else {
                // "Don't block it again" is offered on ZalvoTix servers only.
                if (c.caps.isLp(s)) {
                    // Offered only on servers where isLp holds. allowAgain is set nowhere else,
                    // and a tap on a ban row resets it to false.
                    CheckRow(allowAgain, "Don't block it again", "Keeps it off the block lists, community included.") { allowAgain = it }
                }
                var unblock by remember { mutableStateOf(false) }
                PillButton("Unblock", LpIcons.unlock, { unblock = true }, Modifier.fillMaxWidth(), PillStyle.DANGER)
                if (unblock) {
                    // The confirm text follows the current check: with allowAgain it promises no
                    // re-block, otherwise it warns that it may come back.
                    val after = if (allowAgain) " It will not be blocked again." else " It can be blocked again if it misbehaves."
                    ConfirmDialog(
                        "Unblock ${b.address}?",
                        b.address + " can reach " + s.name + " again." + after,
                        "Unblock",
                        {
                            unblock = false
                            scope.launch {
                                // The allowAgain choice is passed with the address. Afterwards the
                                // code reloads and either closes the sheet or re-finds the ban by
                                // id in shown, as your own blocks do.
                                val ok = self.unblock(s, b.address, allowAgain) == null
                                self.load(s)
                                if (ok) detail = null else detail = self.shown[s.id]?.firstOrNull { it.id == b.id }
                                error = if (ok) "" else "Could not unblock it."
                            }
                        },
                        { unblock = false }
                    )
                }
            }
        }
    }
}

// The block form: an address, a duration, an optional one-line reason, an "on all
// servers" check where more than one server has SSH, and a warning when the
// address looks like you, after which the button reads "Block anyway".
@Composable
fun BlockFormSheet(c: Controller, s: Server) {
    val self = c.blocks
    val scope = rememberCoroutineScope()
    // remember has no key, so self.formAddress is read only on first composition; a later change
    // to it does not reset the field.
    var addr by remember { mutableStateOf(self.formAddress) }
    var duration by remember { mutableStateOf(BlockDuration.DEFAULT) }
    var reason by remember { mutableStateOf("") }
    var allServers by remember { mutableStateOf(false) }
    // Set when the address looks like you; cleared when the address changes.
    var acked by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // True only with at least two SSH-capable servers: with one, the "all servers" check never
    // shows and allServers stays false.
    val canAll = c.servers.count { c.hasSsh(it) } > 1
    // Closing is ignored while a guard or block call is running.
    LpSheet(
        title = "Block an address",
        sub = s.name,
        onClose = remember(self) { { if (!busy) self.closeForm() } },
        icon = LpIcons.shield
    ) {
            // Any edit clears acked, so a changed address goes through the guard check again
            // before it can be sent.
            LpField(
                label = "Address",
                value = addr,
                onChange = { addr = it.trim(); acked = null },
                placeholder = "203.0.113.5"
            )
            PickerRow("How long", "How long", durationOptions, duration) { duration = it }
            // Input is cut to 60 characters: pasting 80 keeps the first 60.
            LpField(
                label = "Reason",
                value = reason,
                onChange = { reason = it.take(60) },
                placeholder = "Optional, shown with the block"
            )
            if (canAll) CheckRow(allServers, "Block on all my servers", "Also on servers you add later.") { allServers = it }
            // The guard's own message is put into the middle of the warning.
            acked?.let { NoteLine("This looks like you. $it Blocking it could lock you out.", Lp.amber, LpIcons.warn) }
            if (error.isNotBlank()) NoteLine(error, Lp.amber, LpIcons.warn)
            // The button is disabled while busy or when the address is blank. A flagged address
            // switches it to the DANGER style.
            PillButton(
                // The flagged path needs its own deliberate tap: "Block anyway".
                text = if (busy) "Blocking…" else if (acked != null) "Block anyway" else "Block",
                icon = LpIcons.shield,
                onClick = {
                    scope.launch {
                        val address = addr.trim()
                        error = ""
                        // A non-null result from validate means the address is rejected; the tap
                        // ends there without a guard or block call.
                        if (self.validate(address) != null) { error = "Type an IPv4 or IPv6 address."; return@launch }
                        // Only an unflagged address is checked first; a flagged one goes
                        // straight out, its note already on screen.
                        acked ?: run {
                            // busy is held around guard so the button is disabled and close is
                            // ignored while it runs.
                            busy = true
                            val risk = self.guard(s, address)
                            busy = false
                            // A risk is stored in acked and the tap stops. The next tap skips
                            // guard, since acked is set, and blocks directly.
                            if (risk != null) { acked = risk; error = ""; return@launch }
                        }
                        busy = true
                        // block() returns what to tell the user; a success starts "Blocked".
                        val ok = self.block(s, address, duration, reason, allServers).startsWith("Blocked")
                        busy = false
                        // Success only clears the error; nothing here closes the form.
                        error = if (ok) "" else "Could not block that address."
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                style = if (acked != null) PillStyle.DANGER else PillStyle.FILLED,
                enabled = addr.isNotBlank() && !busy
            )
    }
}

// "Failed logins" on this server, by source address, with a way to block each
// where this server can block.
@Composable
fun FailedLoginsSheet(c: Controller, s: Server) {
    val self = c.blocks
    // doc may be null; then rows is empty and the "no failed logins" fact shows.
    val doc = c.security.doc(s)
    // Closing clears failedFor instead of calling close().
    LpSheet(
        title = "Failed logins",
        sub = s.name,
        onClose = remember(self) { { self.failedFor = null } },
        icon = LpIcons.lock
    ) {
            // Each pair is an address (first) and its failed count (second).
            val rows = doc?.failedByIp ?: emptyList()
            if (rows.isEmpty()) {
                Fact("No failed logins in the last 24 hours.", LpIcons.check)
            } else {
                LpCard {
                    rows.forEachIndexed { i, r ->
                        Row(
                            Modifier.fillMaxWidth().padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(r.first, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Lp.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text("${r.second} failed", fontSize = 11.sp, color = Lp.mid, maxLines = 1)
                            }
                            if (self.canBlock(s)) {
                                // Opens the block form with this row's address passed to openForm.
                                TouchIconButton({ self.openForm(s, r.first) }) { Icon(LpIcons.shield, null, tint = Lp.coral) }
                            }
                        }
                        if (i < rows.lastIndex) HorizontalDivider(color = Lp.border)
                    }
                }
            }
            // Where this server cannot block, its capability note is shown below the list.
            if (!self.canBlock(s)) c.caps.of(s)?.sudoNote?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
    }
}
