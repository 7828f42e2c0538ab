/*
 * Runs VaultCopyRun.go against scripted VaultCopyOps and checks how the final message of a failed
 * turn-on reports what was changed and undone.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VaultCopyRunTest {
    /**
     * prepare and allow return fixed outputs; activate always fails with code 1, while remove and
     * revoke succeed.
     */
    private class Ops(val prepared: VcOut, val allowed: VcOut) : VaultCopyOps {
        override suspend fun prepare() = prepared
        override suspend fun allow(publicKey: String, from: String) = allowed
        override suspend fun activate() = VcOut(1, "")
        override suspend fun remove() = VcOut(0, "")
        override suspend fun revoke() = VcOut(0, "")
    }

    /**
     * Each run uses the same server and names and blocks until go finishes.
     */
    private fun turnOn(ops: VaultCopyOps) = runBlocking { VaultCopyRun("s1", "web", "bs", true, ops).go() }

    @Test
    fun `a failed turn-on says whether anything was changed and undone`() {
        // prepare succeeds with a key; allow then fails, and the message says nothing was left
        // behind.
        val key = VcOut(0, """{"publicKey":"ssh-ed25519 AAAA","from":"10.0.0.2"}""")
        val undone = turnOn(Ops(key, VcOut(1, "")))
        assertTrue(undone.message.endsWith("Nothing was left behind."), undone.message)
        // prepare fails unreachable and never reached, so the message says nothing was changed.
        val untouched = turnOn(Ops(VcOut(1, "", unreachable = true, neverReached = true), VcOut(0, "")))
        assertTrue(untouched.message.endsWith("Nothing was changed."), untouched.message)
    }
}
