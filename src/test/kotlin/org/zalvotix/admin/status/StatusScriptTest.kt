package org.zalvotix.admin.status

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.platform.ProcessLocal

class StatusScriptTest {
    /** Runs the shipped script the way a poll does, `sh -s [full]` with the text on stdin. */
    private fun run(vararg words: String): String {
        val p = ProcessBuilder(listOf("/bin/sh", "-s") + words).start()
        p.outputStream.use { it.write(ProcessLocal().statusScript().encodeToByteArray()) }
        val out = p.inputStream.bufferedReader().readText()
        assertTrue(p.waitFor(90, TimeUnit.SECONDS) && p.exitValue() == 0)
        return out
    }

    /** StatusParser.parse(text, null, 0, null); looked up by name while StatusParser is out of the build. */
    private fun parse(text: String): ServerStatus? {
        val c = runCatching { Class.forName("org.zalvotix.admin.status.StatusParser") }.getOrNull()
        assumeTrue(c != null, "StatusParser is not in the build")
        val m = c!!.getMethod("parse", String::class.java, LpState::class.java, Long::class.javaPrimitiveType, Integer::class.java)
        return m.invoke(c.getField("INSTANCE").get(null), text, null, 0L, null) as ServerStatus?
    }

    @Test
    fun `the light and the full check read load, memory and the root disk`() {
        assumeTrue(File("/proc/loadavg").exists())
        for (full in listOf(false, true)) {
            val st = parse(run(*if (full) arrayOf("full") else emptyArray()))
            assertNotNull(st); st!!
            assertNotNull(st.load1)
            assertTrue((st.memTotalKb ?: 0) > 0 && st.memAvailKb != null)
            assertTrue(st.disks.any { it.mount == "/" && it.sizeKb > 0 })
        }
    }
}
