package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.Paths

/**
 * The add-a-server wizard (Screen.Wizard and Screen.Doors): the page on top of the installer's
 * stack, under a header that names it and the stage of the Path it is in. Back steps through the
 * installer's own history.
 */
@Composable
fun InstallerScreen(c: Controller) {
    val ins = c.installer
    val page = ins.page
    val def = Paths.of(ins.path)
    val title = def?.pages?.firstOrNull { it.id == page }?.title ?: ins.kind?.title ?: "Add a server"
    val progress = ins.progress()
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(
                title,
                progress?.let { "Step ${it.index} of ${it.total} · ${it.title}" },
                { c.goBack() },
                LpIcons.plus,
            )
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                InstallerPage(c, page, title)
            }
        }
    }
}

/** The installer page by its id. */
@Composable
private fun ColumnScope.InstallerPage(c: Controller, page: String, title: String) {
    when (page) {
        "start" -> KindStart(c)
        "kindwhere" -> KindWherePage(c)
        "kindhave" -> KindHavePage(c)
        "safety" -> SafetyPage(c)
        "safetychange" -> SafetyChangePage(c)
        "offer" -> LinkOfferPage(c)
        "offsite", "backups" -> OffsitePage(c)
        "anywhere" -> ConnectPage(c)
        "mailinstall" -> MailInstallPage(c)
        "mailpair" -> MailPairPage(c)
        "mailready" -> MailReadyPage(c)
        "bsinstall" -> BsInstallPage(c)
        "bssetup" -> BackupSetupPage(c)
        "bspair" -> BsPairPage(c)
        "bsready" -> BackupReadyPage(c)
        "bslink" -> BackupLinkPage(c)
        else -> {
            // A page of the Path this version draws no page for: say where it stands and let the
            // Path go on.
            val ins = c.installer
            PageHero(LpIcons.server, title, ins.providerName.takeIf { ins.path != null })
            ins.progress()?.let { p -> LpCard { StepList(p.names, p.index - 1, false) } }
            PillButton("Next", LpIcons.arrowRight, { ins.next() }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
    }
}
