package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Phase
import org.zalvotix.admin.install.BackupServerInstallStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepStatus

// Draws the install page for the backup server, with its status card and footer.

@Composable
fun BsInstallPage(c: Controller) {
    val ins = c.installer
    val w = c.wizard
    val x = ins.ctx()
    val a = rememberActor(c)

    // A detected Done status shows the installed card even when the wizard's own phase is not
    // DONE.
    val st = BackupServerInstallStep.detect(x)
    // The wizard's phase, steps and message count only when its run targets this server; a run on
    // another server falls through to detection.
    val mine = w.serverId == x.serverId
    when {
        // NEEDS_INPUT keeps the progress card, so a run waiting on the user still shows its step
        // list.
        mine && (w.installPhase == Phase.RUNNING || w.installPhase == Phase.NEEDS_INPUT) -> {
            LpCard(hero = true) {
                CardTitle(
                    LpIcons.Clock, "Installing the LibreBackup", "This takes a few minutes",
                )
                VSpace(12)
                StepList(w.installSteps, w.installAt, false)
                // Offers to open the latest tab with the install's output.
                if (w.tabIds.isNotEmpty()) {
                    VSpace(12)
                    PillButton(
                        if (c.p.device.canTerminal) "Show the terminal"
                        else "Show what it prints",
                        LpIcons.Terminal,
                        { w.viewTab = w.tabIds.lastOrNull() },
                        Modifier,
                        PillStyle.TONAL,
                    )
                }
            }
        }
        (mine && w.installPhase == Phase.DONE) || st is StepStatus.Done -> {
            LpCard(hero = true) {
                CardTitle(
                    LpIcons.CheckShield, "The BackupServer is installed",
                    "It runs as its own service, under its own user — and on its own.",
                    tint = Mint,
                )
                VSpace(10)
                Text(
                    "It holds nothing until its owner signs in and turns on backups.",
                    color = Ink,
                )
            }
            StepFooter(c, BackupServerInstallStep, x, "Next", enabled = true, onNext = { ins.advance() })
        }
        else -> {
            StepHeadCard(BackupServerInstallStep, x, st)
            // The failure note shows only for this server's run; the head card still reflects
            // detection.
            if (mine && w.installPhase == Phase.FAILED) {
                NoteLine(w.installMessage, Lp.Red, LpIcons.Warn)
            }
            ErrorLine(a)
            // After a failure this same button starts the install again.
            StepFooter(
                c, BackupServerInstallStep, x,
                "Install it", LpIcons.Download,
                busy = a.busy,
                enabled = true,
                onNext = { a.run(BackupServerInstallStep, x, StepChoice("install", "Install")) },
            )
        }
    }
}
