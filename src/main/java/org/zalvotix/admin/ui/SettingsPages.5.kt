package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.app.Controller

// The "Where things open" card: pickers for terminal, console, web and help links and
// for the browser, each one writing its choice back to the settings.
@Composable
fun WhereOpensPage(c: Controller) {
    val st = c.settings
    // Tabs need both flags. Links in pages alone still count as web, so the web rows show if
    // either holds.
    val canTabs = c.p.webTabs.available && c.p.webTabs.linksInTabs
    val canLinks = c.p.webTabs.linksInPages
    val hasWeb = canTabs || canLinks
    val hasTerm = c.p.device.canTerminal
    // The list is fetched once when this page enters composition, so a program installed while the
    // page is shown is not listed until the page is composed again.
    val terms = remember { c.p.launcher.terminals() }
    val browsers = remember { c.p.launcher.browsers() }
    LpCard {
        CardTitle(LpIcons.External, "Where things open", "Pick one for each")
        // Terminal (SSH): in a tab or a separate window
        if (hasTerm) {
            // Each handler copies c.settings at click time rather than st, so a field changed
            // since this composition keeps its newer value.
            PickRow(LpIcons.Terminal, "Terminal (SSH)", "A command line on a server", listOf(
                PickOption("tabs", "In a tab", LpIcons.Home),
                PickOption("window", "Separate window", LpIcons.External)), st.terminalIn,
                { v -> c.updateSettings(c.settings.copy(terminalIn = v)) })
        }
        // Which terminal program the "window" option opens
        if (hasTerm && st.terminalIn == "window") {
            // "auto" always comes first and is stored as is, under the label "Automatic". Every
            // other choice is stored by its program name.
            PickRow(LpIcons.Terminal, "Terminal program", "The one the window opens in",
                listOf("auto").plus(terms).map { PickOption(it, if (it == "auto") "Automatic" else it, LpIcons.Terminal) },
                st.terminal, { v -> c.updateSettings(c.settings.copy(terminal = v)) })
        }
        // Hosting-company console: in a tab or the browser
        if (hasWeb) {
            PickRow(LpIcons.Monitor, "Hosting company console", "The company's screen for a server", listOf(
                PickOption("tabs", "In a tab", LpIcons.Home),
                PickOption("browser", "Your browser", LpIcons.External)), st.consoleIn,
                { v -> c.updateSettings(c.settings.copy(consoleIn = v)) })
        }
        // App and server (web) pages: in a tab or the browser
        if (hasWeb) {
            PickRow(LpIcons.Globe, "App and server pages", "The Open buttons", listOf(
                PickOption("tabs", "In a tab", LpIcons.Home),
                PickOption("browser", "Your browser", LpIcons.External)), st.webIn,
                { v -> c.updateSettings(c.settings.copy(webIn = v)) })
        }
        // Help / guide links: in a tab or the browser
        if (hasWeb) {
            PickRow(LpIcons.Book, "Help and guide links", "The guide and the website", listOf(
                PickOption("tabs", "In a tab", LpIcons.Home),
                PickOption("browser", "Your browser", LpIcons.External)), st.helpIn,
                { v -> c.updateSettings(c.settings.copy(helpIn = v)) })
        }
        // Which browser: shown on a computer when anything opens in the browser (or tabs aren't available)
        if (hasTerm && (st.consoleIn == "browser" || st.webIn == "browser" || st.helpIn == "browser" || !hasWeb)) {
            // With no web option at all, every link goes to the browser, so this row shows
            // whatever the three choices are.
            PickRow(LpIcons.Globe, "Your browser", "Automatic is your computer's default", listOf("auto").plus(browsers).map { PickOption(it, if (it == "auto") "Automatic" else it, LpIcons.Globe) },
                st.browser, { v -> c.updateSettings(c.settings.copy(browser = v)) })
        }
    }
}
