package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.oneapp.AppResult

class PairHub(private val controller: Controller) {

    /**
     * up keeps the probe order; alive holds every address that gave any HTTP answer.
     */
    private class Look(val up: List<String>, val alive: Set<String>)

    /**
     * The state of every one of [ways] for [s]. A backup server is asked
     * through the backup panel. Any other server has each way probed with
     * the paired panel's pins; for a seamless-domain pairing its panel hosts
     * are passed along as gated hosts.
     */
    suspend fun probe(s: Server, ways: List<String>): Map<String, WayState> {
        if (controller.backupServers.isBackupServer(s)) {
            val up = controller.backupPanel.answering(ways)
            return ways.associateWith { if (it in up) WayState.UP else WayState.DOWN }
        }
        /**
         * Hosts are gated only for a seamless-domain pairing. They are lowercased to match the
         * lowercased host that probeOne compares.
         */
        val gated = s.paired?.takeIf { it.seamlessDomain }?.panelHosts.orEmpty()
            .map { it.lowercase() }
        return states(ways, s.paired?.pins ?: emptyMap(), gated)
    }

    private suspend fun reachable(addresses: List<String>, pins: Map<String, String> = emptyMap(), gatedHosts: List<String> = emptyList()): List<String> =
        states(addresses, pins, gatedHosts).filterValues { it == WayState.UP }.keys.toList()

    /** Probe one address: does ZalvoTix answer here? Returns the state and
     *  whether any HTTP answer came back at all. */
    fun probeOne(a: String, pins: Map<String, String>, gatedHosts: List<String>): Pair<WayState, Boolean> {
        val url = "${a.trimEnd('/')}/lp/app/v1/capabilities"
        val h = mapOf("Accept" to "application/json")
        val pin = pins[origin(a)]
        // The host of this address, lowercased, to check against the gated panel hosts.
        val host = a.substringAfter("://").substringBefore('/').substringBefore(':').lowercase()
        val gated = host in gatedHosts
        val resp = runCatching {
            // A pinned request is made only for https addresses whose origin has a pin. Any thrown
            // failure counts as DOWN with no HTTP answer.
            if (pin != null && a.startsWith("https://")) controller.p.http.pinned("GET", url, h, "", pin, 4000)
            else controller.p.http.request("GET", url, h, "", 4000)
        }.getOrNull() ?: return WayState.DOWN to false
        // An answer that cannot be classified counts as DOWN; a body that does
        // not parse is classified as not being a JSON object.
        val state = runCatching {
            WayProbe.classify(
                resp.code,
                runCatching { appJson.parseToJsonElement(resp.body) is JsonObject }.getOrDefault(false),
                gated,
            )
        }.getOrDefault(WayState.DOWN)
        // True even when the state is DOWN, because an HTTP answer did arrive.
        return state to true
    }

    private suspend fun states(addresses: List<String>, pins: Map<String, String> = emptyMap(), gatedHosts: List<String> = emptyList()): Map<String, WayState> = withContext(controller.p.io) {
        addresses.associateWith { a -> probeOne(a, pins, gatedHosts).first }
    }

    /** The timeline of the current join's steps. */
    var steps: JoinSteps by mutableStateOf(JoinSteps())

    private var lastMark = 0L
    /** What the target device is called in the join steps: phone or computer. */
    private fun deviceWord() = if (controller.p.device.kind == "android") "phone" else "computer"
    /** Start a fresh join timeline. */
    private fun beginSteps(network: Boolean) {
        steps = JoinSteps(network, deviceWord()).also { it.start(controller.p.now()) }
        // Reset so the first took() measures from the start of the join.
        lastMark = controller.p.now()
    }

    /** Close the current step in the Log: how long it took since the previous mark. */
    private fun took(what: String) {
        val now = controller.p.now()
        controller.p.log("join step $what: ${now - lastMark} ms")
        lastMark = now
    }

    var target: String by mutableStateOf("")
    var pairedId: String? by mutableStateOf(null)

    /** Probe every address once: which answered as ZalvoTix, and which answered at all. */
    private suspend fun look(addresses: List<String>, pins: Map<String, String>): Look = withContext(controller.p.io) {
        // The look passes no gated hosts, so the gated check never applies here.
        val results = addresses.associateWith { a -> probeOne(a, pins, emptyList()) }
        Look(results.filterValues { it.first == WayState.UP }.keys.toList(), results.filterValues { it.second }.keys)
    }

    /**
     * Redeem through the first of [addresses] that carries the call: addresses
     * that answered as ZalvoTix first, then those that answered at all, then
     * the rest. Returns the last result, the address used, and why earlier
     * addresses were offline.
     */
    suspend fun <T> redeemOn(
        addresses: List<String>,
        pins: Map<String, String>,
        patient: Boolean = false,
        // Fired right before each redeem is attempted (after the look returns).
        onSend: () -> Unit = {},
        call: (baseUrl: String, pin: String, ms: Int) -> AppResult<T>,
    ): Triple<AppResult<T>, String, String> {
        val t0 = System.nanoTime()
        val l = look(addresses, pins)
        controller.p.log("join look: ${addresses.size} address(es), ${l.up.size} answered ZalvoTix, ${l.alive.size} answered at all, ${(System.nanoTime() - t0) / 1_000_000} ms")
        // Three groups, each in the input order: ZalvoTix answers, then any other HTTP answer,
        // then no answer. For addresses [a, b, c] with up = [c] and alive = {b, c}, the order is
        // [c, b, a].
        val order = (l.up + addresses.filter { it !in l.up && it in l.alive }) + addresses.filter { it !in l.up && it !in l.alive }
        // With no addresses the loop never runs, so this offline error comes back with an empty
        // address and an empty reason list.
        var result: AppResult<T> = AppResult.Err("offline", "Couldn't reach it.", offline = true)
        var used = order.firstOrNull().orEmpty()
        val tried = StringBuilder()
        // Addresses are tried one at a time; only an offline failure moves on to the next.
        for (a in order) {
            used = a
            onSend()
            // When the origin has no pin, the pin is passed as an empty string.
            val res = withContext(controller.p.io) { call(a, pins[origin(a)].orEmpty(), 12000) }
            result = res
            // A success or a non-offline error stops the loop. If every address is offline, the
            // last offline error is returned.
            if (res is AppResult.Err && res.offline) {
                tried.append(a).append(": ").append(res.message).append('\n')
                continue
            }
            break
        }
        return Triple(result, used, tried.toString().trim())
    }

}
