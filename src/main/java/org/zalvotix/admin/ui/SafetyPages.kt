package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DiskChoice
import org.zalvotix.admin.app.PasswordStrength
import org.zalvotix.admin.app.Wizard
import org.zalvotix.admin.platform.SecretKind

/*
 * The safety pages of the new-server installer:
 *
 *  - [SafetyPage] – a summary of the login key, the disk encryption and how
 *    the disk is unlocked after a restart.
 *  - [SafetyChangePage] – the place to change the disk encryption choice or
 *    the login key before continuing.
 */

/* ==================================================================== */
/*  server                                                              */
/* ==================================================================== */

/** The safety summary of the new server: login key, disk encryption and
 *  unlock after a restart. The choices themselves are changed on
 *  [SafetyChangePage]. */
@Composable
fun SafetyPage(c: Controller) {
    val i = c.installer
    val sf = i.safety
    val w = c.wizard
    val provider = w.hub.provider

    // Prepares the key and disk password again whenever the server, the disk
    // choice, the LibreVault state or the stored secrets change.
    LaunchedEffect(w.serverId, sf.disk, sf.keeperOk, c.secretsRev) { sf.prepare() }

    PageHero(
        icon = LpIcons.shield,
        title = "Keeping it safe",
        subtitle    = "All done for you. Change anything if you like.",
        tone    = Lp.green,
    )

    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        // With per-server keys the key is made and handed to LibreVault; otherwise
        // the chosen login key is named in the row.
        val keyBody = if (!sf.keyReady) "Making the key…"
            else if (c.p.device.perServerKeys) "Made and handed to LibreVault"
            else "Uses " + (w.key?.label ?: "your key")
        DoneRow(LpIcons.key, "Login key", keyBody, done = sf.keyReady)

        if (!sf.canEncrypt) {
            DoneRow(LpIcons.lock, "Disk encryption",
                "${provider.name} has no rescue system, so the app can't encrypt this disk.",
                done = false, tags = listOf("Not available" to Lp.muted))
        } else when (sf.disk) {
            DiskChoice.SAVED -> DoneRow(LpIcons.lock, "Disk encryption",
                if (sf.savedToKeeper) "On. Password made and kept in LibreVault"
                else "Making a strong password…",
                done = sf.savedToKeeper, tags = listOf("Recommended" to Lp.green))
            DiskChoice.OWN -> DoneRow(LpIcons.lock, "Disk encryption",
                if (sf.ownOk()) "On. You chose the password"
                else "Choose the password in Change these",
                done = sf.ownOk())
            DiskChoice.NONE -> DoneRow(LpIcons.lock, "Disk encryption",
                "Off. Anyone who gets the disk can read it.",
                done = false, tags = listOf("Less safe" to Lp.amber))
        }
        // The unlock row appears only when encryption is possible. With SAVED it is done once the
        // password is stored in LibreVault.
        if (sf.canEncrypt && sf.disk == DiskChoice.SAVED) {
            DoneRow(LpIcons.unlock, "Unlock after a restart", "The app unlocks it for you",
                done = sf.savedToKeeper)
        }
        if (sf.canEncrypt && sf.disk == DiskChoice.OWN) {
            DoneRow(LpIcons.unlock, "Unlock after a restart",
                "You type the password when the server restarts", done = false)
        }
    }

    if (!sf.keeperOk) LibreVaultLine(c, "key and disk password")
    // The error is shown only when LibreVault is usable. Otherwise the LibreVault line above is
    // shown instead.
    if (sf.error.isNotBlank() && sf.keeperOk) {
        NoteLine(sf.error, Lp.amber, LpIcons.warn)
    }
    SmallLink("Change these", onClick = { i.go("safetychange") })
}

/** The nav bar of [SafetyPage]: Continue, enabled once the safety choices are
 *  ready and nothing is busy. */
fun safetyAction(c: Controller): PageAction {
    val i = c.installer
    val sf = i.safety
    return PageAction(
        label     = "Continue",
        icon      = LpIcons.arrowRight,
        enabled   = sf.ready() && !sf.busy,
        onClick = { i.advance() },
    )
}

/**
 * The editing page for the safety choices: the disk encryption and the
 * login key.
 */
@Composable
fun SafetyChangePage(c: Controller) {
    val i = c.installer
    val sf = i.safety
    val w = c.wizard
    val d = i.draft
    val canEncrypt = sf.canEncrypt

    PageHero(LpIcons.shield, "Change safety", "Only if you want to.")

    // -- Disk encryption
    PageBlock {
        CardHead("Disk encryption") { InfoTooltip(Tips.DISK_SECURITY) }
        if (!canEncrypt) {
            PageNote(LpIcons.warn, "${w.hub.provider.name} has no rescue system, so the app can't " +
                "encrypt this disk.", Lp.amber)
        } else {
            ChoiceRow(null,
                      title = "Encrypt, password kept in LibreVault",
                      line   = "A strong password is made for you.",
                      selected = sf.disk == DiskChoice.SAVED,
                      tags    = listOf("Recommended" to Lp.green),
                      onClick = { if (sf.disk != DiskChoice.SAVED) {
                          // Clears any typed password and marks the saved password as not yet
                          // stored. SafetyPage then shows "Making a strong password…" until
                          // savedToKeeper is set true again.
                          sf.disk = DiskChoice.SAVED
                          sf.password = ""; sf.again = ""
                          sf.savedToKeeper = false
                      } })
            // Leaving the saved password drops the one kept in LibreVault.
            ChoiceRow(null,
                      title = "Encrypt, I'll choose the password",
                      line   = "Kept only by you unless you save it yourself.",
                      selected = sf.disk == DiskChoice.OWN,
                      onClick = { if (sf.disk != DiskChoice.OWN) {
                          // Only runs when the choice actually changes. The password kept in
                          // LibreVault is removed only if LibreVault is usable, and runCatching
                          // swallows a failed removal. If remove throws, secretsRev is not bumped.
                          // With no serverId nothing is removed, but secretsRev still changes.
                          if (sf.keeperOk) runCatching {
                              w.serverId?.let { c.secrets.remove(SecretKind.DISK_PASSWORD, it) }
                              // Bumping secretsRev is a key of the LaunchedEffect on SafetyPage,
                              // so sf.prepare() runs again there.
                              c.secretsRev++
                          }
                          sf.disk = DiskChoice.OWN
                          sf.password = ""; sf.again = ""
                          sf.savedToKeeper = false
                      } })
            ChoiceRow(null,
                      title = "Don't encrypt",
                      line   = "Anyone who gets the disk can read it.",
                      selected = sf.disk == DiskChoice.NONE,
                      tags    = listOf("Less safe" to Lp.amber),
                      onClick = { if (sf.disk != DiskChoice.NONE) {
                          // Same removal as for the own-password choice. Without it a password
                          // from the saved choice would stay in LibreVault after encryption is
                          // turned off.
                          if (sf.keeperOk) runCatching {
                              w.serverId?.let { c.secrets.remove(SecretKind.DISK_PASSWORD, it) }
                              c.secretsRev++
                          }
                          sf.disk = DiskChoice.NONE
                          sf.password = ""; sf.again = ""
                          sf.savedToKeeper = false
                      } })
            if (canEncrypt && sf.disk == DiskChoice.OWN) {
                LpField("Disk password", value = sf.password,
                        onChange = { sf.password = it }, secret = true)
                LpField("Repeat the password", value = sf.again,
                        onChange = { sf.again = it }, secret = true)
                if (sf.password.isNotEmpty()) {
                    Text(PasswordStrength.of(sf.password).words, color = Lp.faint,
                         style = MaterialTheme.typography.bodySmall)
                }
                // The mismatch note waits until something is typed in the second field, so it does
                // not show while the first is still being filled in.
                if (sf.again.isNotEmpty() && sf.password != sf.again) {
                    NoteLine("The two passwords are not the same.", Lp.amber, LpIcons.warn)
                }
                if (sf.keeperOk) {
                    // d["savemine"] holds "1" or "0". Any other value, including none, shows as
                    // not selected, and a tap then sets "1".
                    RadioRow(selected = d["savemine"] == "1",
                             label    = "Also keep it in LibreVault",
                             sub      = "The app can then unlock the disk for you.",
                             onClick  = { d["savemine"] = if (d["savemine"] == "1") "0" else "1" })
                }
            }
        }
    }

    // -- Login key
    PageBlock {
        CardHead("Login key") { InfoTooltip(Tips.KEY_HOW) }
        // Without per-server keys the user always picks one of their own keys.
        val mine = d["keymine"] == "1" || !c.p.device.perServerKeys
        if (c.p.device.perServerKeys) {
            val keyOpts = listOf(
                PickOption("new",  "New key for this server", LpIcons.key, "Made and kept in LibreVault"),
                PickOption("mine", "One of my keys",  LpIcons.user, "A key you already have"),
            )
            DropRow(LpIcons.key, null, label = "Login key", options = keyOpts,
                    selected = if (mine) "mine" else "new",
                    onSelect = { v -> d["keymine"] = if (v == "mine") "1" else "0"
                        sf.keyReady = false; if (v == "mine") { w.loadKeys(); w.key = null } })
        }
        if (mine) {
            // Keyed on Unit, so it runs once each time this block enters composition, and loads
            // keys only when none are loaded.
            LaunchedEffect(Unit) { if (w.keys.isEmpty()) w.loadKeys() }
            KeyPicker(c, w)
            // keyReady follows the picked key: a null key means not ready.
            LaunchedEffect(w.key) { sf.keyReady = w.key != null }
        }
    }
}

/** The help texts behind the info buttons of the safety page. */
private object Tips {
    const val DISK_SECURITY = "Encryption locks the server's disk with a password. Without it, the disk can't be " +
        "read, not even by the provider. The password is needed each time the server starts."
    const val KEY_HOW = "The login key lets this app sign in to the server over SSH, in place of a password. " +
        "A new key is made for this server, or you use one of your own."
}

/** Picks one of the wizard's loaded keys as the server's login key. */
@Composable
private fun KeyPicker(c: Controller, w: Wizard) {
    val opts = w.keys.map { PickOption<String?>(it.line, it.label, LpIcons.key, it.short) }
    DropRow(LpIcons.key, null, label = "Key", options = opts,
            selected = w.key?.line,
            onSelect = { v -> w.key = w.keys.firstOrNull { it.line == v } })
}

/** The head of a card: a bold title filling the row, followed by [info]. */
@Composable
private fun CardHead(title: String, info: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the title take the free width, which keeps [info] at the row's end.
        Text(title, Modifier.weight(1f), color = Lp.strong, fontSize = 15.sp,
             fontWeight = FontWeight.Bold)
        info()
    }
}

/** The nav bar of [SafetyChangePage]: Done, disabled while a chosen disk
 *  password is not yet valid. */
fun safetyChangeAction(c: Controller): PageAction {
    val i = c.installer
    val sf = i.safety
    val canEncrypt = sf.canEncrypt
    // Done is blocked only when the disk can be encrypted, the user chose their own password and
    // sf.ownOk() fails. With encryption unavailable, or any other choice, it is always enabled.
    val ok = (!canEncrypt || sf.disk != DiskChoice.OWN || sf.ownOk())
    return PageAction(
        label     = "Done",
        icon      = LpIcons.check,
        enabled   = ok,
        onClick = { i.back() },
    )
}
