/*
 * Checks how update health reads as lines for the update window, which machines update-all offers,
 * and how engine-update output is parsed. The doc helper wraps an updates object as health JSON;
 * UpdateAllHub and EngineUpdate are called directly, and waiting() is driven from the controller's
 * health docs.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.health.HealthDoc
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.PlainHealth
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto

/** G43: what each server has waiting, in the words the update window uses, and the engine update's answer. */
class UpdateAllTest {
    private val c = DemoPlatform.controller(JvmCrypto, Device())

    /**
     * Wraps the updates JSON in the CLI's JSON form and parses it as a health doc stamped at time
     * 0.
     */
    private fun doc(updates: String) = HealthDoc.parse(LpCli.json("""{"updates":$updates}""")!!, 0)

    @Test
    fun `a server's waiting updates read as versions, a new build, or a bare name`() {
        // A core update plus two apps, hence three waiting.
        val d = doc("""{"core":{"available":true,"latest":"0.11.2"},"apps":[{"app":"nextcloud","current":"29.0.1","available":"29.0.1 · b7"},{"app":"gitea","current":"1.21","available":"1.22 · b1"}]}""")
        assertEquals(3, d.updatesWaiting)
        val lines = c.updateAll.waitingOf(d)
        assertEquals("ZalvoTix 0.11.2", lines[0])
        // nextcloud's current and available versions match apart from the build tag, so it reads
        // as a new build.
        assertTrue(lines[1].endsWith(" (new build)"), lines[1])
        // gitea's line shows the available version with its build tag removed.
        assertTrue(lines[2].endsWith(" 1.22"), lines[2])
        val items = UpdateAllHub.pendingItems(d, false).map { it.line }
        assertEquals("ZalvoTix 0.11.2", items[0])
        // For a new build the item shows only the current version, with no arrow.
        assertTrue(items[1].endsWith(" 29.0.1") && "→" !in items[1], items[1])
        assertTrue(items[2].endsWith(" 1.21 → 1.22"), items[2])
        // With no doc, the flag alone yields a single bare ZalvoTix item; without it, nothing.
        assertEquals(listOf("ZalvoTix"), UpdateAllHub.pendingItems(null, true).map { it.line })
        assertTrue(UpdateAllHub.pendingItems(null, false).isEmpty())
        // With no second value the update words are empty.
        assertEquals("", c.updateAll.updateWords("1.0", null))
    }

    @Test
    fun `a machine with only system updates waiting is not offered to update all`() {
        // Picks a live server that is not a paired member and has SSH.
        val s = c.liveServers().first { it.paired?.isMember != true && c.hasSsh(it) }
        // The health says only that three system updates are waiting.
        c.health.docs[s.id] = PlainHealth.parse("updates=3\nplain-end\n", c.p.now())!!
        assertTrue(c.updateAll.waiting().none { it.first.id == s.id })
    }

    @Test
    fun `only an engine-update answer counts, and a failed app or empty package is read as such`() {
        // A progress line comes before the JSON. There is a package with an empty name, a
        // non-object package, an app with no ok field and an app with an empty name.
        val out = """Running…
            {"schema":"zalvotix.maintenance.engine-update/2","state":"done","restart_needed":true,
             "packages":[{"name":"docker-ce","from":"27.1","to":"27.3"},{"name":"","from":"1","to":"2"},"junk"],
             "apps":[{"app":"nextcloud","ok":true},{"app":"gitea"},{"app":"","ok":true}],"message":"ok"}"""
        val d = EngineUpdate.parse(out)!!
        assertTrue(d.finished && d.restartNeeded)
        // Only the named package object is kept.
        assertEquals(listOf("docker-ce"), d.packages.map { it.name })
        // A missing ok reads as false, and the app with an empty name is dropped.
        assertEquals(listOf("nextcloud" to true, "gitea" to false), d.apps.map { it.app to it.ok })
        // The schema is not the engine-update one, so the result is null.
        assertNull(EngineUpdate.parse("""{"schema":"zalvotix.health/1","state":"done"}"""))
        assertNull(EngineUpdate.parse("Usage: lp system maintenance"))
        // Version 1 of the schema is accepted; state running means not finished.
        assertFalse(EngineUpdate.parse("""{"schema":"zalvotix.maintenance.engine-update/1","state":"running"}""")!!.finished)
    }
}
