/*
 * Tests the invite wizard and the People helpers. The first test sets the wizard's mutable fields
 * (serverId, name, choice, toggled apps) one after another and reads given, canMake and canNext
 * after each change. The second parses invite JSON and turns expiry times into the text shown. The
 * third replaces SSH with a stub whose run throws and checks that the wizard ends FAILED instead
 * of staying busy.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.DemoData
import org.zalvotix.admin.demo.DemoFiles
import org.zalvotix.admin.demo.DemoHttp
import org.zalvotix.admin.demo.DemoLauncher
import org.zalvotix.admin.demo.DemoLocal
import org.zalvotix.admin.demo.DemoNet
import org.zalvotix.admin.demo.DemoNotifier
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.demo.DemoSecrets
import org.zalvotix.admin.demo.DemoSsh
import org.zalvotix.admin.demo.DemoSshConfig
import org.zalvotix.admin.demo.DemoStorage
import org.zalvotix.admin.demo.InPlace
import org.zalvotix.admin.health.People
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.MemoryCache
import org.zalvotix.admin.platform.MemoryServerSecrets
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshCall

/** G36: who an invite is for, which apps it gives, and the invite the box hands back. */
class InviteWizardTest {
    /**
     * One demo controller serves the first two tests; the resend test builds its own controller
     * around a failing SSH layer.
     */
    private val c = DemoPlatform.controller(JvmCrypto, Device())
    private val w = c.inviteWizard

    @Test
    fun `each choice gives the apps it names, a vault always goes along, and a name must give a login`() {
        c.upsert(c.servers.first { it.id == "demo" }.copy(apps = listOf("nextcloud", "authelia", "librevault_2", "nextcloud")))
        w.serverId = "demo"
        val s = w.server!!
        w.name = " Anna María "
        // The name is trimmed and lower-cased, and the accented letter and the inner space each
        // become a hyphen: " Anna María " gives "anna-mar-a".
        assertEquals("anna-mar-a", InviteWizard.username(w.name))
        // The display name only loses the outer spaces and keeps the accent.
        assertEquals("Anna María", InviteWizard.display(w.name))
        // With the default choice, only nextcloud and librevault_2 are given; authelia is left
        // out.
        assertEquals(listOf("nextcloud", "librevault_2"), w.given(s).map { it.id })
        w.choice = InviteChoice.EVERYTHING
        // EVERYTHING gives each distinct app once, in the server's order.
        assertEquals(listOf("nextcloud", "authelia", "librevault_2"), w.given(s).map { it.id })
        w.choice = InviteChoice.PICK
        // PICK with nothing toggled still gives librevault_2, the vault the test name says always
        // goes along.
        assertEquals(listOf("librevault_2"), w.given(s).map { it.id })
        w.toggle("nextcloud")
        // The toggled app comes back in the server's order, ahead of the vault.
        assertEquals(listOf("nextcloud", "librevault_2"), w.given(s).map { it.id })
        assertTrue(w.canMake() && w.canNext())
        // A name with no letters or digits yields no login, so the wizard can neither make the
        // invite nor go on.
        w.name = "!!!"
        assertFalse(w.canMake() || w.canNext())
    }

    @Test
    fun `an invite needs its id, code and link, and its window reads in whole days only`() {
        // The text before the JSON object is skipped. With "hours" at 48 and now at 0, the window
        // reads "2 days".
        val inv = People.invite("""note {"id":"i1","code":"7K30MN21","link":"https://box.example.org/i/7K30","person":"ann","hours":48}""")!!
        assertEquals(listOf("i1", "7K30MN21", "ann"), listOf(inv.id, inv.code, inv.person))
        assertEquals("2 days", People.windowText(inv, 0))
        // Without a code the invite does not parse at all.
        assertNull(People.invite("""{"id":"i1","link":"https://box.example.org/i/7K30"}"""))
        val h = 3_600_000L
        // The expiry is 36 h minus 20 minutes, which is 35 h 40 min. At time 0 it reads "36
        // hours": the count rounds up, and hours are used because 36 is not a whole number of
        // days.
        val byExpiry = People.Invite("i2", "C", "L", "bob", "", expiresAtMs = 36 * h - 20 * 60_000)
        assertEquals("36 hours", People.windowText(byExpiry, 0))
        // At time 36 h the invite has already expired, so there is no window text.
        assertNull(People.windowText(byExpiry, 36 * h))
        // leftText takes the expiry and the current time. 36 h left reads as 2 days and 10 minutes
        // left as 1 hour, so partial units round up. No time left reads "Ended".
        assertEquals("Waiting · ends in 2 days", People.leftText(36 * h, 0))
        assertEquals("Waiting · ends in 1 hour", People.leftText(10 * 60_000, 0))
        assertEquals("Ended", People.leftText(0, 0))
    }

    @Test
    fun `a resend whose connection drops fails, so the wizard is not left working`() = runBlocking {
        // All SshAccess members are delegated except run, which throws as a dropped connection
        // would.
        val dropped = object : SshAccess by DemoSsh {
            override fun run(call: SshCall): RunResult = throw IllegalStateException("connection dropped")
        }
        val ctl = Controller(Platform(
            crypto = JvmCrypto, http = DemoHttp, net = DemoNet, secrets = DemoSecrets(),
            storage = DemoStorage(DemoData.libraryJson()), sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()),
            files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
            io = InPlace(), local = DemoLocal, notifier = DemoNotifier, cache = MemoryCache(), ssh = dropped,
            serverSecrets = MemoryServerSecrets(),
        )).also { DemoData.seed(it) }
        val s = ctl.servers.first { ctl.hasSsh(it) }
        ctl.inviteWizard.resend(s, People.OpenInvite("a1b2c3d4", "ann", "", null))
        assertEquals(InviteWizard.Phase.FAILED, ctl.inviteWizard.phase)
        // The error names only the exception's class, not its message.
        assertEquals("Stopped (IllegalStateException).", ctl.inviteWizard.error)
    }
}
