/*
 * Tests cleanup after a key step and what the UI does when a key roll fails. The first test runs
 * the shell text from removeManagedScript through sh, with HOME pointed at a temporary folder, and
 * compares the authorized_keys file before and after. The second runs RegenerateKeyAction on the
 * demo controller with Compose state holders standing in for the error line and the busy flag.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.ui.RegenerateKeyAction
import java.io.File

/** G38: after a key step the server's managed lines of its label go, except the new one. */
class KeyLinesTest {
    private val c = DemoPlatform.controller(JvmCrypto, Device())

    @Test
    fun `the earlier managed lines of a label go, the kept key and every other line stay`(@TempDir home: File) {
        // Managed lines end with the marker "libreadmin-key" and a label. This one is the new key
        // for the label "web".
        val keep = "ssh-ed25519 AAAAnew libreadmin-key web"
        // The lines that must survive: a personal key, the new web key, and a managed key for
        // another label.
        val stay = listOf("ssh-ed25519 AAAAmine me@laptop", keep, "ssh-ed25519 AAAAother libreadmin-key mail")
        val ak = File(home, ".ssh/authorized_keys").apply { parentFile.mkdirs() }
        // The old web line is written last, and it is the only line expected to go.
        ak.writeText((stay + "ssh-ed25519 AAAAold libreadmin-key web").joinToString("\n") + "\n")
        // HOME is redirected, so the script edits the temporary file. Its arguments are the label
        // and the body of the key to keep.
        val p = ProcessBuilder("sh", "-c", c.keys.removeManagedScript("web", "AAAAnew")).apply { environment()["HOME"] = home.path }.start()
        // The script prints LIBREADMIN_OK when it finishes.
        assertEquals("LIBREADMIN_OK", p.inputStream.bufferedReader().readText().trim())
        // The remaining lines keep their original order.
        assertEquals(stay, ak.readLines())
    }

    @Test
    fun `a key roll the server refuses shows why and frees the button`() = runBlocking {
        val s = c.servers.first()
        val error = mutableStateOf<String?>(null)
        // busy starts true so the test can see the action clear it.
        val busy = mutableStateOf(true)
        RegenerateKeyAction(c, s, error, busy).invoke()
        // The demo server refuses the new key, and the message names the server.
        assertEquals("Couldn't add the new key to ${s.name}.", error.value)
        assertFalse(busy.value)
    }
}
