/*
 * Tests PairHub on a demo controller built from fakes. The Http answers the apps list, refuses
 * root login, and answers a backup redeem carrying an SSH grant. The Launcher records opened
 * addresses. Local records appended text per path, and a Storage wrapper notes whether this device
 * was enrolled when a backup server was first saved. Tests cover loading, retrying a finish, a
 * server id change, the default address, the root login switch, host key trust, and pairing a
 * backup.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.oneapp.AppLink
import org.zalvotix.admin.oneapp.AppPerson
import org.zalvotix.admin.oneapp.Capabilities
import org.zalvotix.admin.oneapp.SshGrant
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LaunchResult
import org.zalvotix.admin.platform.Launcher
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.Local
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.Storage
import org.zalvotix.admin.ui.RootLoginToggle

/** Opening a paired server's page loads what its app API lists: the Dashboards tab and the invite wizard read it; a person's root login is set through it. */
class PairLoadTest {
    /**
     * get and post always give 404. Only request and pinned return scripted answers.
     */
    private val http = object : Http {
        override fun get(url: String, insecure: Boolean, timeoutMs: Int) = HttpResult(404, "{}")
        override fun post(url: String, headers: Map<String, String>, body: String, timeoutMs: Int) = HttpResult(404, "{}")
        override fun request(method: String, url: String, headers: Map<String, String>, body: String, timeoutMs: Int) =
            if (url.endsWith("/lp/app/v1/apps")) HttpResult(200, """{"apps":[{"app":"nextcloud","title":"Files"},""" +
                """{"app":"family","title":"Family"}],"dashboards":[{"id":"family","name":"Family board","url":"https://box.example.org/d/family"}]}""")
            else if (url.endsWith("/lp/app/v1/people/p_me/root-login")) HttpResult(409, """{"code":"root_locked"}""")
            else HttpResult(404, "{}")
        // A LibreBackup's redeem answer: its SSH grant carries the server's host key.
        override fun pinned(method: String, url: String, headers: Map<String, String>, body: String, pinHex: String, timeoutMs: Int) =
            if (url.endsWith("/app/v1/redeem")) HttpResult(200, """{"server":{"id":"00112233aabbccdd","name":"Backup A"},""" +
                """"ssh":{"user":"root","ports":[2212],"address":"127.0.0.1","hostKeys":["$hostKey"]}}""")
            else HttpResult(404, "{}")
    }
    /**
     * The same key appears in the redeem answer and in the known_hosts lines the tests expect.
     */
    private val hostKey = "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIOMqqnkVzrm0SdG6UOoqKLsabgH5C9okWi0dh2l9GKJl"
    /** The addresses handed to the system browser. */
    private val opened = mutableListOf<String>()
    private val launcher = object : Launcher by DemoLauncher(emptySet()) {
        // Always reports success and records the address it was given.
        override fun openUrl(url: String, appWindow: Boolean, pref: String) = LaunchResult(true).also { opened += url }
    }
    /** What was appended to each file of this computer. */
    private val appended = mutableMapOf<String, String>()
    private val local = object : Local by DemoLocal {
        // merge joins each new append onto the text already recorded for the path.
        override fun appendPrivate(path: String, text: String) { appended.merge(path, text, String::plus) }
    }
    /** Whether this device was enrolled on Backup A when that server was first stored, which starts its first check. */
    private var enrolledWhenStored: Boolean? = null
    private val kept = DemoStorage(DemoData.libraryJson())
    private val storage: Storage = object : Storage by kept {
        override fun save(text: String) {
            // Only the first save that mentions the backup server records enrollment, because
            // later saves find the field already set. c is read here, inside a save call.
            if (enrolledWhenStored == null && "Backup A" in text) enrolledWhenStored = c.enroll.enrolledOn(c.servers.first { it.name == "Backup A" })
            kept.save(text)
        }
    }
    /**
     * The demo flag is set before seeding.
     */
    private val c: Controller = Controller(Platform(
        crypto = JvmCrypto, http = http, net = DemoNet, secrets = DemoSecrets(),
        storage = storage, sshConfig = DemoSshConfig, launcher = launcher,
        files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
        io = InPlace(), local = local, notifier = DemoNotifier,
    )).also { it.demo = true; DemoData.seed(it) }

    @Test
    fun `loading a paired server keeps its dashboards, and as tiles the apps that are not one`() {
        val s = c.servers.first { it.id == "demo" }.copy(paired = Paired(serverId = "0123456789abcdef",
            addresses = listOf("https://box.example.org"), deviceId = "d1", role = "admin"))
        c.upsert(s)
        // The device key for the paired id lets load call the app API.
        c.p.secrets.put("lpdevice:0123456789abcdef", "lpd_test")
        c.pair.load(s)
        assertEquals(listOf("Family board"), c.pair.dashboards[s.id]?.map { it.name })
        // "family" is a dashboard, so only nextcloud is shown as a tile.
        assertEquals(listOf("nextcloud"), c.pair.tiles[s.id]?.map { it.app })
    }

    @Test
    fun `Try again on a failed finish finishes it, and a finish under way is left alone`() {
        val s = c.servers.first { it.id == "demo" }.copy(paired = Paired(serverId = "0123456789abcdef",
            addresses = listOf("https://box.example.org"), deviceId = "d1", role = "admin"))
        c.upsert(s)
        // "Finishing setup" means a finish is under way, so retryFinish leaves it alone.
        c.pair.finishing[s.id] = "Finishing setup"
        c.pair.retryFinish(s)
        assertEquals("Finishing setup", c.pair.finishing[s.id])
        // A different message marks a failed finish. Retrying it completes the finish, and the
        // entry is cleared.
        c.pair.finishing[s.id] = "The private network is on, but ${s.name} has not answered on it yet."
        c.pair.retryFinish(s)
        assertNull(c.pair.finishing[s.id])
    }

    @Test
    fun `a server that moved to a new id keeps the key another entry paired with its old id still uses`() {
        val a = c.servers.first { it.id == "demo" }.copy(paired = Paired(serverId = "0123456789abcdef",
            addresses = listOf("https://box.example.org"), deviceId = "d1", role = "admin"))
        c.upsert(a)
        // A second entry keeps the same paired server id under a new entry id.
        c.upsert(a.copy(id = "demo-2", name = "Box again"))
        c.p.secrets.put("lpdevice:0123456789abcdef", "lpd_test")
        // The capabilities report a new server id and list the old id as a former one.
        c.pair.applyCaps(a, Capabilities("admin", "me", null, "fedcba9876543210", "Box", null, null, emptyList(), null,
            emptyList(), "d1", null, formerIds = listOf("0123456789abcdef")))
        // The copy under the new id still finds the key stored under the old paired id.
        assertEquals("lpd_test", c.pair.keyOf(c.servers.first { it.id == "demo-2" }))
    }

    @Test
    fun `the way made the default in Open how is the address the panel opens on`() {
        val s = c.servers.first { it.id == "demo" }.copy(paired = Paired(serverId = "0123456789abcdef",
            addresses = listOf("https://box.example.org", "http://127.0.0.1:3673"), deviceId = "d1", role = "admin"))
        c.upsert(s)
        // The address is given with a trailing slash, and the opened address lacks it.
        c.pair.setDefaultWay(s, "http://127.0.0.1:3673/")
        // The server is read again so the panel opens with the default just saved.
        c.openPanel(c.servers.first { it.id == "demo" })
        assertEquals(listOf("http://127.0.0.1:3673"), opened)
    }

    @Test
    fun `a person's root login switch asks the server, and its refusal is said in the People page's error line`() {
        val s = c.servers.first { it.id == "demo" }.copy(paired = Paired(serverId = "0123456789abcdef",
            addresses = listOf("https://box.example.org"), deviceId = "d1", role = "admin"))
        c.upsert(s)
        c.p.secrets.put("lpdevice:0123456789abcdef", "lpd_test")
        val error = mutableStateOf("")
        // Switching root login off gets the 409 root_locked answer, which appears in the error
        // line as this text.
        runBlocking { RootLoginToggle(c, s, AppPerson("p_me", "me", "Me", true, true), false, error).run() }
        assertEquals("The first Owner always has root login.", error.value)
    }

    @Test
    fun `the host keys a pairing's SSH grant carries are trusted in this computer's known_hosts`() = runBlocking {
        PairHubTrustGrantedHostKeys(c.pair, SshGrant("root", listOf(2212), true, listOf(hostKey)), "127.0.0.1", "", 2212)()
        // The known_hosts line uses OpenSSH's "[host]:port key" form, written to the demo home.
        assertEquals("[127.0.0.1]:2212 $hostKey\n", appended["/demo/home/.ssh/known_hosts"])
    }

    @Test
    fun `pairing a LibreBackup trusts the host keys of its redeem answer and signs in with this device's key`() {
        // The backup link carries a code and an HTTPS address, and the redeem goes through the
        // pinned request.
        c.pair.backup(AppLink.Backup(null, "Backup A", "BS30MN21P4QR", null, listOf("https://127.0.0.1:9443"), emptyMap()))
        assertEquals(PairPhase.DONE, c.pair.phase)
        assertEquals("[127.0.0.1]:2212 $hostKey\n", appended["/demo/home/.ssh/known_hosts"])
        // This device was already enrolled when the backup server was first saved.
        assertEquals(true, enrolledWhenStored)
        // Sign-in with this device's key succeeds.
        assertEquals(SignIn.OK, c.ssh.signIn(c.servers.first { it.name == "Backup A" }, false))
    }
}
