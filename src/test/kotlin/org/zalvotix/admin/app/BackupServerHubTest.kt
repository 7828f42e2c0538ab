/*
 * Drives the Backup Server hubs of a controller whose SSH is a fake that records every script and
 * answers by what it contains. One test adds a source by hand: it is looked at first, then
 * accepted pinned to the fingerprint it showed. Another has a poll find a leftover standby and
 * then removes it. A third types into the hand sheet's fields in an off-screen Compose scene.
 */
package org.zalvotix.admin.app

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.ui.AddSourceSheet

/** A Backup Server's page: a source it can't sign in to added by hand, and a leftover standby removed. */
class BackupServerHubTest {
    /**
     * 64 hex characters. This is the fingerprint the fake's look answer reports, and the accept
     * command must carry it back.
     */
    private val fp = "5e".repeat(32)
    /**
     * Every stdin script sent over SSH, in order. The tests search it for the commands they
     * expect.
     */
    private val ran = ArrayList<String>()
    /**
     * Two copies of the same source and app. The second is marked stale and late, so it is the one
     * a read should report as left over.
     */
    private var copies = """{"id":"keep","name":"Web shop · LibreVault","source":"shop","app":"librevault","active":true},""" +
        """{"id":"shop~2","name":"Web shop · LibreVault","source":"shop","app":"librevault","active":true,"state":"stale","late":true}"""
    private val ssh = object : SshAccess by DemoSsh {
        override fun run(call: SshCall): RunResult {
            val s = call.stdin.orEmpty().also { ran += it }
            // The first marker found picks the answer: a read with the @@vaultcopy section, a
            // source look that asks to confirm the fingerprint, or a plain success for anything
            // else.
            val out = when {
                "@@vaultcopy" in s -> "@@sources\n{\"schema\":\"librebackup.sources/1\",\"sources\":[]}\n@@vaultcopy\n{\"copies\":[$copies]}\n@@end"
                "source look" in s -> """{"ok":false,"error":{"code":"confirm_fingerprint","install":{"name":"shop","version":"0.11.2","fingerprint":"SHA256:$fp"}}}"""
                else -> """{"ok":true}"""
            }
            return RunResult(0, out, "")
        }
    }
    /**
     * Built from demo parts except for the SSH fake, then seeded with the demo data.
     */
    private val c = Controller(Platform(
        crypto = JvmCrypto, http = DemoHttp, net = DemoNet, secrets = DemoSecrets(),
        storage = DemoStorage(DemoData.libraryJson()), sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()),
        files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
        io = InPlace(), local = DemoLocal, notifier = DemoNotifier, ssh = ssh,
    )).also { DemoData.seed(it) }
    /**
     * The demo backup server, given the backupsink app and stored back through upsert, so the
     * controller's list holds this version.
     */
    private val bs = c.servers.first { it.id == "backup" }.copy(apps = listOf("backupsink")).also { c.upsert(it) }

    @Test
    fun `a source added by hand is looked at first, then accepted pinned to the fingerprint it showed`() {
        val h = c.backupServers.hand(bs).apply { address = "shop.example.org:8443"; code = "ABCD-EFGH-JKMN"; name = "shop" }
        c.backupServers.addMode[bs.id] = "hand"
        // The look runs first and stores the source's answer in h.look, with the name and
        // fingerprint the accept then relies on.
        runBlocking { c.backupServers.lookAtSource(bs) }
        assertEquals("shop", h.look?.name)
        runBlocking { c.backupServers.addSourceByHand(bs) }
        assertEquals("shop is added to Backups. Its first backup starts on its own schedule.", h.done)
        assertEquals("hand", c.backupServers.addMode[bs.id]) // the sheet stays on the hand way, where the done box shows
        assertTrue(ran.any { "source accept shop --address shop.example.org:8443 --code ABCD-EFGH-JKMN --fingerprint SHA256:$fp" in it })
    }

    @Test
    fun `a read of the Backup Server finds the older of two standbys of one server, and removing it takes its key away`() {
        runBlocking { c.backupServers.poll(bs, true) }
        assertEquals(listOf("shop~2"), c.vaultCopy.leftovers(bs).map { it.second.id })
        // After the poll, shop's standby list holds a single key, made from the backup server's id
        // and librevault.
        assertEquals(listOf(StandbyKey.of(bs.id, "librevault")), c.servers.first { it.id == "shop" }.vaultCopies)
        // Removal returns an empty list of failures. It runs both the vault-copy remove for the
        // source and a revoke command.
        assertEquals(emptyList<String>(), runBlocking { c.vaultCopy.removeLeftovers(bs) })
        assertTrue(ran.any { "librebackup vault-copy remove --id 'shop'" in it })
        assertTrue(ran.any { "zalvotix vault-copy revoke --id 'default'" in it })
    }

    @Test
    fun `a code and a name typed in the hand sheet keep their dashes`() {
        c.backupServers.addMode[bs.id] = "hand"
        // Renders the sheet off screen at 800 by 1200 pixels, with the hand way already chosen.
        val scene = ImageComposeScene(800, 1200) { AddSourceSheet(c, bs) {} }
        scene.render()
        // Finds the field whose content description is the label and calls its SetText action, as
        // typing would.
        fun type(label: String, text: String) = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
            .first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf(label) }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        type("The code it shows", "abcd-efgh-jkmn")
        type("A name for it here", "My-Shop")
        scene.close()
        val h = c.backupServers.hand(bs)
        // The code comes back uppercased and the name lowercased, both keeping their dashes.
        assertEquals("ABCD-EFGH-JKMN my-shop", h.code + " " + h.name)
    }
}
