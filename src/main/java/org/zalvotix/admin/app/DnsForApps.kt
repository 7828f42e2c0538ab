package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.ovh.OvhApi

/**
 * Gets an OVH key limited to one domain's zone, waits for it to be approved,
 * and hands it to the server the domain lives on, so applications there can
 * manage the zone's records.
 */
class DnsForApps(private val c: Controller) {

    /* ---------------- state, read by the screen ---------------- */

    /** Where each zone is, keyed by domain name. WAITING means back in the browser. */
    val phase = mutableStateMapOf<String, ZonePhase>()

    /** The one line to show under a domain, or the reason it cannot start. */
    val message = mutableStateMapOf<String, String>()

    /** What the server last said it granted, keyed by domain name. */
    val zone = mutableStateMapOf<String, OvhZoneGrant.ZoneState?>()

    /** The records the server last listed, keyed by domain name. */
    val records = mutableStateMapOf<String, OvhZoneGrant.Records>()

    /** True while the domain's records are being fetched. */
    var recordsBusy by mutableStateOf(false)

    /** The OVH page to approve the pending key, kept so it can be opened again. */
    var validationUrl: String? = null
        private set

    private var job: Job? = null

    /** The consumer key OVH has issued but not yet given to the server, and the domain it is for. */
    private var pendingKey: String? = null
    private var pendingFor: String? = null

    fun phaseOf(domain: String): ZonePhase = phase[domain] ?: ZonePhase.IDLE

    fun busy(domain: String): Boolean {
        val p = phaseOf(domain)
        return p == ZonePhase.ASKING || p == ZonePhase.WAITING || p == ZonePhase.HANDING
    }

    /** The server that has to hold the key: where the domain lives, if it has a working login. */
    fun serverFor(domain: String): Server? {
        val row = c.domains.row(domain) ?: return null
        // The home server is preferred, then the first linked one. If that server has no working
        // login, the result is null, even when another linked server has one.
        val server = row.home ?: row.servers.firstOrNull() ?: return null
        return if (c.hasSsh(server)) server else null
    }

    /** Whether the connected OVH account holds the domain, so there is something to hand over. */
    fun ovhHoldsIt(domain: String): Boolean {
        if (!c.ovh.connected) return false
        // A domain edited through OVH counts as held without checking the inventory.
        if (c.domains.row(domain)?.editHost == "ovh") return true
        // Otherwise it has to be in the OVH domain list, with its DNS hosted there.
        return c.domains.inventory["ovh"].orEmpty()
            .any { it.name == domain && it.hostsDns }
    }

    private fun say(domain: String, p: ZonePhase, text: String = "") {
        phase[domain] = p
        message[domain] = text
    }

    /** Run one command on the server with [stdin] on its input, never on the command line. */
    private fun run(s: Server, cmd: String, stdin: String?, ms: Int): Pair<String?, String?> {
        val (r, err) = c.loginRun(s, cmd, stdin, ms)
        // A null result gives only the error. Otherwise only the output is returned.
        return if (r == null) null to err else r.out to null
    }

    /* ---------------- what is granted ---------------- */

    /**
     * Ask the server what it holds for [domain]. Fails quietly: an answer that
     * could not be read changes nothing.
     */
    fun loadZone(domain: String) {
        val s = serverFor(domain) ?: return
        val zone = OvhZoneGrant.zoneOf(domain) ?: return
        c.scope.launch {
            val (out, _) = withContext(c.p.io) {
                try {
                    run(s, OvhZoneGrant.zonesCommand(), null, 30_000)
                } catch (e: Throwable) {
                    null to null
                }
            }
            // An unreadable answer leaves zone untouched. A readable answer without this zone
            // stores null.
            val hosts = out?.let { OvhZoneGrant.parseZones(it) } ?: return@launch
            this@DnsForApps.zone[domain] = hosts.firstOrNull { it.zone == zone }
        }
    }

    /* ---------------- starting a grant ---------------- */

    /**
     * Ask OVH for a key that can reach only [domain]'s one zone, then wait for
     * it to be approved in the browser and give it to the server.
     */
    fun start(domain: String) {
        if (busy(domain)) return
        val zone = OvhZoneGrant.zoneOf(domain)
        if (zone == null) {
            say(domain, ZonePhase.FAILED, "That is not a domain name this can use.")
            return
        }
        val s = serverFor(domain)
        if (s == null) {
            say(domain, ZonePhase.FAILED,
                "No server with a working login is linked to this domain.")
            return
        }
        // Without the OVH application key there is nothing to ask OVH with.
        if (!c.ovh.needKeeper()) return
        val acc = c.ovh.account ?: return
        val keys = c.keysOf(acc) ?: return
        // Clearing this first stops a retry from handing over a key that was issued for an earlier
        // request.
        pendingKey = null
        pendingFor = null
        say(domain, ZonePhase.ASKING, "Asking OVH for a key for $zone only\u2026")

        // There is one job for all domains, so starting a grant cancels any other that is running.
        phase.keys.filter { it != domain && busy(it) }.forEach { phase.remove(it); message.remove(it) }
        job?.cancel()
        job = c.scope.launch {
            try {
                val req = withContext(c.p.io) {
                    OvhApi(c.p.crypto, c.p.http, acc.endpoint,
                        keys.copy(ck = ""), c.p.now)
                        .requestCredential(OvhZoneGrant.rules(zone))
                }
                pendingKey = req.consumerKey
                pendingFor = domain
                validationUrl = req.validationUrl
                say(domain, ZonePhase.WAITING, "Approve the key on OVH's page, then come back.")
                c.openUrl(req.validationUrl, true)

                // Polling uses the newly issued key, so the status read is that of the pending
                // request.
                if (!waitForApproval(domain, acc.endpoint, keys.copy(ck = req.consumerKey))) return@launch
                handOver(domain, zone, s, acc.endpoint, keys.copy(ck = req.consumerKey))
            } catch (e: Ovh.Failure) {
                // A code of zero or less means no HTTP answer came back.
                val detail = if (e.code > 0) "${e.code}" else "no answer"
                say(domain, ZonePhase.FAILED, "OVH would not start it ($detail). Check OVH in Providers.")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                say(domain, ZonePhase.FAILED, "Couldn't reach OVH.")
            }
        }
    }

    /** Poll OVH until the request is approved, refused, expired, or out of time. */
    private suspend fun waitForApproval(domain: String, endpoint: String, keys: OvhKeys): Boolean {
        val api = OvhApi(c.p.crypto, c.p.http, endpoint, keys, c.p.now)
        var waited = 0L
        // The loop ends as soon as the phase leaves WAITING, so cancel() removing the phase stops
        // polling. Only the pauses are counted, not request time, so the real wait can run past
        // waitMs. With waitMs 60000 and pollMs 2000 there are up to 31 checks, because the test is
        // <=. max(…, 1) makes the loop end even when pollMs is zero.
        while (phaseOf(domain) == ZonePhase.WAITING && waited <= c.ovh.waitMs) {
            val info = try {
                withContext(c.p.io) { api.currentCredential() }
            } catch (e: Exception) {
                null
            }
            when (info?.status) {
                "validated" -> return true
                "refused", "expired" -> {
                    forget()
                    say(domain, ZonePhase.FAILED, when (info?.status) {
                        "refused" -> "OVH says the request was refused. Try again."
                        else -> "The request ran out of time. Try again."
                    })
                    return false
                }
            }
            delay(c.ovh.pollMs)
            waited += max(c.ovh.pollMs, 1L)
        }
        // If cancel() already cleared the phase, it is left cleared and not marked FAILED.
        if (phaseOf(domain) == ZonePhase.WAITING) {
            forget()
            say(domain, ZonePhase.FAILED, "Nothing was approved in time. Try again.")
        }
        return false
    }

    /** Give the approved key to the server, with the key going in on its input. */
    private suspend fun handOver(domain: String, zone: String, s: Server, endpoint: String, keys: OvhKeys) {
        say(domain, ZonePhase.HANDING, "Giving the key to ${s.name}\u2026")
        validationUrl = null
        // The keys go in on the server's input and never into the command text.
        val payload = OvhZoneGrant.payload(endpoint, keys.ak, keys.secret, keys.ck)

        val (out, err) = withContext(c.p.io) {
            try {
                run(s, OvhZoneGrant.addCommand(zone), payload, 90_000)
            } catch (e: Throwable) {
                null to "Couldn't reach ${s.name}."
            }
        }
        // All three key parts are scrubbed out of any text shown from the server.
        val secrets = arrayOf(keys.ak, keys.secret, keys.ck)
        if (out == null) {
            say(domain, ZonePhase.FAILED, OvhZoneGrant.scrub(err ?: "Couldn't reach ${s.name}.", *secrets))
            return
        }
        // A failure keeps pendingKey, so canRetry lets the same approved key be handed over
        // without the browser.
        when (val r = OvhZoneGrant.parseAdd(out, *secrets)) {
            is OvhZoneGrant.Added.Ready -> {
                // Cleared after success, so canRetry turns false and the page is not offered
                // again.
                forget()
                say(domain, ZonePhase.DONE, "${s.name} now manages the DNS of $zone at OVH.")
                loadZone(domain)
                c.say("${s.name} can now manage $zone at OVH.")
            }
            is OvhZoneGrant.Added.Failed -> say(domain, ZonePhase.FAILED, r.words)
        }
    }

    /** Give the server the key OVH already issued, without another trip to the browser. */
    fun retryHandOver(domain: String) {
        val key = pendingKey
        // With no pending key, or one issued for another domain, this starts over with a new key.
        if (key == null || pendingFor != domain) {
            start(domain)
            return
        }
        val zone = OvhZoneGrant.zoneOf(domain) ?: return
        val s = serverFor(domain) ?: return
        val acc = c.ovh.account ?: return
        val keys = c.keysOf(acc) ?: return
        job?.cancel()
        job = c.scope.launch { handOver(domain, zone, s, acc.endpoint, keys.copy(ck = key)) }
    }

    /** Whether there is an approved key waiting that the server did not take. */
    fun canRetry(domain: String): Boolean = pendingKey != null && pendingFor == domain
            && phaseOf(domain) == ZonePhase.FAILED

    /** Open the validation page again. */
    fun reopenValidation() {
        validationUrl?.let { c.openUrl(it, true) }
    }

    /** Stop watching a zone whose approval has not arrived. */
    fun cancel(domain: String) {
        val mine = busy(domain)
        if (mine) job?.cancel()
        if (mine || pendingFor == domain) forget()
        phase.remove(domain)
        message.remove(domain)
    }

    private fun forget() {
        pendingKey = null
        pendingFor = null
        validationUrl = null
    }

    /* ---------------- reading the zone ---------------- */

    /** Fetch the zone's records from the server. */
    fun listRecords(domain: String) {
        val s = serverFor(domain) ?: return
        val zone = OvhZoneGrant.zoneOf(domain) ?: return
        // One flag covers every domain, so only one listing runs at a time.
        if (recordsBusy) return
        recordsBusy = true
        c.scope.launch {
            try {
                val (out, err) = withContext(c.p.io) {
                    try {
                        run(s, OvhZoneGrant.recordsCommand(zone), null, 60_000)
                    } catch (e: Throwable) {
                        null to "Couldn't reach ${s.name}."
                    }
                }
                val read = out?.let { OvhZoneGrant.parseRecords(it) }
                if (read != null) {
                    records[domain] = read
                    message[domain] = ""
                    return@launch
                }
                // Output that is not records may be an error reported in the add format. Its words
                // are shown, or a general line if it is neither.
                message[domain] = err ?: (out?.let { OvhZoneGrant.parseAdd(it) } as? OvhZoneGrant.Added.Failed)?.words
                    ?: "${s.name} could not list the records."
            } finally {
                recordsBusy = false
            }
        }
    }
}
