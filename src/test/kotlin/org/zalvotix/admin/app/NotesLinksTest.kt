package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.desktop.loadLibrary
import org.zalvotix.admin.model.PanelLink
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.Platform

/** A server's links and notes (the Links & Notes sheets): kept in the library and read again on the next start. */
class NotesLinksTest {
    /**
     * One storage shared by both starts, so the second start reads what the first saved.
     */
    private val storage = DemoStorage(DemoData.libraryJson())
    private fun start() = Controller(Platform(
        crypto = JvmCrypto, http = DemoHttp, net = DemoNet, secrets = DemoSecrets(),
        storage = storage, sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()),
        files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
        io = InPlace(), local = DemoLocal, notifier = DemoNotifier,
    )).also { it.loadLibrary() }

    @Test
    fun `a saved note and links come back after a restart, and a bad address saves nothing`() {
        val c = start()
        // The note is stored without its outer spaces.
        c.saveNotes("demo", "  router in the hall  ")
        // A bad address makes saveLinks return false and save nothing.
        assertFalse(c.saveLinks("demo", listOf(PanelLink("Bad", "not an address"))))
        c.saveLinks("demo", listOf(PanelLink(" Router ", "router.lan"), PanelLink("", " ")))
        val again = start().servers.first { it.id == "demo" }
        assertEquals("router in the hall", again.notes)
        assertEquals(listOf(PanelLink("Router", "http://router.lan")), again.links)
    }
}
