/*
 * Runs the status script from ProcessLocal in a local sh, as a light and a full check, and checks
 * that StatusParser reads load, memory and a root disk from its output. It needs /bin/sh and a
 * root mount on the machine running the tests.
 */
package org.zalvotix.admin.status

import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.platform.ProcessLocal

class StatusScriptTest {
    /** Runs the shipped script the way a poll does, `sh -s [full]` with the text on stdin. */
    private fun run(vararg words: String): String {
        val p = ProcessBuilder(listOf("/bin/sh", "-s") + words).start()
        // Closing stdin ends the script text, so sh can finish.
        p.outputStream.use { it.write(ProcessLocal().statusScript().encodeToByteArray()) }
        // All output is read before waitFor, so a full pipe cannot stall the script.
        val out = p.inputStream.bufferedReader().readText()
        assertTrue(p.waitFor(90, TimeUnit.SECONDS) && p.exitValue() == 0)
        return out
    }

    @Test
    fun `the light and the full check read load, memory and the root disk`() {
        for (full in listOf(false, true)) {
            val st = StatusParser.parse(run(*if (full) arrayOf("full") else emptyArray()))
            assertNotNull(st); st!!
            assertNotNull(st.load1)
            assertTrue((st.memTotalKb ?: 0) > 0 && st.memAvailKb != null)
            assertTrue(st.disks.any { it.mount == "/" && it.sizeKb > 0 })
        }
    }
}
