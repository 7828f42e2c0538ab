package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.HardenStep
import org.zalvotix.admin.install.RootLogin
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.status.SshMode

// The SaferLoginsPage screen: checks how a server's logins work and offers to turn
// password logins off.
@Composable
fun SaferLoginsPage(c: Controller, ctx: StepCtx? = null) {
    val x = ctx ?: c.installer.ctx()
    val a = rememberActor(c)
    val keyA = rememberActor(c)
    // With no server in the step context the page renders nothing at all.
    val s: Server = x.server ?: return

    val inv = c.adopt.inventory[s.id]
    val scan = c.adopt.scan[s.id]

    // Scan the server once when nothing is known about it yet.
    val checking = remember(s.id) { mutableStateOf(false) }
    LaunchedEffect(s.id) {
        // Inventory is read again here, not from the captured value, so a result that arrives
        // before the effect starts prevents a second scan. Keyed on the server id, this runs once
        // per server.
        if (c.adopt.inventory[s.id] == null && c.hasSsh(s)) {
            checking.value = true
            // The finally clears the spinner even when the scan throws or the effect is cancelled.
            // Otherwise the page would stay on the loading branch.
            try {
                c.adopt.scanNow(s)
            } finally {
                checking.value = false
            }
        }
    }

    // Install the read-only key by itself, once, when the step runs automatically.
    LaunchedEffect(s.id) {
        // This uses its own actor, so progress and errors from installing the key stay out of the
        // main button and ErrorCard(a).
        if (!s.readOnlyKey && c.hasSsh(s) && x.mode(HardenStep.id) == StepMode.AUTO) {
            keyA.run(HardenStep, x, StepChoice("readonly", "Install the read-only key"))
        }
    }

    // What the setting currently is; null while it is not known.
    val keyOnly: Boolean? = inv?.keyOnly

    // Only a known key-only answer, true or false, gets past this block. The other two branches
    // return, so nothing below is drawn while the setting is unknown.
    when {
        // Already key-only. Nothing to offer, only the reassurance.
        keyOnly == true -> PageState(
            LpIcons.key, "Only your devices get in",
            if (RootLogin.applies(x) && RootLogin.adminOk(x) == true) "Passwords off \u00b7 keys only \u00b7 root works" else "Passwords off \u00b7 keys only",
            Lp.green,
        )
        // Still able to log in with a password.
        keyOnly == false -> PageState(
            LpIcons.key, "Passwords can still log in",
            "Anyone on the internet can keep guessing. With keys only, just your devices get in.",
            Lp.orange,
        )
        // Not checking any more, but the scan gave no answer or there is no SSH.
        !checking.value && (scan != null || !c.hasSsh(s)) -> {
            PageState(
                LpIcons.key, "Couldn't check the logins",
                (scan?.message?.takeIf { it.isNotBlank() }
                    ?: "${s.name} didn't answer over SSH."),
                Lp.amber,
            )
            PillButton(
                "Check again", LpIcons.refresh,
                onClick = {
                    c.scope.launch {
                        checking.value = true
                        // The same try/finally pattern as the first scan, so a failed retry drops
                        // back to this branch.
                        try {
                            c.adopt.scanNow(s)
                        } finally {
                            checking.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY, enabled = c.hasSsh(s),
            )
            return
        }
        else -> {
            PageLoading("Checking how ${s.name} lets people log in\u2026")
            return
        }
    }

    // Who can log in, and what each login is for.
    val here = if (c.p.device.kind == "android") "This phone" else "This computer"
    val hereLower = here.lowercase()

    // Root is set up by itself when the step runs automatically, and again once LibreVault opens.
    val rootA = rememberActor(c)
    val rootApplies = RootLogin.applies(x)
    val keeperOpen = c.secretsAvailable
    // Keyed on keeperOpen as well, so the root setup runs again when secrets become available and
    // again whenever that flag changes.
    LaunchedEffect(s.id, keeperOpen) {
        if (rootApplies && x.mode(HardenStep.id) == StepMode.AUTO) {
            rootA.run(
                HardenStep, x,
                StepChoice("root", "Set up root", auto = mapOf("auto" to "1")),
            )
        }
    }
    val keyLogin = c.sshMode[s.id] == SshMode.OK
    // Null has two meanings: root does not apply, or the answer is not known yet. The row texts
    // below treat null as "waiting for LibreVault".
    val admin: Boolean? = if (rootApplies) RootLogin.adminOk(x) else null
    val pwKept: Boolean? = if (rootApplies) RootLogin.passwordKept(x) else null

    // Whether the server key is kept in LibreVault.
    val vaultKey = keeperOpen && c.enroll.serverKey(s) != null

    PageCard(
        LpIcons.user, "How you log in",
        dev = "Each one is opened by this $hereLower's key. Everyday is the login for terminals " +
            "and files. Admin is root, the server's all-powerful login, used for updates and " +
            "settings. Checks use a key that can only look, so a check can never change anything.",
    ) {
        PageRow(
            LpIcons.check, "Everyday",
            if (keyLogin) "$here \u00b7 for terminals and files" else "No key of this $hereLower logs in yet", if (keyLogin) TileTone.GREEN else TileTone.AMBER,
            nameBody = { everydayLoginContent(s, keyLogin) },
        )
        if (rootApplies) {
            // Branch order matters. Success wins over a running attempt, and an error shows only
            // once the admin login is known to fail.
            val line = when {
                admin == true -> "$here \u00b7 for updates and settings"
                rootA.busy -> rootA.progress.ifBlank { "Trying root's login\u2026" }
                rootA.error != null && admin == false -> rootA.error!!
                else -> if (admin == null) "Opens once LibreVault is ready" else "Set up by itself"
            }
            PageRow(
                LpIcons.key, "Admin",
                line,
                tone = if (admin == true) TileTone.GREEN else if (rootA.error != null && !rootA.busy) TileTone.AMBER else TileTone.BLUE,
                tags = if (admin == true) listOf("Automatic" to Lp.green) else emptyList(),
                nameBody = { adminLoginContent(admin, rootA, x) },
            )
        }
        // The read-only key is installed by the hardening step above.
        PageRow(
            LpIcons.eye, "Checks", if (s.readOnlyKey) "Can't change anything" else if (keyA.busy) "Setting it up\u2026" else keyA.error ?: "Set up by itself when the server answers",
            tone = if (s.readOnlyKey) TileTone.GREEN else if (keyA.error != null) TileTone.AMBER else TileTone.BLUE,
            tags = if (s.readOnlyKey) listOf("Automatic" to Lp.green) else emptyList(),
            nameBody = { checksLoginContent(s, keyA, x) },
        )
    }

    // The spare way back in, if this device is lost.
    if (rootApplies) {
        PageCard(
            LpIcons.shield, "Spare way in", "If this $hereLower is lost",
            dev = "If you lose this $hereLower, another device can still get in. The server's key " +
                "in LibreVault lets a new phone or computer add its own key. The root password is " +
                "made by ZalvoTix, strong and random, and kept only in LibreVault. It works only " +
                "on your hosting company's web console: password logins over SSH stay off. Show or " +
                "copy it from the vault.",
        ) {
            PageRow(
                LpIcons.key, "Server key in LibreVault",
                "Lets a new phone or PC add its own key",
                if (vaultKey) TileTone.GREEN else TileTone.BLUE,
                nameBody = { vaultKeyContent(vaultKey) },
            )
            PageRow(
                LpIcons.lock, "Root password",
                when {
                    pwKept == true -> "Kept in LibreVault, for the hosting company's console"
                    pwKept == false && c.vaultApprovalWaiting -> "Allow ${Brand.name} in LibreVault to read it"
                    rootA.busy -> rootA.progress.ifBlank { "Making it\u2026" }
                    rootA.error != null -> rootA.error!!
                    pwKept == null -> if (c.secrets.status == SecretsStatus.LOCKED) "LibreVault is locked: unlock it" else "Checking LibreVault\u2026"
                    admin != true -> "Needs this $hereLower's root login first (above)"
                    else -> "Made by itself soon. Or press Try again"
                },
                if (pwKept == true) TileTone.GREEN else if (rootA.error != null && !rootA.busy) TileTone.AMBER else TileTone.BLUE,
                tags = if (pwKept == true) listOf("Automatic" to Lp.green) else emptyList(),
                nameBody = { rootPasswordContent(pwKept, c, rootA, x, keeperOpen, admin) },
            )
        }
        // The disk password, for an encrypted server that is not a paired member.
        val encrypted = s.unlock != null || s.paired?.diskUnlock == true || c.backupServers.encrypted(s)
        if (encrypted && s.paired?.isMember() != true) {
            PageCard(
                LpIcons.lock, "Disk password", "So it can restart and unlock by itself",
            ) {
                val saved = c.savedUnlockInVault(s)
                PageRow(
                    LpIcons.key, "Disk encryption password",
                    when {
                        saved -> "Kept in LibreVault \u00b7 it unlocks by itself after a restart"
                        !c.secretsAvailable -> "Made available once LibreVault is ready"
                        // When the to-do is not raised yet, the check is taken as still running.
                        // That case is blue, not amber.
                        !c.diskPasswordMissingToDo(s) -> "Checking LibreVault\u2026"
                        else -> "Not saved yet. Without it the server waits for someone to type it after a restart"
                    },
                    when {
                        saved -> TileTone.GREEN
                        c.secretsAvailable && !c.diskPasswordMissingToDo(s) -> TileTone.BLUE
                        else -> TileTone.AMBER
                    },
                    nameBody = { diskSavedContent(saved, c, s) },
                )
            }
        }
        LibreVaultLine(c, "root password and keys")
    }

    // A pending change for this server.
    if (c.adopt.change?.let { it.serverId == s.id } ?: false) {
        ChangeBox(c, s, viaIntro = false)
    }

    ErrorCard(a)

    // Offer to turn password logins off.
    if (keyOnly == false) {
        PillButton(
            "Turn off password logins", LpIcons.lock,
            onClick = {
                a.run(
                    HardenStep, x,
                    StepChoice("hardening", "Make SSH key-only"),
                )
            },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.POSITIVE,
            enabled = c.hasSsh(s),
            busy = a.busy,
            busyLabel = "Working\u2026",
        )
    }

    // What could go wrong, folded away until asked.
    val why = remember { mutableStateOf(false) }
    PageBlock {
        FoldLink("What could go wrong?", why.value) { why.value = !why.value }
        if (why.value) {
            TickLine("You see exactly what changes first, and nothing happens until you say yes.", LpIcons.check)
            TickLine("The new settings are checked before SSH uses them, and the last key that works is never removed.", LpIcons.check)
            TickLine("Logging in with a password stops working, yours too. Your devices' keys keep working.", LpIcons.alert, Lp.amber)
            TickLine("If you are ever locked out, Get me back in on the server's page opens it again.", LpIcons.check)
        }
    }

    WalkNext(c)
}
