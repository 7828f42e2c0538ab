package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller

// Builds the backup setup page: the master passphrase field, the progress card,
// and the buttons that start, continue, or finish the setup in a browser.
@Composable
fun BackupSetupPage(c: Controller) {
    val ins = c.installer
    val hub = c.backupSetup
    // The backup server to set up, else the wizard's.
    val bs = kindServer(c) ?: c.wizard.server
    // The master passphrase choice, with a suggestion already on screen to accept.
    val masterState = remember { mutableStateOf(ins.draft["bsmaster"] ?: hub.suggestMaster().also { ins.draft["bsmaster"] = it }) }
    // The state object itself, not only its value, is passed to go below, so the page and the
    // setup share one passphrase holder.
    var master by masterState

    PageHero(LpIcons.drive, "Set up ${bs?.name ?: "the LibreBackup"}",
        "Everything is done here. You never open its own web page.", Lp.green)
    if (bs == null) {
        NoteLine("There is no server yet.", Lp.amber, LpIcons.warn)
        // Stop here: everything below, including the call to go, needs a server.
        return
    }

    // Before the setup starts, ask for the master passphrase.
    if (!hub.done && !hub.running) {
        PageBlock {
            // Each edit also goes to the draft, because the remembered state is lost when the page
            // leaves the screen and is then refilled from the draft.
            LpField("Master passphrase", master, onChange = { master = it; ins.draft["bsmaster"] = it },
                icon = LpIcons.key)
            Text("It opens the LibreBackup's vault of backup passwords, and it is yours: write it down, or keep it in LibreVault. A strong one is suggested.",
                color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        NoteLine("The admin password is made for you and kept in LibreVault.", Lp.muted, LpIcons.lock)
    }
    // Progress of each setup step.
    if (hub.rows.isNotEmpty()) {
        LpCard(accent = true) {
            CardTitle(LpIcons.checkCircle, "Setting up", null)
            VSpace(10)
            ProcessRows(hub.rows)
        }
    }
    // Done is checked before running, so a finished setup always shows Next.
    if (hub.done) {
        PillButton("Next", LpIcons.arrowRight, { ins.advance() }, Modifier.fillMaxWidth(), style = PillStyle.FILLED)
    } else if (hub.running) {
        // Nothing to add while it runs.
    } else {
        // Not started, or it failed: show the message and offer to try again.
        if (hub.failed) NoteLine(hub.message, Lp.red, LpIcons.warn)
        // Enabled only once the passphrase has at least 12 characters.
        PillButton(if (hub.failed) "Try again" else "Set it up", LpIcons.arrowRight,
            { go(bs, c, hub, masterState) }, Modifier.fillMaxWidth(), style = PillStyle.FILLED,
            enabled = master.length >= 12)
        // Offered only while the setup is neither done nor running.
        if (hub.tooOld) {
            // Too old to be set up here: let it be finished in a browser.
            PillButton("I'll finish it in a browser", LpIcons.skip, { ins.advance() },
                Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
        }
    }
}
