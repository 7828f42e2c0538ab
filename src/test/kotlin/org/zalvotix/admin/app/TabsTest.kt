/*
 * Tests terminal tabs and web tabs on the demo library. The fake Terminals and WebTabs open a
 * LogSession at once, and closing one records its title. `terminalsWork` can make the terminal
 * fail to start, and the last WebOpen is kept so a test can call its `untrusted` callback as the
 * web view would. The controller keeps demo on and uses the wide layout, which is where tabs are
 * shown.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.platform.Terminals
import org.zalvotix.admin.platform.WebOpen
import org.zalvotix.admin.platform.WebTabs
import org.zalvotix.admin.ui.LogSession

/** Terminal tabs (G48) and web tabs (G49) on the demo library, with a terminal and web view that open at once. */
class TabsTest {
    /**
     * Titles of the closed sessions, in the order they closed.
     */
    private val closed = mutableListOf<String>()
    private var terminalsWork = true
    /**
     * Each session records its title when it closes, so tests can tell which tab was closed.
     */
    private fun session(title: String) = LogSession().apply { onClose = { closed += title } }
    private val terminals = object : Terminals {
        override val available = true
        // Returns null when `terminalsWork` is off, the way a terminal that can't start does.
        override fun open(title: String, argv: List<String>, env: Map<String, String>, onExit: (Int) -> Unit) =
            if (terminalsWork) session(title) else null
    }
    private var lastWeb: WebOpen? = null
    private val webTabs = object : WebTabs {
        override val available = true
        override val linksInTabs = true
        override fun open(title: String, url: String, beforeLoad: String?): TerminalSession = session(title)
        // Leaves the interface's own handling of a WebOpen to `super` and keeps the request, so a
        // test can raise a certificate question through it.
        override fun open(o: WebOpen): TerminalSession? = super.open(o).also { lastWeb = o }
    }
    private val c = Controller(Platform(
        crypto = JvmCrypto, http = DemoHttp, net = DemoNet, secrets = DemoSecrets(),
        storage = DemoStorage(DemoData.libraryJson()), sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()),
        files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
        io = InPlace(), local = DemoLocal, notifier = DemoNotifier, terminals = terminals, webTabs = webTabs,
    )).also { it.demo = true; DemoData.seed(it); it.wide = true }
    /**
     * A getter, so each use reads the current copy of the server, including pins saved after a
     * trust.
     */
    private val home get() = c.servers.first { it.id == "demo" }

    @Test
    fun `each ssh opens a numbered tab, and closing the shown one shows the one before it`() {
        // Every `ssh` call opens a tab. From the second tab on, titles are numbered.
        repeat(3) { c.ssh(home) }
        assertEquals(listOf("Home server", "Home server 2", "Home server 3"), c.tabsFor("demo").map { it.title })
        // `toList` keeps tab order, so destructuring picks the second and third tabs.
        val (_, second, third) = c.terminalTabs.toList()
        // The newest tab is shown, and its server is selected.
        assertEquals(third.id, c.activeTab)
        assertEquals("demo", c.selected)
        c.cycleTab(1)
        assertNull(c.activeTab) // past the last tab comes the server's own page
        c.cycleTab(-1)
        assertEquals(third.id, c.activeTab)
        // Closing the shown tab closes its session and shows the tab before it.
        c.closeTab(third.id)
        assertEquals(listOf("Home server 3"), closed)
        assertEquals(second.id, c.activeTab)
    }

    @Test
    fun `no tab is left when the terminal can't start or the user wants a window`() {
        terminalsWork = false
        // The terminal fails to start here, and no tab may be left behind.
        c.ssh(home)
        terminalsWork = true
        // With terminals set to open in a window, `ssh` opens no tab.
        c.updateSettings(c.settings.copy(terminalIn = "window"))
        c.ssh(home)
        assertTrue(c.terminalTabs.isEmpty())
    }

    @Test
    fun `a link to our own server opens as a tab, one elsewhere goes to the browser`() {
        // The host belongs to a server in the demo library, so the link opens as a web tab titled
        // with its host and is shown at once.
        c.openUrl("https://shop.example.org/admin")
        val tab = c.terminalTabs.single()
        assertEquals(TabKind.WEB, tab.kind)
        assertEquals("shop.example.org", tab.title)
        assertEquals(tab.id, c.activeTab)
        // A host elsewhere and a mail link both go outside the app and add no tab.
        c.openUrl("https://elsewhere.example.com/")
        c.openUrl("mailto:someone@example.org")
        assertEquals(1, c.terminalTabs.size)
        // The saved tabs keep the web tab's full URL.
        assertEquals("https://shop.example.org/admin", c.savedTabs().tabs.single().url)
    }

    @Test
    fun `a web tab's unpinned certificate asks, and Trust pins it for the server`() {
        c.openWeb(home, "https://home.example.org/", "Home")
        // The web view reports a certificate that no pin covers, giving its origin and
        // fingerprint.
        lastWeb!!.untrusted("https://home.example.org", "AB12CD")
        val ask = c.certAsk!!
        // The first time an origin is met, the question is not marked as changed.
        assertEquals("https://home.example.org" to false, ask.origin to ask.changed)
        c.trustCert(ask)
        assertNull(c.certAsk)
        // Trust stores the fingerprint in lower case under the origin, in the server's web pins or
        // its paired pins.
        assertEquals("ab12cd", (home.webPins + home.paired?.pins.orEmpty())["https://home.example.org"])
        // Met again in a new tab with another certificate, the origin now counts as changed.
        c.openWeb(home, "https://home.example.org/", "Home")
        // A different fingerprint for an origin that is already pinned is marked as changed.
        lastWeb!!.untrusted("https://home.example.org", "EF34")
        assertTrue(c.certAsk!!.changed)
    }
}
