/*
 * Checks that settings and servers survive a save and load. One controller edits, its stored text
 * is handed to a second controller's DemoStorage, and loadLibrary reads it back. The second
 * controller starts fresh, so anything it shows came from the text.
 */
package org.zalvotix.admin.model

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.demo.DemoStorage
import org.zalvotix.admin.desktop.loadLibrary
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.vpn.VpnDevice

/** G51: settings are kept in the library the app saves, and read back as they were. */
class SettingsTest {
    private val c = DemoPlatform.controller(JvmCrypto, Device())
    private val next = DemoPlatform.controller(JvmCrypto, Device())

    private fun reopen(text: String?) {
        (next.p.storage as DemoStorage).text = text
        next.loadLibrary()
    }

    @Test
    fun `settings edited in the app come back whole from its store`() {
        c.editSettings {
            it.copy(themePreset = "day", themeAccent = "#ff8800", uiScale = 1.25f, statusChecks = false,
                statusInterval = 300, notifyOff = listOf("disk"), webIn = "browser", termsAccepted = 1,
                vpnDevices = listOf(VpnDevice("d1", "ann", publicKey = "pub")), stepChoices = mapOf("demo:dns" to "desec"))
        }
        c.setDetailsOpen("demo", true)
        reopen(c.p.storage.load())
        assertEquals(c.settings, next.settings)
        assertEquals(listOf("demo"), next.settings.detailsOpen)
        assertEquals(c.servers.toList(), next.servers.toList())
    }

    @Test
    fun `a library from an older or newer app still loads, and one that can't be read changes nothing`() {
        // The unknown key is ignored and the null accent ends up at its default, as the equality
        // with Settings(themePreset = "day") shows.
        reopen("""{"servers":[],"settings":{"themePreset":"day","themeAccent":null,"fromTheFuture":true}}""")
        assertEquals(Settings(themePreset = "day"), next.settings)
        assertEquals(0, next.servers.size)
        // Text cut off mid-object cannot be read, and the settings from the previous load stay as
        // they were.
        reopen("{\"settings\":")
        assertEquals(Settings(themePreset = "day"), next.settings)
    }
}
