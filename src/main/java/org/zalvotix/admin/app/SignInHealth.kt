package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.PanelSession
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/**
 * Mends a paired device's sign-in over SSH when the server's panel no longer
 * accepts it, and opens the panel with a session fetched over SSH when the
 * app's own route to it fails.
 */
class SignInHealth(
    private val c: Controller,
    private val pair: PairHub,
) {

    /** Time of the last automatic repair per server id, so repairs are spaced out. */
    private val lastTry = HashMap<String, Long>()

    /** Shape of a device id that may be handed to the CLI. */
    private val deviceRx = Regex("d_[0-9a-f]{8}")

    /**
     * Whether SSH is worth trying at all for this server: it is paired (not as
     * a member), carries a well-formed device id, and this computer has SSH
     * into it.
     */
    private fun canTry(s: Server): Boolean =
        s.paired?.takeIf { !it.isMember && deviceRx.matches(it.deviceId) } != null &&
            c.hasSsh(s)

    /**
     * Run an lp verb on the server over SSH and return its JSON answer. SSH
     * not getting in, a missing or old CLI and a refusal by the CLI all come
     * back as [AppResult.Err] for the caller to weigh.
     */
    private fun viaSsh(s: Server, vararg words: String): AppResult<JsonObject> {
        // sh -s runs the script read from standard input. The SSH call gets 45 s, 15 s beyond the
        // CLI's own 30 s limit, so the CLI can answer before SSH gives up.
        val r = c.ssh.run(
            SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s",
                LpCli.script(arrayOf(*words), timeoutSec = 30), timeoutMs = 45_000)
        )
        val name = s.name
        // OpenSSH exits with 255 on its own failures, so a timeout or 255 means SSH never ran the
        // script; stderr words about keys or denial make it a refusal rather than an outage.
        if (r.timedOut || r.exit == 255) {
            val denied = r.err.lowercase().let {
                "denied" in it || "publickey" in it || "host key" in it
            }
            return if (denied) AppResult.Err("ssh_refused",
                "$name doesn't accept this device's SSH key.")
            else AppResult.Err("ssh_down", "$name didn't answer on SSH.", offline = true)
        }
        if ("lp-no-cli" in r.out) return AppResult.Err("old_server",
            "ZalvoTix wasn't found on $name over SSH.")
        // Output that isn't JSON is read as a CLI too old to know this verb.
        val doc = LpCli.json(r.out) ?: return AppResult.Err("old_server",
            "$name needs a ZalvoTix update before this device can sign " +
                "itself back in.")
        // Only an explicit "ok": false is a refusal.
        if ((doc["ok"] as? JsonPrimitive)?.booleanOrNull != false) return AppResult.Ok(doc)
        // A missing code, or one of 30 characters or more, becomes "error".
        val code = (doc["code"] as? JsonPrimitive)?.contentOrNull
            ?.takeIf { it.length < 30 } ?: "error"
        val message = (doc["error"] as? JsonPrimitive)?.contentOrNull ?: "$name refused."
        return AppResult.Err(code, message)
    }

    /**
     * Ask the server over SSH to repair this device's pairing and adopt the
     * key it hands back, but only when the answer names this device and, if
     * it names a server at all, the server this device was paired with.
     */
    fun repair(s: Server): AppResult<Unit> {
        val p = s.paired ?: return AppResult.Err("not_paired", "This server isn't paired.")
        if (!canTry(s)) return AppResult.Err("ssh_down",
            "This computer has no SSH way into ${s.name}.")

        val r = viaSsh(s, "app", "pair", "repair", "--json",
            "--device", p.deviceId, "--via", "ssh")
        when (r) {
            is AppResult.Err -> return r
            is AppResult.Ok -> {
                val o = r.value
                val key = repairStr(o["key"])
                val sid = repairStr((o["server"] as? JsonObject)?.get("id"))
                val did = repairStr((o["device"] as? JsonObject)?.get("id"))
                // The answer must carry a well-formed key for our device id,
                // from our server when it names one.
                val ours = key?.matches(Regex("lpd_[0-9a-f]{8}_[A-Za-z0-9_-]{20,80}")) == true
                        && did == p.deviceId
                        && (sid.isNullOrEmpty() || sid == p.serverId)
                if (!ours) return AppResult.Err("other_server",
                    "${s.name} didn't answer as the server this device was paired with.")
                // ours can only be true when key matched the pattern, so key is non-null here.
                pair.adoptKey(p.serverId, key!!)
                pair.issue.remove(s.id)
                // The key is adopted before the addresses, so a repair still counts when the
                // answer carries no usable addresses.
                adoptWays(s, o)
                return AppResult.Ok(Unit)
            }
        }
    }

    /**
     * Take the addresses and pins from the repair answer into the saved
     * pairing. Only well-formed addresses are kept (at most six), and only
     * pins for those addresses.
     */
    private fun adoptWays(s: Server, o: JsonObject) {
        // Only a scheme and host characters are allowed, with no path. Duplicates are dropped
        // before the limit, so eight entries with two repeats keep six.
        val addrs = (o["addresses"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?.filter { it.matches(Regex("https?://[A-Za-z0-9.\\-\\[\\]:]{1,262}")) }
            ?.distinct()?.take(6).orEmpty()
        // With no usable address the saved pairing is left as it is, pins included.
        if (addrs.isEmpty()) return
        val raw = o["pins"] as? JsonObject
        val pins = raw?.mapNotNull { (url, v) ->
            val pin = (v as? JsonPrimitive)?.contentOrNull
            if (pin != null && pin.matches(Regex("[0-9a-f]{64}"))) url to pin else null
        }?.toMap()?.filterKeys { it in addrs } ?: emptyMap()
        // The server is looked up again by id; if it is gone, the index is -1, getOrNull gives
        // null and nothing is saved.
        val i = c.servers.indexOfFirst { it.id == s.id }
        val cur = c.servers.getOrNull(i) ?: return
        val p = cur.paired ?: return
        // An unchanged answer writes nothing.
        if (p.addresses == addrs && p.pins == pins) return
        // The first kept address becomes the server's web address.
        c.servers[i] = cur.copy(
            webUrl = addrs.first(),
            paired = p.copy(addresses = addrs, pins = pins),
        )
        c.save()
    }

    /**
     * Get a panel session for this device over SSH, for the host named in
     * [address].
     */
    fun sshSession(s: Server, address: String): AppResult<PanelSession> {
        val p = s.paired ?: return AppResult.Err("not_paired", "This server isn't paired.")
        if (!canTry(s)) return AppResult.Err("ssh_down",
            "This computer has no SSH way into ${s.name}.")
        val origin = address.substringAfter("://").substringBefore('/')
        // A leading '-' is refused so the host can't pass for a CLI flag.
        if (!LpCli.plain(origin) || origin.startsWith("-"))
            return AppResult.Err("error", "That address can't be asked for over SSH.")

        val r = viaSsh(s, "webui", "session", "--json",
            "--device", p.deviceId, "--host", origin, "--via", "ssh")
        when (r) {
            is AppResult.Err -> return r
            is AppResult.Ok -> {
                val o = r.value
                val token = (o["token"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                if (token.isBlank()) return AppResult.Err("error", "${s.name} gave no session.")
                return AppResult.Ok(PanelSession(
                    token = token,
                    host = (o["host"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                    expiresIn = (o["expiresIn"] as? JsonPrimitive)?.longOrNull ?: 0L,
                    // A gate page is only taken over https.
                    gateUrl = (o["gate"] as? JsonObject)?.get("url")
                        ?.let { (it as? JsonPrimitive)?.contentOrNull }
                        ?.takeIf { it.startsWith("https://") },
                ))
            }
        }
    }

    /** Whether the error means the server is rate-limiting this device. */
    private fun busy(e: AppResult.Err): Boolean =
        e.status == 429 || e.code == "slow_down" || e.code == "rate_limited" ||
            e.message.contains("Too many requests", true)

    /** Codes that mean the device's key is no longer accepted. */
    private fun stale(code: String) = code == "device_revoked" || code == "no_key"

    /**
     * Which failures SSH may help with: not a panel that turned us away, not
     * pacing, not a pin problem, and only when SSH can be tried at all.
     */
    private fun eligible(s: Server, r: AppResult<PanelSession>) =
        r is AppResult.Err && r.code !in setOf(
            "not_panel", "slow_down", "pin_mismatch", "no_pin") && canTry(s)

    /**
     * Turn the panel's failure ([first]) and the SSH route's failure ([ssh])
     * into one message for the user.
     */
    fun explain(s: Server, first: AppResult.Err, ssh: AppResult.Err): String {
        val n = s.name
        // Rate limiting on either side wins over every other explanation.
        if (busy(first) || busy(ssh)) return "$n is busy with this device's requests " +
            "right now. Wait a minute, then try again."
        // The panel was reached and turned us away: say why, and add what SSH
        // said unless SSH itself was down.
        if (first.code == "not_panel" && ssh.code != "webui_down")
            return pair.unreachableWords(s, first) +
                (if (ssh.code == "ssh_down") "" else
                    " SSH didn't mend it either: ${ssh.message.trimEnd('.')}.")
        return when (ssh.code) {
            "ssh_refused" -> "$n won't sign this device in, and doesn't accept " +
                "its SSH key. Pair this device again from $n (Connect the app)."
            "ssh_down" -> if (first.offline) "Couldn't reach $n, by the app or " +
                "on SSH. Check that it is on and that this device can reach it, " +
                "then try again."
            else "$n won't sign this device in, and it didn't answer on SSH either. " +
                "Check that it is on and reachable, then try again."
            "no_ssh_key" -> "$n won't sign this device in, and has no SSH key " +
                "for it. Pair this device again from $n (Connect the app)."
            "device_gone" -> "$n signed this device out. Pair it again from $n " +
                "(Connect the app)."
            "webui_down" -> "$n's control panel isn't running, so nobody can sign " +
                "in right now. Look at it on the Health page, or restart it " +
                "with: zalvotix webui repair"
            "old_server" -> "$n won't sign this device in. Update ZalvoTix on it " +
                "(over SSH: zalvotix update), or pair this device again."
            else -> "$n won't sign this device in (${first.message}) and SSH " +
                "couldn't mend it (${ssh.message}). Pair this device again from $n " +
                "(Connect the app)."
        }
    }

    /**
     * Open the server's panel. When that fails in a way SSH may help with,
     * repair a stale sign-in and try again, then fall back to a session
     * fetched over SSH.
     */
    fun panel(s: Server, only: String? = null): PanelOpen {
        val (used, r) = pair.panelVia(s, only)
        if (r is AppResult.Ok || !eligible(s, r)) return PanelOpen(used, r)
        // eligible only holds for an Err, so the cast holds.
        r as AppResult.Err

        var repaired = false
        // Repair is tried only for a key the server no longer accepts. If the retry still fails,
        // repaired stays true and is reported with the SSH fallback.
        if (stale(r.code) && repair(s) is AppResult.Ok) {
            repaired = true
            val (u2, r2) = pair.panelVia(s, only)
            if (r2 is AppResult.Ok) {
                return PanelOpen(u2, r2, repaired = true)
            }
        }
        // Ask over SSH for the address that was wanted or tried, else the first known one.
        val addr = only ?: used ?: pair.panelWays(s).firstOrNull()               ?: return PanelOpen(null, r)
        val fb = sshSession(s, addr)
        // When the SSH fallback also fails, the address is dropped and the first error is kept,
        // with both failures explained together.
        return if (fb is AppResult.Ok) PanelOpen(addr, fb, repaired = repaired,
            viaSsh = true)
        else PanelOpen(null, r, problem = explain(s, r, fb as AppResult.Err))
    }

    /**
     * Repair the sign-in over SSH, at most once every ten minutes per server.
     * Returns true when it was repaired.
     */
    fun repairIfStale(s: Server): Boolean {
        if (!canTry(s)) return false
        val now = c.p.now()
        // 600_000 ms is ten minutes. A server never tried counts from 0, so its first call goes
        // ahead.
        if (now - (lastTry[s.id] ?: 0L) < 600_000L) return false
        // The time is stored before the repair, so a failed attempt also waits ten minutes: a
        // failure at t allows the next try at t + 600_000.
        lastTry[s.id] = now
        if (repair(s) !is AppResult.Ok) return false
        c.say("Sign-in to ${s.name} was repaired")
        return true
    }

    /** A field of the answer as text, or absent. */
    private fun repairStr(e: JsonElement?) = (e as? JsonPrimitive)?.contentOrNull

}
