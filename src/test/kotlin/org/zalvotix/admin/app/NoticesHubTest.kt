/*
 * Tests the clear and undo actions of NoticesHub on a controller with an empty library. One paired
 * server gets a device key in secrets and a Ready list of two notices set directly. tell adds one
 * notice made on this computer. The test clears everything, undoes, then dismisses one notice and
 * undoes only that.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.oneapp.NoticeItem
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.Platform

/** The bell's clear and undo, on a paired server's list and this computer's own notices. */
class NoticesHubTest {
    private val c = Controller(Platform(
        crypto = JvmCrypto, http = DemoHttp, net = DemoNet, secrets = DemoSecrets(),
        storage = DemoStorage(appJson.encodeToString(Library.serializer(), Library())), sshConfig = DemoSshConfig,
        launcher = DemoLauncher(emptySet()), files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
        io = InPlace(), local = DemoLocal, notifier = DemoNotifier,
    ))

    /**
     * Builds a notice with the given id; every other field is fixed.
     */
    private fun item(id: String) = NoticeItem(id, "2026-01-01T10:00:00Z", "update", "", false, "Updated $id", "", null, false)

    @Test
    fun `clear everything hides every notice and one undo brings them all back, and the last dismissal undoes on its own`() {
        val s = Server(id = "s1", name = "box", paired = Paired(serverId = "0123456789abcdef",
            addresses = listOf("https://box.example.org"), deviceId = "d1", role = "admin"))
        c.upsert(s)
        // The device key is stored under "lpdevice:" plus the paired server id.
        c.p.secrets.put("lpdevice:0123456789abcdef", "lpd_test")
        c.notices.lists[s.id] = NoticeState.Ready(listOf(item("n1"), item("n2")))
        // With showing and notifying off, the notice is still stored in settings.localNotices.
        c.notices.tell("Made here", show = false, notify = false)
        // The count covers both lists: two server notices plus one local notice gives 3.
        assertEquals(3, c.notices.clearEverything())
        assertEquals(0, c.notices.shown(s).size + c.settings.localNotices.size)
        // A single undo restores both the server's notices and the local one.
        c.notices.undoEverything()
        assertEquals(listOf("n1", "n2"), c.notices.shown(s).map { it.id })
        assertEquals(1, c.settings.localNotices.size)
        c.notices.dismiss(s, listOf("n1"))
        c.notices.undoLast()
        // undoLast reverses only the last dismissal, which brings n1 back next to n2.
        assertEquals(listOf("n1", "n2"), c.notices.shown(s).map { it.id })
    }
}
