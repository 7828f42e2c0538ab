package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.Wg
import org.zalvotix.admin.vpn.WgKeys

class PairHub(private val c: Controller) {
    private val finishing: SnapshotStateMap<String, String> = mutableStateMapOf()
    private val unlockPending: SnapshotStateMap<String, Long> = mutableStateMapOf()
    private val unlockFailed: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** Waits with a growing back-off until the server reports its key in unlock, or a failure
     *  for it is recorded. Returns that failure, or null. */
    internal suspend fun awaitUnlock(s0: Server): String? {
        var waited = 0L
        // The steps add up to 171 s of waiting (2+3+5+8+13+20+4×30). The key and failure checks
        // run before each wait and once more after the last.
        for (step in listOf(2000L, 3000L, 5000L, 8000L, 13000L, 20000L, 30000L, 30000L, 30000L, 30000L)) {
            // If the server was removed meanwhile, the wait ends with null, the same as success.
            val s = c.servers.firstOrNull { it.id == s0.id } ?: return null
            if (s.paired?.keyInUnlock == true) {
                unlockPending.remove(s.id)
                return null
            }
            unlockFailed[s.id]?.let { return it }
            withContext(c.p.io) { delay(step) }
            waited += step
            val now = c.servers.firstOrNull { it.id == s0.id } ?: return null
            // Reload after each wait so the next pass sees a fresh keyInUnlock.
            withContext(c.p.io) { load(now) }
            c.p.log("unlock set-up ${s0.name}: still pending after ${waited / 1000}s")
        }
        val last = c.servers.firstOrNull { it.id == s0.id } ?: return null
        if (last.paired?.keyInUnlock == true) unlockPending.remove(last.id)
        return unlockFailed[last.id]
    }

    fun retryFinish(s: Server) {
        // The "Finishing setup" text doubles as the in-flight marker. A second call while one runs
        // is ignored, but once settle stores a failure message a retry can start.
        if (finishing[s.id] == "Finishing setup") return
        finishing[s.id] = "Finishing setup"
        c.scope.launch { settle(s, true) }
    }

    private suspend fun settle(s0: Server, expectNetwork: Boolean) {
        val s = c.servers.firstOrNull { it.id == s0.id } ?: return
        if (expectNetwork) {
            val vpnWays = addressesFor(s).filter { isVpnAddress(it) }
            var waited = 0
            var answered = false
            // Poll for up to 30 s; with no private-network address there is nothing to wait for.
            while (waited <= 30000) {
                if (vpnWays.isEmpty() || answering(s, vpnWays).isNotEmpty()) {
                    answered = true
                    break
                }
                withContext(c.p.io) { delay(250) }
                waited += 250
            }
            // The failure message stays in finishing. Only a successful pass removes the entry.
            if (!answered) {
                finishing[s.id] = "The private network is on, but ${s.name} has not answered on it yet."
                return
            }
        }
        withContext(c.p.io) { load(s) }
        load(s)
        finishing.remove(s.id)
    }

    /** The WireGuard keys to pair with: this device's own if it already has them, else a pair
     *  kept from an earlier attempt, else a fresh pair that is kept for the next one. */
    private fun pendingWg(): WgKeys {
        c.networks.me()?.let { d ->
            c.devices.privateKey(d)?.let { pk -> return WgKeys(pk, d.publicKey) }
        }
        // Stored as "private|public". Anything that doesn't split into exactly two non-blank parts
        // is ignored and a fresh pair is made.
        val kept = runCatching { c.p.secrets.get("pair:wg") }.getOrNull()
            ?.split('|')
            ?.takeIf { it.size == 2 && it[0].isNotBlank() && it[1].isNotBlank() }
        if (kept != null) return WgKeys(kept[0], kept[1])
        val k = Wg.generate(c.p.crypto)
        // If storing fails the pair is still used, but the next call generates another.
        runCatching { c.p.secrets.put("pair:wg", "${k.privateKey}|${k.publicKey}") }
        return k
    }

    fun vpnWhy(code: String): String {
        val why = when (code) {
            "host_busy" -> "the server was busy. Add this device to its private network from Networks in a minute."
            "vpn_off" -> "the private network is switched off on this server. Turn it on there, then add this device from Networks."
            "lane_busy" -> "the server was busy. Add this device to its private network from Networks in a minute."
            else -> "the private network could not be set up. Try again from Networks."
        }
        return "Paired, but $why"
    }

    fun advice(): String =
        listOf("Go back to change the link or the code.", detail)
            .filter { it.isNotBlank() }
            .joinToString("\n\n")

    fun cantReach(name: String): String =
        "Couldn't reach ${name.ifBlank { "the server" }}. Check the server is online and the code is still open, then try again."
}
