/*
 * Checks Safety's findings, company list and what-if outcomes over World values built by hand, and
 * the controller's safety view of the DemoPlatform library. ids reduces check to its ordered
 * finding ids, so each assertion fixes which findings appear and in what order.
 */
package org.zalvotix.admin.safety

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto

class SafetyTest {
    private fun ids(w: World) = Safety.check(w).map { it.id }

    @Test
    fun `the safety page scores the servers and backup storage the app knows`() {
        val c = DemoPlatform.controller(JvmCrypto, Device())
        // The DemoPlatform library's one finding is backup storage at its servers' company, and
        // losing that company loses both servers and that storage.
        assertEquals(listOf("backup-same-company"), c.safety.findings().map { it.id })
        assertEquals(listOf("Web shop", "Mail", "Backup storage at Hetzner"), c.safety.outcome("Hetzner").lose)
    }

    @Test
    fun `one company holding the server, its domain and DNS is warned about first`() {
        val w = World(
            servers = listOf(ServerFact("a", "Web", "OVH", runsMail = true)),
            domains = listOf(DomainFact("example.org", "ovh ", "Ovh", listOf("a"))),
        )
        assertEquals(listOf("one-company-all", "no-offsite", "single"), ids(w))
        // The three spellings collapse to one company, in the server's spelling.
        assertEquals(listOf("OVH"), Safety.companies(w))
    }

    @Test
    fun `backups count as off-site only away from every server's company`() {
        val web = ServerFact("a", "Web", "Hetzner")
        val shop = ServerFact("b", "Shop", "Hetzner")
        // A backup server at the same company, even in lower case, is not off-site.
        val sameCo = World(listOf(web, ServerFact("c", "Copies", "hetzner", isBackup = true)), emptyList())
        assertEquals(listOf("backup-same-company", "servers-one-company"), ids(sameCo))
        // Storage at another company counts as off-site and gives ok, while the
        // servers-one-company finding stays.
        assertEquals(listOf("servers-one-company", "ok"), ids(World(listOf(web, shop), emptyList(), storage = listOf("Backblaze"))))
        val home = World(listOf(web, shop, ServerFact("c", "Copies", "Home", isBackup = true)), emptyList())
        // A backup server at a company no other server uses is off-site, and only ok remains.
        assertEquals(listOf("ok"), ids(home))
        // With scoped set, servers-one-company is not raised.
        assertEquals(listOf("ok"), ids(World(listOf(web, shop), emptyList(), storage = listOf("Backblaze"), scoped = true)))
    }

    @Test
    fun `mail and its DNS at one company is noted, unless the all-in-one warning stands`() {
        val mail = ServerFact("m", "Mail", "Njalla", runsMail = true)
        val w = World(listOf(mail, ServerFact("b", "Copies", "Home", isBackup = true)), listOf(DomainFact("example.net", "Porkbun", "njalla", listOf("m"))))
        // Mail and its domain's DNS at one company give mail-dns-same; the domain's other company
        // differs, so the all-in-one warning does not stand.
        assertEquals(listOf("mail-dns-same", "ok"), ids(w))
    }

    @Test
    fun `losing a company loses what its DNS answers, and says when no backup survives`() {
        val w = World(
            servers = listOf(ServerFact("a", "Web", "OVH"), ServerFact("b", "Copies", "OVH", isBackup = true)),
            domains = listOf(DomainFact("example.org", "OVH", "deSEC"), DomainFact("example.net", "Gandi", "ovh")),
        )
        // example.org keeps working as its DNS is elsewhere, example.net's DNS is at ovh so it
        // stops, and the backup at ovh is lost, leaving none outside.
        val o = Safety.whatIf(w, "ovh")
        assertEquals(listOf("Web", "Copies (backup)", "example.net: its name stops working"), o.lose)
        assertEquals(listOf("example.org keeps working for now"), o.keep)
        assertEquals(true, o.sentences.any { it.startsWith("No backup would be left outside ovh") })
        val other = Safety.whatIf(w, "Hetzner")
        assertEquals(emptyList<String>(), other.lose)
        // A company nothing depends on loses nothing, and the last sentence says so.
        assertEquals("Nothing you have here depends on Hetzner.", other.sentences.last())
    }
}
