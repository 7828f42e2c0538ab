package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/**
 * The entries a server offers in the new-tab menu: its panel, its resources,
 * a terminal, the company's console and the hosting company's panel.
 */
fun newTabItems(c: Controller, s: Server): List<MenuItem> {
    // Only UNREACHABLE hides the server's own entries; a server with no reach entry yet still gets
    // them. The console and hosting entries ignore this check.
    val offline = c.reach[s.id] == Reach.UNREACHABLE
    // A backup server gets its own label and icon on the panel entry and never gets a Resources
    // entry.
    val managed = c.backupServers.isBackupServer(s)
    // Entries that don't apply are null and are dropped, so the menu keeps this fixed order.
    return listOfNotNull(
        // A backup server shows its own page in place of the panel.
        if (!offline &&
            (s.paired != null || managed && c.hasSsh(s) ||
                s.runsZalvoTix == true && !s.webUrl.isNullOrBlank()))
            MenuItem(
                if (managed) LpIcons.drive else LpIcons.home,
                if (managed) "LibreBackup" else "ZalvoTix",
                if (managed) "Its own page" else "Its control panel",
            ) { c.openPanel(s, host = true) }
        else null,
        if (!offline && s.runsZalvoTix == true && !managed &&
            (s.paired != null || c.hasSsh(s) || !s.webUrl.isNullOrBlank()))
            MenuItem(LpIcons.activity, "Resources", "CPU, memory and disk") {
                // Opens the same panel as above, at its system page.
                c.openPanel(s, "/admin/system", host = true)
            }
        else null,
        if (!offline && c.hasSsh(s) && (c.p.device.canTerminal || c.p.device.canRunSsh && c.ssh.canDrive))
            MenuItem(LpIcons.terminal, "Terminal", "A command line on the server") {
                // On a narrow screen the terminal opens as its own screen.
                if (c.wide) c.ssh(s) else c.phoneTerminal(s, true)
            }
        else null,
        // Only on a wide screen: a terminal in a tab or in your own terminal
        // program, whichever the settings ask for.
        if (!offline && c.wide && c.hasSsh(s) && c.p.device.canTerminal && c.p.terminals.available)
            if (c.settings.terminalIn == "window")
                MenuItem(LpIcons.terminal, "Terminal in a tab", "Inside this window") {
                    c.openTerminal(s)
                }
            else
                MenuItem(LpIcons.terminal, "Terminal in a window", "In your terminal program") {
                    // Any terminalIn value other than "window" lands here.
                    c.sshExternal(s)
                }
        else null,
        if (c.hasConsole(s))
            if (c.settings.consoleIn == "browser")
                MenuItem(LpIcons.monitor, "Console in a tab", "The company's screen, inside this window") {
                    c.console(s, external = false)
                }
            else
                MenuItem(LpIcons.external, "Console in your browser", "The company's screen, in your own browser") {
                    // Any consoleIn value other than "browser" opens the console outside this
                    // window.
                    c.console(s, external = true)
                }
        else null,
        hostingOf(c, s).let { h ->
            h.panel?.let { url ->
                MenuItem(
                    LpIcons.external, "${h.company?.name ?: "Hosting company"} panel",
                    "Where the server is rented",
                ) { c.openUrl(url) }
            }
        },
    )
}
