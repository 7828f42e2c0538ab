/*
 * Two composables drive saving a server's disk-encryption password through the controller's
 * diskUnlock hub. DiskPasswordSheet keeps the typed password in local state and checks it on
 * c.scope with checkKind. It saves only after an OK result, or after a CANT result if the user
 * picks the second button. It then shows a success box, waits a second and closes.
 * DiskPasswordPrompt waits promptDelayMs, re-checks shouldPrompt and shows a dialog that either
 * postpones or opens the sheet; a second effect hides the dialog when another view is open.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DiskUnlockHub
import org.zalvotix.admin.app.OpenOverlays
import org.zalvotix.admin.model.Server

/**
 * Save a server's disk-encryption password in this device's LibreVault, so
 * it can be unlocked with one tap after a restart. It is kept only in
 * LibreVault.
 */

// ── Password sheet ──────────────────────────────────────────────────────
@Composable
fun DiskPasswordSheet(c: Controller, s: Server, close: () -> Unit) {
    // Every state value is keyed to s.id, so switching to another server resets the field, the
    // result and both flags.
    var pw by remember(s.id) { mutableStateOf("") }
    var busy by remember(s.id) { mutableStateOf(false) }
    var result by remember(s.id) { mutableStateOf<Pair<DiskUnlockHub.Check, String?>?>(null) }
    var saved by remember(s.id) { mutableStateOf(false) }
    var error by remember(s.id) { mutableStateOf<String?>(null) }
    val vaultOpen = c.secretsAvailable

    // Called on dismiss and after each successful save, so the typed password doesn't stay in
    // state.
    fun wipe() { pw = "" }

    // Keyed on saved: once it turns true the success box stays for 1000 ms before the message and
    // close. Leaving composition earlier cancels the effect.
    LaunchedEffect(saved) {
        if (saved) {
            delay(1000)
            c.say("Disk encryption password kept in LibreVault ✓")
            close()
        }
    }

    LpSheet("Disk encryption password", s.name, { wipe(); close() }, icon = LpIcons.key) {
        // With the vault closed only the LibreVault line is drawn, and the rest of the sheet is
        // skipped.
        if (!vaultOpen) { LibreVaultLine(c, "disk password"); return@LpSheet }

        if (saved) {
            SuccessBox("Saved and checked · kept in LibreVault")
        } else {
            // Any edit clears result and saved, so a warning from an earlier check never describes
            // new text.
            LpField("", pw, { pw = it; result = null; saved = false },
                secret = true, placeholder = "Disk encryption password")
        }
        VSpace(10)

        // A null or OK result shows no note here.
        if (!saved) when (result?.first) {
            DiskUnlockHub.Check.WRONG ->
                NoteLine("That isn't the disk password · nothing saved", Lp.red, LpIcons.warn)
            DiskUnlockHub.Check.CANT ->
                NoteLine((result?.second ?: "It couldn't be checked.") +
                    " You can save it without checking, but a wrong password would only show when a restart needs it.",
                    Lp.amber, LpIcons.warn)
            else -> {}
        }
        if (error != null) NoteLine(error!!, Lp.red, LpIcons.warn)
        VSpace(10)

        if (!saved) {
            PillButton(
                if (busy) "Checking…" else "Check and save",
                LpIcons.check,
                {
                    // The password that gets checked is the one that gets saved.
                    val wanted = pw
                    busy = true; error = null
                    c.scope.launch {
                        val r = c.diskUnlock.checkKind(s, wanted)
                        // The result is shown only if the field still holds the checked text. If
                        // the user typed meanwhile, the stale verdict is dropped.
                        if (pw == wanted) result = r
                        // Only OK saves; WRONG and CANT leave nothing stored. saveUnchecked
                        // returns an error text, or null when the save worked.
                        if (r.first == DiskUnlockHub.Check.OK) {
                            error = c.diskUnlock.saveUnchecked(s, wanted)
                            if (error == null) { saved = true; wipe() }
                        }
                        // Reached after the check whether or not a save happened, so the button
                        // re-enables.
                        busy = false
                    }
                },
                Modifier.fillMaxWidth(), PillStyle.FILLED,
                pw.isNotEmpty(), busy = busy,
            )
            // Appears only after a CANT result. It saves the current field with no check, and only
            // while no check is running.
            if (result?.first == DiskUnlockHub.Check.CANT) {
                VSpace(8)
                PillButton("Save without checking", LpIcons.lock, {
                    error = c.diskUnlock.saveUnchecked(s, pw)
                    if (error == null) { saved = true; wipe() }
                }, Modifier.fillMaxWidth(), PillStyle.OUTLINED, pw.isNotEmpty() && !busy)
            }
        }
        VSpace(10)
        NoteBox(LpIcons.lock, "Checked on the server, no restart · kept only in LibreVault")
    }
}

// ── Proactive prompt ────────────────────────────────────────────────────
@Composable
fun DiskPasswordPrompt(c: Controller, s: Server) {
    var show by remember(s.id) { mutableStateOf(false) }
    val reach = c.reach[s.id]
    val secretsRev = c.secretsRev

    // Re-run when the server's reach or the vault's secrets change, not
    // only when the server changes.
    LaunchedEffect(s.id, reach, secretsRev) {
        // An already shown prompt, or a server shouldPrompt rejects, ends the effect at once.
        if (show || !c.diskUnlock.shouldPrompt(s)) return@LaunchedEffect
        delay(c.diskUnlock.promptDelayMs)
        // Re-check after the delay; things may have changed meanwhile.
        if (c.diskUnlock.shouldPrompt(s)) {
            // The server is marked in prompted before the dialog appears.
            c.diskUnlock.prompted.add(s.id)
            show = true
        }
    }
    // Hides the prompt as soon as something else is open; re-runs whenever
    // any of these keys change.
    LaunchedEffect(show, c.diskUnlock.saving, OpenOverlays.count, c.section, c.screen) {
        // This effect only hides the dialog; it never shows it again.
        if (show && c.diskUnlock.somethingElseOpen(s, true)) show = false
    }
    if (!show) return

    LpDialog(
        title = "Save ${s.name}'s disk password",
        onDismiss = { show = false; c.diskUnlock.postpone(s) },
        confirm = {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PillButton("Later", null, { show = false; c.diskUnlock.postpone(s) }, Modifier, PillStyle.OUTLINED)
                // Hides the dialog first, then hands off to openSave.
                PillButton("Save it now", LpIcons.key, { show = false; c.diskUnlock.openSave(s) }, Modifier, PillStyle.FILLED)
            }
        },
        false,
    ) {
        Fact("Its disk is encrypted, but the password isn't in LibreVault yet", LpIcons.key, Lp.amber)
        Fact(
            "Without it, after a restart the server stays locked until someone types the password",
            LpIcons.lock
        )
        Fact("Saved, this ${here(c)} can unlock it with one tap", LpIcons.check, Lp.green)
        Fact("Later: asks again tomorrow · stays in Needs you", LpIcons.clock)
    }
}

/**
 * Same as Fact, with the icon given first.
 */
@Composable
fun NoteBox(icon: ImageVector, text: String) = Fact(text, icon)
