/*
 * Tests the server move's "where" choices and its lifecycle on a demo controller. The tests give
 * two hosting accounts lists of remote servers and link only one of them by saving its key. They
 * then read rentOptions for two stored servers and check that start refuses while another move is
 * active. They also check that cancelMove drops a rented move and that marking the unlock step
 * done advances the stage.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.provider.RemoteServer

/** The move's where page offers the servers the linked hosting companies report. */
class MoveRentTest {
    private val c = DemoPlatform.controller(JvmCrypto, Device())
    /**
     * Builds a remote server of one fixed type and plan, with only the id and IP set by the
     * caller.
     */
    private fun remote(id: String, ip: String) =
        RemoteServer(ProviderType.HETZNER, id, "", ip, "cx22", "2 vCPU · 4 GB RAM · 40 GB disk", "fsn1", "running", null, null)

    @Test
    fun `a linked company's servers are offered, never the server that moves, and an unlinked company's are not`() {
        // Only this account has a key, so the other account's list must not be offered.
        c.companyKeys.save("provider:hetzner-cloud", """{"token":"t"}""")
        c.hetzner.remoteList = listOf(remote("shop-1", "198.51.100.14"), remote("cx-2", "203.0.113.9"))
        c.contabo.remoteList = listOf(remote("vps-9", "203.0.113.10"))
        val shop = c.servers.first { it.id == "shop" }
        val mail = c.servers.first { it.id == "mail" }
        // For the server that moves, the remote entry that stands for it is left out. cx-2 matches
        // no stored server, so its server is null.
        assertEquals(listOf("cx-2" to null), c.serverMove.rentOptions(shop).map { it.name to it.server })
        val forMail = c.serverMove.rentOptions(mail)
        // For another server, the same remote entry is offered under the stored server's name,
        // "Web shop".
        assertEquals(listOf("Web shop", "cx-2"), forMail.map { it.name })
        assertEquals(setOf("hetzner-cloud"), forMail.map { it.hostId }.toSet())
    }

    @Test
    fun `a rented move cancelled before its keys were made is dropped, so another can start`() {
        // put stores the move and returns it. The move is rented and has no keys made yet.
        val m = c.serverMove.put(ServerMove(id = "m1", aId = "shop", name = "Web shop", rented = true))
        // While that move is active, starting one for another server is refused with this message.
        assertEquals("Another move is under way. Finish or cancel it first.", c.serverMove.start(c.servers.first { it.id == "mail" }))
        runBlocking { c.serverMove.cancelMove(m, m.id) }
        // Once the move is cancelled, no move is active, so a new one can start.
        assertNull(c.serverMove.active())
    }

    @Test
    fun `marking a rented move's unlock step done ends the machine-ready stage`() {
        val m = c.serverMove.put(ServerMove(id = "m2", aId = "shop", name = "Web shop", rented = true))
        // markDone returns the updated move, and its stage is expected to be 1.
        assertEquals(1, runBlocking { c.serverMove.process.step("unlock")!!.markDone(m) }.stage)
    }
}
