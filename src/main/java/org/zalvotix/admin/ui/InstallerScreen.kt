package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.Paths
import org.zalvotix.admin.install.Steps

/**
 * The add-a-server wizard (Screen.Wizard and Screen.Doors): the page on top of the installer's
 * stack, under a header that names it and the stage of the Path it is in. Back steps through the
 * installer's own history.
 */
@Composable
fun InstallerScreen(c: Controller) {
    // "Show the terminal": the wizard's run tab over its page until Back.
    c.terminalTabs.firstOrNull { it.id == c.wizard.viewTab }?.let { PhoneTerminalScreen(c, it) { c.wizard.viewTab = null }; return }
    val ins = c.installer
    val page = ins.page
    val def = Paths.of(ins.path)
    val title = def?.pages?.firstOrNull { it.id == page }?.title ?: ins.kind?.title ?: "Add a server"
    val progress = ins.progress()
    JobPage(title, progress?.let { "Step ${it.index} of ${it.total} · ${it.title}" }, LpIcons.plus, { c.goBack() }) {
        InstallerPage(c, page, title)
    }
}

/** The installer page by its id. */
@Composable
private fun ColumnScope.InstallerPage(c: Controller, page: String, title: String) {
    when (page) {
        "start" -> KindStart(c)
        "kindwhere" -> KindWherePage(c)
        "kindhave" -> KindHavePage(c)
        "have" -> HavePage(c)
        "wantdomain" -> WantDomainPage(c)
        "domainhave" -> DomainHavePage(c)
        "domainconnect" -> DomainConnectPage(c)
        "provider" -> ProviderPage(c)
        "company" -> CompanyPage(c)
        "plan" -> PlanPage(c)
        "confirm" -> ConfirmPage(c)
        "pick" -> PickServerPage(c)
        "rentchoice" -> RentChoicePage(c)
        "safety" -> { SafetyPage(c); PageActionButtons(safetyAction(c)) }
        "safetychange" -> { SafetyChangePage(c); PageActionButtons(safetyChangeAction(c)) }
        "install" -> InstallPage(c)
        "encrypt" -> EncryptPage(c)
        "reach" -> ReachPage(c)
        "look" -> LookStepPage(c)
        "offer" -> StepsOfferPage(c)
        "linkoffer" -> LinkOfferPage(c)
        "pair-link" -> PairLinkPage(c)
        "pair-code" -> PairCodePage(c)
        "pairing" -> PairingPage(c)
        "join" -> JoinPage(c)
        "joined" -> JoinedPage(c)
        "done" -> DonePage(c)
        "offsite", "backups" -> OffsitePage(c)
        "anywhere", "connect" -> ConnectPage(c)
        "mailinstall" -> MailInstallPage(c)
        "mailpair" -> MailPairPage(c)
        "mailready" -> MailReadyPage(c)
        "bsinstall" -> BsInstallPage(c)
        "bssetup" -> BackupSetupPage(c)
        "bspair" -> BsPairPage(c)
        "bsready" -> BackupReadyPage(c)
        "bslink" -> BackupLinkPage(c)
        // Steps opened on their own from a server's Setup list.
        "sshvpn" -> SshVpnPage(c)
        "harden" -> SaferLoginsPage(c)
        "devices" -> DevicesStepPage(c)
        "hostco", "domainco" -> CompanyLinkPage(c, Steps.byId.getValue(page))
        in Steps.byId -> StepPage(c, Steps.byId.getValue(page))
        else -> if (page.startsWith("web:")) WebAddressPage(c, page.removePrefix("web:")) else {
            // A page of the Path this version draws no page for: say where it stands and let the
            // Path go on.
            val ins = c.installer
            PageHero(LpIcons.server, title, ins.providerName.takeIf { ins.path != null })
            ins.progress()?.let { p -> LpCard { StepList(p.names, p.index - 1, false) } }
            PillButton("Next", LpIcons.arrowRight, { ins.next() }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
    }
}

/** A page's [PageAction]: its main button, and the second one beside it when it has one. */
@Composable
private fun PageActionButtons(a: PageAction) {
    a.second?.let { (label, go) ->
        PillButton(label, null, go, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
    }
    PillButton(a.label, a.icon, a.onClick, Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = a.enabled)
}
