package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject

/**
 * The `system` host checks, their arguments and their JSON answers read as pure functions:
 * [mail] is `system mail-check`, the outbound-mail + blocklist + local-mail view;
 * [probe] is `system probe-port`;
 * [canHost] is `system can-host`, the server facts and a verdict per app.
 */
object HostCheckCli {

    /**
     * Every argument list ends with "--json", so the answer can be read as JSON.
     */
    fun mailArgs(): List<String> = listOf("system", "mail-check", "--json")

    /** `system probe-port <host> <port>`: does this port answer from here, and what does it say. */
    fun probeArgs(host: String, port: Int = 25): List<String> =
        listOf("system", "probe-port", host, port.toString(), "--json")

    /** `system can-host [--app X…]`: one `--app` per app asked about. */
    fun canHostArgs(apps: List<String> = emptyList()): List<String> =
        listOf("system", "can-host") + apps.flatMap { listOf("--app", it) } + "--json"

    private fun JsonObject?.str(key: String): String = MoveCli.str(this, key)

    /** The answer's result object, only when it says `ok`. */
    private fun answer(out: String): JsonObject? {
        val r = MoveCli.result(out) ?: return null
        // An answer whose "ok" is not true counts the same as one that cannot be read.
        return if (MoveCli.bool(r, "ok")) r else null
    }

    fun mail(out: String): HostMail? {
        val r = answer(out) ?: return null
        // Only "outbound25" must be present; the other parts are read as they come.
        if (MoveCli.obj(r, "outbound25") == null) return null
        val o = MoveCli.obj(r, "outbound25")
        val p = MoveCli.obj(r, "ptr")
        val b = MoveCli.obj(r, "blocklists")
        val loc = MoveCli.obj(r, "port25Local")
        // A blank mailApp, or the literal text "null", means no mail app.
        return HostMail(
            outbound = OutboundPart(o.str("state"), o.str("detail")),
            ptr = PtrPart(
                p.str("state"), p.str("ipv4"), p.str("name"), MoveCli.bool(p, "matches"), p.str("detail")),
            lists = ListsPart(
                b.str("state"), MoveCli.strings(b, "listed"), MoveCli.strings(b, "checked")),
            port25 = LocalPort(loc.str("state"), loc.str("by")),
            mailApp = r.str("mailApp").takeIf { it.isNotBlank() && it != "null" })
    }

    fun probe(out: String): ProbeResult? {
        val r = answer(out) ?: return null
        // A missing "open" means no answer, not a closed port.
        r.get("open") ?: return null
        return ProbeResult(
            open = MoveCli.bool(r, "open"),
            banner = r.str("banner"),
            ms = MoveCli.long(r, "ms"))
    }

    fun canHost(out: String): CanHost? {
        val r = answer(out) ?: return null
        // The "server" object is required, but "apps" may be empty.
        val s = MoveCli.obj(r, "server") ?: return null
        val server = HostServer(
            ramMb = MoveCli.long(s, "ramMb"),
            ramFreeMb = MoveCli.long(s, "ramFreeMb"),
            swapMb = MoveCli.long(s, "swapMb"),
            diskFreeGb = MoveCli.long(s, "diskFreeGb"),
            cpus = MoveCli.long(s, "cpus").toInt(),
            arch = s.str("arch"),
            virt = s.str("virt"),
            fuse = MoveCli.bool(s, "fuse"),
            tun = MoveCli.bool(s, "tun"),
            ipv6 = MoveCli.bool(s, "ipv6"))
        // Any verdict other than "no" or "warn", including a missing one, counts as OK.
        val apps = MoveCli.list(r, "apps").map { a ->
            AppVerdict(
                app = a.str("app"),
                verdict = when (a.str("verdict")) {
                    "no" -> Verdict.NO
                    "warn" -> Verdict.WARN
                    else -> Verdict.OK
                },
                reasons = MoveCli.strings(a, "reasons"))
        }
        return CanHost(server, apps)
    }

    /** Megabytes to the word a person reads: 512 MB, 3.5 GB. */
    fun mem(mb: Long): String =
        if (mb < 1024) "$mb MB" else "%.1f GB".format(mb / 1024.0).replace(".0 GB", " GB")
}
