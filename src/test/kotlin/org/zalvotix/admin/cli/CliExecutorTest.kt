/*
 * Runs CliExecutor commands against a demo controller and checks the reply data fields, and checks
 * that CliParse help output keeps gaps between each usage or option and its text.
 */
package org.zalvotix.admin.cli

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto

class CliExecutorTest {
    private val c = DemoPlatform.controller(JvmCrypto, Device())
    private val cli = CliExecutor(c)

    @Test
    fun `the open app answers the servers command with its own servers`() {
        // Replies carry code, text and json entries in data.
        val r = cli.run("servers", emptyMap())
        assertTrue(r.ok)
        assertEquals("0", r.data["code"])
        // Each demo server's name appears in the text.
        for (name in listOf("Home server", "Web shop", "Mail", "Backups")) assertTrue(name in r.data["text"]!!, name)
        assertTrue("203.0.113.20" in r.data["json"]!!)
    }

    @Test
    fun `an unknown server name or command fails with a message`() {
        val r = cli.run("server.status", mapOf("name" to "nowhere"))
        assertEquals("1", r.data["code"])
        assertTrue(r.data["text"]!!.isNotBlank())
        // An unknown command gives a code other than "0".
        assertTrue(cli.run("no.such.command", emptyMap()).data["code"] != "0")
    }

    @Test
    fun `help leaves room between every usage, brackets and all, and its summary`() {
        // For each spec in the three groups, the helpAll row starting with its pattern and ending
        // with its summary must have four spaces before the summary.
        for (spec in CliParse.specs.filter { it.group in listOf("Look", "Change", "Open") }) {
            val row = CliParse.helpAll().lines().first { it.startsWith("  ${spec.pattern} ") && it.endsWith(spec.summary) }
            assertTrue(row.removeSuffix(spec.summary).endsWith("    "), row)
        }
    }

    @Test
    fun `help of one command keeps a gap between every option and its text`() {
        // Each option triple gives the option and its description; the row in helpOne must have
        // two spaces before the description.
        for (spec in CliParse.specs) for ((o, d, _) in spec.options) {
            val row = CliParse.helpOne(spec).lines().first { it.startsWith("  $o") && it.endsWith(d) }
            assertTrue(row.removeSuffix(d).endsWith("  "), row)
        }
    }
}
