/*
 * Drives the setup wizard of a controller from DemoPlatform.controller through its installer:
 * choosing a path, moving with next, back, go and advance, and reading progress, the saved draft,
 * the run plan and single steps. The controller and installer share state. The installer writes
 * the resume draft into c.settings and sends c.screen home when a path ends. Several tests set
 * fields such as safety, draft, run.steps or servers directly before calling the method under
 * test, so the order of those assignments is part of what is checked.
 */
package org.zalvotix.admin.install

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.app.DiskChoice
import org.zalvotix.admin.app.RunState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.VpnGate
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.oneapp.Incoming
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.provider.RemoteServer

class InstallerTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts from its own
     * controller and sees no pages, settings or servers left by another.
     */
    private val c = DemoPlatform.controller(JvmCrypto, Device())
    private val i = c.installer

    /** As the start page does: the wizard stands on "start" and the person picks a path. */
    private fun start(p: PathId) { i.showPage(null, "start"); i.choose(p) }

    @Test
    fun `a new server's path is walked page by page with its progress, and leaves at the end`() {
        start(PathId.BUY)
        val seen = mutableListOf<String>()
        // Loops until the installer reports itself inactive. next() advances and, on the last
        // page, closes the wizard, which ends the loop.
        while (i.active) {
            val p = i.progress()!!
            seen += "${i.page} ${p.index}/${p.total} ${p.title}"
            i.next()
        }
        // The login page stays (no company is connected); the off-site and reach pages have nothing to do yet.
        assertEquals(listOf("wantdomain 1/5 Address", "provider 2/5 Server", "company 2/5 Server", "plan 2/5 Server",
            "confirm 2/5 Server", "safety 3/5 Safety", "install 4/5 Install", "done 5/5 Done"), seen)
        // Leaving the done page returns the controller to the home screen.
        assertEquals(Screen.Home, c.screen)
    }

    @Test
    fun `a setup is kept to resume only while its pages may be saved, and back steps along the path`() {
        start(PathId.BUY)
        i.next()
        // The draft's stack lists every page visited, with the current page last.
        assertEquals(listOf("start", "wantdomain", "provider"), c.settings.setupDraft!!.stack)
        i.next()
        assertEquals("company", i.page)
        // On the company page the draft is cleared, so a page that may not be saved also drops the
        // resume point.
        assertNull(c.settings.setupDraft)
        i.back()
        assertEquals("provider", i.page)
        i.showPage(null)
        // After showPage(null) closes the wizard, resuming restores the draft saved on provider
        // after back, not the company page.
        i.resumeDraft()
        assertEquals(PathId.BUY, i.path)
        assertEquals(listOf("start", "wantdomain", "provider"), i.stack.toList())
        // Only the first of the five stages, Address, is done while the person stands on the
        // Server stage.
        assertEquals(listOf(true, false, false, false, false), i.progress()!!.done)
    }

    @Test
    fun `joining by invitation shows no progress, and a page off the path goes back to it`() {
        start(PathId.JOIN)
        assertEquals("join", i.page)
        assertNull(i.progress())
        // Picking a path again from the start page replaces the join path; keys is off the plain
        // path, so advance leads back to reach.
        start(PathId.PLAIN)
        i.go("keys")
        i.advance()
        assertEquals("reach", i.page)
    }

    @Test
    fun `a pair or connect link opens its page with what its fields start from`() {
        // As the window does: the link, then past the LibreVPN gate when it asks.
        fun open(link: String) { c.openLink(link); c.skipLibreVpn(VpnGate.SKIP_PHRASE) }
        open(Brand.linkStart + "pair?v=1&t=abc")
        assertEquals("pair-link", i.page)
        // A pair link is kept whole as the incoming text.
        assertEquals(Brand.linkStart + "pair?v=1&t=abc", (c.incoming as Incoming.Pair).text)
        open(Brand.linkStart + "connect?server=lab.example.com:9604&code=ABCD-EFGH-JKMN")
        assertEquals("pair-code", i.page)
        val k = c.incoming as Incoming.Connect
        // A connect link's server and code come through unchanged as address and code.
        assertEquals(listOf("lab.example.com:9604", "ABCD-EFGH-JKMN"), listOf(k.address, k.code))
    }

    @Test
    fun `LibreBackup on a server, asked behind the LibreVPN gate, lands on its install once the gate is passed`() {
        // With the VPN step marked skipped, the gate blocks, so the backup request waits until
        // skipLibreVpn gets the phrase.
        c.updateSettings(c.settings.copy(libreVpnSkipped = true))
        assertTrue(c.vpnStepBlocked())
        i.openBackupServerOn(c.servers.first { it.id == "demo" })
        assertTrue(c.skipLibreVpn(VpnGate.SKIP_PHRASE))
        assertEquals(PathId.BACKUP_OWN, i.path)
        // Once the gate passes, the held request runs, leaving only the install page on the stack
        // with nothing to step back to.
        assertEquals(listOf("bsinstall"), i.stack.toList())
    }

    @Test
    fun `a run tried again after the encryption was turned off plans none, and keeps what is done`() {
        start(PathId.BUY)
        i.safety.disk = DiskChoice.OWN; i.safety.password = "a long enough disk password"
        i.draft["erase"] = "yes"
        // The plan follows the current choices: erase asked and an own disk password give erase,
        // encrypt, install in that order.
        i.run.steps = i.run.plan()
        assertEquals(listOf("erase", "encrypt", "install"), i.run.steps.map { it.id })
        i.run.steps[0].state = RunState.DONE; i.run.steps[1].state = RunState.FAILED
        i.safety.disk = DiskChoice.NONE
        // Restarting plans again from the changed disk choice: encrypt drops out, while the
        // finished erase keeps its DONE state.
        i.run.start()
        assertEquals(listOf("erase", "install"), i.run.steps.map { it.id })
        assertEquals(RunState.DONE, i.run.steps[0].state)
    }

    @Test
    fun `the key step's own-key choice and the unlock step's choice each do their work`() {
        val x = StepCtx(c, "demo", PathId.BACKUPS)
        val own = KeyStep.explain(x).choices.single { it.id == "own" }
        assertEquals("This computer has no SSH key to use. Let the app make one.",
            (runBlocking { KeyStep.act(x, own) } as ActResult.Failed).message)
        val n = c.servers.indexOfFirst { it.id == "demo" }
        // Giving the server an unlock host leaves the unlock step exactly one choice, since
        // single() throws otherwise; acting on it sets the pin to this server.
        c.servers[n] = c.servers[n].copy(unlock = Unlock(host = "127.0.0.1"))
        val u = StepCtx(c, "demo")
        runBlocking { UnlockStep.act(u, UnlockStep.explain(u).choices.single()) }
        assertEquals("demo", c.setup.pin?.serverId)
    }

    @Test
    fun `one check set to be fixed by hand keeps that over the server's mode, and gives its steps`() {
        val x = i.ctxFor(c.servers.first { it.id == "demo" })
        // A mode set for "*" covers every step of the server, and a mode set for one step id
        // overrides it, as the two reads show.
        x.setMode("*", StepMode.CHECK)
        x.setMode(KeyHygieneStep.id, StepMode.MANUAL)
        assertEquals(listOf(StepMode.MANUAL, StepMode.CHECK), listOf(x.mode(KeyHygieneStep.id), x.mode(UnlockSavedStep.id)))
        assertTrue(KeyHygieneStep.manual(x).isNotEmpty())
    }

    @Test
    fun `a server ordered at the address another company server's row has gets a row of its own`() {
        val shop = c.servers.first { it.id == "shop" }
        i.provider = "hetzner-cloud"
        // The new server shares the shop row's host, yet adopt leaves that row unchanged and adds
        // one under the wizard's server id with the new service name.
        c.wizard.adopt(RemoteServer(ProviderType.HETZNER, "cx-new", "backups-1", shop.host, "cx22", "", "fsn1", "Running", null, null))
        assertEquals(shop, c.servers.first { it.id == "shop" })
        assertEquals("cx-new", c.servers.single { it.id == c.wizard.serverId }.provider.serviceName)
    }
}
