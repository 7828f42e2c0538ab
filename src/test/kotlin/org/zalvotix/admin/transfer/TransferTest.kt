/*
 * Checks Transfer's export, parse, openSecrets and merge. An export holds the library as text with
 * the secrets sealed by a passphrase. Parsing refuses other formats and versions, and merge folds
 * an imported file into a library by server id.
 */
package org.zalvotix.admin.transfer

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.JvmCrypto

class TransferTest {
    private val crypto = JvmCrypto

    @Test
    fun `an export carries the servers and, sealed by the passphrase, the secrets`() {
        val lib = Library(servers = listOf(Server("a", "Web", host = "192.0.2.1")), accounts = listOf(ProviderAccount("o", "OVH")))
        val text = Transfer.export(crypto, lib, mapOf("provider:ovh" to "key"), "correct horse")
        // The secret value must not appear in plain anywhere after the secrets key.
        assertFalse("key" in text.substringAfter("\"secrets\""))
        val parsed = Transfer.parse(text)
        assertEquals(lib.servers, parsed.file.servers)
        assertEquals(mapOf("provider:ovh" to "key"), Transfer.openSecrets(crypto, parsed, "correct horse"))
        // A wrong passphrase throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Transfer.openSecrets(crypto, parsed, "wrong") }
        // Exporting secrets with no passphrase is refused.
        assertThrows(IllegalArgumentException::class.java) { Transfer.export(crypto, lib, mapOf("k" to "v"), null) }
    }

    @Test
    fun `an import replaces servers by id, adds new ones and refuses foreign files`() {
        val mine = Library(servers = listOf(Server("a", "Old"), Server("b", "Kept")))
        val file = ExportFile(servers = listOf(Server("a", "New"), Server("c", "Added")), accounts = emptyList())
        // Server a is replaced in place, b is kept, and c is appended at the end.
        assertEquals(listOf("New", "Kept", "Added"), Transfer.merge(mine, file).servers.map { it.name })
        // A foreign format name and version 2 are both refused.
        assertThrows(IllegalArgumentException::class.java) { Transfer.parse("{\"format\":\"other\",\"servers\":[],\"accounts\":[]}") }
        assertThrows(IllegalArgumentException::class.java) { Transfer.parse("{\"version\":2,\"servers\":[],\"accounts\":[]}") }
    }
}
