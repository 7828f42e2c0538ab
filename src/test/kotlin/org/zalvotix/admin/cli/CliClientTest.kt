/*
 * Runs CliClient against a temp directory that a SingleInstance may claim, and checks the exit
 * code and printed text for an open app, no app, an app without a cli handler, and a bad option.
 */
package org.zalvotix.admin.cli

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalvotix.admin.platform.InstanceReply
import org.zalvotix.admin.platform.SingleInstance
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

class CliClientTest {
    @TempDir lateinit var dir: File

    /**
     * Both output streams write into one buffer; the result is the exit code and the trimmed text.
     */
    private fun run(vararg words: String): Pair<Int, String> {
        val out = ByteArrayOutputStream()
        val code = CliClient.run(words.toList(), dir, PrintStream(out), PrintStream(out))
        return code to out.toString().trim()
    }

    @Test
    fun `a command word reaches the open app and its answer is printed`() {
        val inst = SingleInstance.claim(dir)!!
        try {
            // A second claim on the same directory fails while the first is held.
            assertNull(SingleInstance.claim(dir))
            // The handler echoes the command it was given, with code "0".
            inst.on("cli") { a -> InstanceReply(true, data = mapOf("text" to "asked ${a["cmd"]}", "code" to "0")) }
            assertEquals(0 to "asked servers", run("servers"))
        } finally {
            inst.close()
        }
    }

    @Test
    fun `with no app open, or an older one, the command line says so`() {
        // Exit code 3 with no instance claimed.
        assertEquals(3, run("servers").first)
        val inst = SingleInstance.claim(dir)!!
        try {
            // The instance has no cli handler, which gives exit code 1.
            assertEquals(1, run("servers").first)
        } finally {
            inst.close()
        }
        // An unknown option gives exit code 2.
        assertEquals(2, run("--nonsense").first)
    }
}
