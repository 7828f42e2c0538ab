package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.PartnerApps

/**
 * The "still being checked" banner: a muted checking line with a thin cyan progress bar while the
 * server is being checked, or the muted "can't reach" note instead when it can't be reached.
 */
@Composable
internal fun CheckingBanner(c: Controller, s: Server) {
    val cantReach = Gate.cantReach(c, s)
    // The can't-reach note wins over the checking line, and the return keeps the two from ever
    // showing together.
    if (cantReach != null) {
        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            NoteLine(Gate.cantReach(c, s)!!, Lp.muted, LpIcons.wifi, Gate.cantReachWhy(c, s))
        }
        return
    }
    // Reachable and not checking: the banner composes nothing.
    if (!Gate.checking(c, s)) return
    val (done, total) = Gate.progress(c, s)
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The spoken description repeats the visible line.
        Text(Gate.line(c, s), color = Lp.muted, fontSize = 13.sp,
            modifier = Modifier.semantics { contentDescription = Gate.line(c, s) })
        // The bar fills with done / total. For example, 3 of 4 done gives 0.75.
        androidx.compose.material3.LinearProgressIndicator(
            progress = { done.toFloat() / total },
            modifier = Modifier.fillMaxWidth().height(3.dp),
            color = Lp.cyan, trackColor = Lp.cyan.copy(alpha = 0.18f))
    }
}

/**
 * Hold a whole section while the server is being checked: one row says why (still checking, or the
 * vault has paused the checks), with an unlock button when the vault is locked, and the section itself
 * stays in place below it, dimmed and unpressable.
 */
@Composable
internal fun HeldSection(c: Controller, s: Server, content: @Composable () -> Unit) {
    // Not checking: the section composes directly, with no row, dimming or blocking around it.
    if (!Gate.checking(c, s)) {
        content()
        return
    }
    val locked = c.vaultPaused()
    // Opening counts only while the vault is paused. While it opens, the row shows the spinner and
    // hides the unlock button.
    val opening = locked && c.vaultOpening()
    androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)) {
        androidx.compose.foundation.layout.Row(
            Modifier.fillMaxWidth().insetGlass()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)
        ) {
            // A locked vault shows a lock; a running check or a vault that is opening shows the spinner.
            if (locked && !opening) androidx.compose.material3.Icon(LpIcons.lock, null,
                Modifier.size(18.dp), tint = Lp.amber)
            else LoadingDot(size = 18.dp)
            androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                // Say why, and say which server.
                Text(if (locked) c.vaultPausedLine() else "Checking ${s.name}…",
                    color = Lp.ink, fontSize = 14.sp)
                Text("This part opens as soon as they're done.",
                    color = Lp.muted, fontSize = 12.sp)
            }
            // A locked vault gets its unlock button right in the row.
            if (locked && !opening) PillButton("Unlock LibreVault", LpIcons.lock,
                { LibreVaultNeeded.unlock(c) }, Modifier, PillStyle.PRIMARY, invokeOnBusy = true,
                busy = LibreVaultNeeded.unlocking, busyLabel = "Opening…")
        }
        // The held section is blocked as well as dimmed. No why line is passed, since the row
        // above already says why.
        Held(on = true, block = true, content = content)
    }
}

/**
 * Hold a subtree: dimmed and, when [block] is set, unpressable, with an optional [why] line under it.
 */
@Composable
internal fun Held(on: Boolean, block: Boolean, why: String? = null, content: @Composable () -> Unit) {
    // Off: the content composes bare, so holding costs nothing when unused.
    if (!on) {
        content()
        return
    }
    androidx.compose.foundation.layout.Column {
        // Dimming always applies; the pointer swallow is added only when block is set.
        androidx.compose.foundation.layout.Box(
            Modifier.alpha(0.5f).then(
                if (block) Modifier.pointerInput(Unit) {
                    // Swallow every pointer event before the held content sees it.
                    awaitPointerEventScope {
                        while (true) {
                            // Consuming on the Initial pass catches each change on its way down,
                            // before the held content's own handlers run. The loop never ends on
                            // its own; it stops only when the pointer input coroutine is
                            // cancelled.
                            awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                        }
                    }
                }
                else Modifier
            ), contentAlignment = Alignment.TopStart
        ) {
            // The held content gets its own 18.dp spacing, since the outer column holds the why
            // line too.
            androidx.compose.foundation.layout.Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(18.dp)
            ) { content() }
        }
        // The line goes under the body: it is about what is held.
        if (why != null) {
            Text(why, color = Lp.faint, fontSize = 11.sp,
                modifier = Modifier.padding(top = 2.dp))
        }
    }
}

/**
 * The locked-LibreVault screen: one job — unlock — with the way around it quiet.
 */
@Composable
internal fun VaultLockedScreen(c: Controller) {
    androidx.compose.foundation.layout.Box(
        Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) {
        androidx.compose.foundation.layout.Column(
            Modifier.widthIn(max = 460.dp).fillMaxWidth(),
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(14.dp)
        ) {
            androidx.compose.material3.Icon(LpIcons.lock, null,
                Modifier.size(44.dp), tint = Lp.cyan)
            Text("LibreVault is locked", color = Lp.strong,
                style = MaterialTheme.typography.headlineSmall)
            Text("Unlock it to continue. ${Brand.name} uses it for your servers' keys.",
                color = Lp.muted, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            PillButton("Unlock LibreVault", LpIcons.lock, { LibreVaultNeeded.unlock(c) },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY,
                busy = LibreVaultNeeded.unlocking, busyLabel = "Opening…")
            Text("Continue without LibreVault",
                color = Lp.cyan, fontSize = 14.sp,
                textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline,
                modifier = Modifier.clickable(role = androidx.compose.ui.semantics.Role.Button) {
                    // This flag is the only effect of the skip link; the unlock button stays the
                    // main path.
                    c.lockedStartSkipped = true
                }.padding(8.dp))
        }
    }
}

/**
 * The amber line shown while the vault is locked: says the checks are paused and offers the unlock.
 */
@Composable
internal fun VaultBar(c: Controller) {
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth()
            .background(Lp.amber.copy(alpha = 0.16f))
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start
    ) {
        Text("LibreVault is locked. Checks are paused.", color = Lp.strong,
            fontSize = 13.sp, modifier = Modifier.weight(1f))
        // The bar's button passes invokeOnBusy, as the row's button in HeldSection does.
        PillButton("Unlock", LpIcons.lock, { LibreVaultNeeded.unlock(c) },
            Modifier, PillStyle.PRIMARY, invokeOnBusy = true)
    }
}

/**
 * The page box for LibreVault, with LibreVault's logo: shown when the vault is locked, when it is open
 * but waiting for this app to be allowed, or when this server's unlock panel carries a vault or key
 * line. It says in the page's own words what is waiting, and offers the one button that helps.
 */
@Composable
internal fun VaultPageBox(c: Controller, s: Server) {
    // Read so the box follows changes to the secrets.
    c.secretsRev; val vaultStatus = c.secrets.status
    val panel = c.unlockPanel
    // This server's unlock panel already carries a vault or key line.
    val silentVaultNote = panel?.takeIf { it.serverId == s.id }?.message
        ?.let { LibreVaultNeeded.isVaultLine(it) || LibreVaultNeeded.isKeyLine(it) } ?: false
    // A LOCKED status from the secrets store is what nothingThere means here.
    val nothingThere = vaultStatus == org.zalvotix.admin.platform.SecretsStatus.LOCKED
    // The vault is open but waits for this app to be allowed.
    val vaultOpen = c.secretsAvailable && c.vaultApprovalWaiting
    // The box shows only when the vault is locked, open but waiting for approval, or named in this
    // server's unlock panel. Otherwise nothing is composed.
    if (!nothingThere && !vaultOpen && !silentVaultNote) return
    // Parked means this server's reach is WAITING_UNLOCK, waiting on the vault for its saved disk
    // password.
    val parked = c.reach[s.id] == org.zalvotix.admin.model.Reach.WAITING_UNLOCK
    // A restart of this server that is still running.
    val act = c.restartPanel?.takeIf { it.serverId == s.id && it.working }
    // A locked vault that was never set up gets the set-up button instead.
    val notSetUp = nothingThere && !vaultOpen && LibreVaultNeeded.notSetUp(c)
    // Order matters. Set-up comes first, a restart waiting on a key comes before one waiting on
    // the vault, and an open vault comes before the parked cases. So each state gets the most
    // specific line that fits.
    val need = when {
        notSetUp -> "${LibreVaultNeeded.setUpLine(c)} It keeps disk and company passwords."
        // Compared with true, so only a true waitingKey picks this line. Otherwise the next branch
        // catches the same restart phase.
        act?.phase == org.zalvotix.admin.app.RestartPhase.WAITING_VAULT && act.waitingKey == true ->
            "Allow ${Brand.name} in LibreVault and ${s.name} restarts by itself."
        act?.phase == org.zalvotix.admin.app.RestartPhase.WAITING_VAULT ->
            "Unlock LibreVault and ${s.name} restarts by itself."
        vaultOpen -> "Allow ${Brand.name} in LibreVault to continue."
        act != null && parked -> "Unlock LibreVault and ${s.name} carries on by itself."
        parked -> "Unlock LibreVault so ${s.name} can be unlocked with its saved disk password."
        else -> "Unlock LibreVault to continue. ${Brand.name} keeps your servers' keys there."
    }
    androidx.compose.foundation.layout.Column(
        Modifier.fillMaxWidth().insetGlass().padding(12.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
    ) {
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start
        ) {
            // Without a LibreVault bitmap, the logo and its spacer are both left out, so the text
            // starts flush.
            PartnerIcons.bitmap(PartnerApps.libreVault)?.let {
                Image(it, null, Modifier.size(28.dp))
                Spacer(Modifier.width(10.dp))
            }
            Text(need, color = Lp.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        }
        // Only the not-set-up case gets the set-up action. Every other case calls unlock, labelled
        // "Open" when the vault is already open.
        if (notSetUp)
            PillButton("Set up LibreVault", LpIcons.libreVault, { LibreVaultNeeded.setUp(c) },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        else PillButton(
            if (vaultOpen) "Open LibreVault" else "Unlock LibreVault", LpIcons.lock,
            { LibreVaultNeeded.unlock(c) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY,
            busy = LibreVaultNeeded.unlocking, busyLabel = "Opening…",
        )
    }
}
