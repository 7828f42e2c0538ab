/*
 * Turns a remote shell scan into security facts and compares them with a saved baseline. The
 * script prints key=value lines ending in sec-end, and parse reads that text into PlainFacts
 * without doing IO. baselineOf stores the sorted key and port ids from those facts. doc later
 * diffs fresh facts against that baseline to build a SecurityDoc. The baseline and the facts are
 * matched only through these id strings, so their format must stay the same across saves.
 */
package org.zalvotix.admin.health

import org.zalvotix.admin.caps.Capabilities
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.ssh.SshKeys

/**
 * The view (Plain) of security data - failed-login attempts (today - yesterday),
 * authorized keys, listening ports, CrowdSec + its baseline. Gathering is a shell script, and parsing
 * performs no IO.
 *
 * Gathering: failed attempts come from the first readable source (journalctl, auth.log, secure).
 * Log files are read directly or via sudo -n; root → no sudo. Stderr is discarded. CrowdSec = decisions
 * + alerts (last 24h), counted in the JSON output (without jq).
 */
object PlainSecurity {

    /** Remote scan script (sec-end at the end; missing → parse returns null). */
    fun script(@Suppress("UNUSED_PARAMETER") caps: Capabilities?): String = """
        PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
        if [ "$(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi

        rd() { cat "$1" 2>/dev/null || ${'$'}S cat "$1" 2>/dev/null; }
        failed() { awk '
          /Invalid user / || (/Failed (password|publickey|keyboard-interactive\/pam) for / && !/for invalid user/) {
            if (match(${'$'}0, /from [0-9a-fA-F.:]+/)) { ip = substr(${'$'}0, RSTART + 5, RLENGTH - 5); n[ip]++ } }
          END { for (i in n) print "fail=" i "|" n[i] }'; }
        if command -v journalctl >/dev/null 2>&1 && [ -d /run/systemd/system ] && ${'$'}S journalctl -n 1 -q --no-pager >/dev/null 2>&1; then
          echo failavail=1
          ${'$'}S journalctl --since "24 hours ago" --no-pager -q -o cat 2>/dev/null | grep -E 'Invalid user|Failed (password|publickey|keyboard-interactive)' | failed
        elif [ -r /var/log/auth.log ] || ${'$'}S test -r /var/log/auth.log 2>/dev/null; then
          echo failavail=1
          { rd /var/log/auth.log.1 | tail -n 20000; rd /var/log/auth.log | tail -n 20000; } | grep -E "^(${'$'}(date +'%b %e')|${'$'}(date -d yesterday +'%b %e')|${'$'}(date +'%Y-%m-%d')|${'$'}(date -d yesterday +'%Y-%m-%d'))" | failed
        elif [ -r /var/log/secure ] || ${'$'}S test -r /var/log/secure 2>/dev/null; then
          echo failavail=1
          rd /var/log/secure | tail -n 20000 | grep -E "^(${'$'}(date +'%b %e')|${'$'}(date -d yesterday +'%b %e'))" | failed
        else echo failavail=0; fi
        if command -v ss >/dev/null 2>&1; then
          echo portsavail=1
          { ${'$'}S ss -H -tulpn 2>/dev/null || ss -H -tuln 2>/dev/null; } | awk '{print "port=" ${'$'}1 "|" ${'$'}5 "|" ${'$'}7}'
        fi
        getent passwd | while IFS=: read -r u x uid gid gecos home shell; do
          [ -n "${'$'}home" ] || continue
          for f in "${'$'}home/.ssh/authorized_keys" "${'$'}home/.ssh/authorized_keys2"; do
            rd "${'$'}f" | while read -r k; do case "${'$'}k" in ''|'#'*) ;; *) echo "key=${'$'}u|${'$'}k";; esac; done
          done
        done
        if ${'$'}S cat /dev/null >/dev/null 2>&1; then echo keysdone=1; else echo keysdone=0; fi
        if command -v cscli >/dev/null 2>&1; then
          echo "cs=1"
          if (systemctl is-active --quiet crowdsec 2>/dev/null) || pgrep -x crowdsec >/dev/null 2>&1; then echo csrun=1; else echo csrun=0; fi
          echo "csdec=${'$'}(${'$'}S cscli decisions list -o json 2>/dev/null | grep -o '"value"' | wc -l)"
          echo "csalerts=${'$'}(${'$'}S cscli alerts list --since 24h -o json 2>/dev/null | grep -o '"scenario"' | wc -l)"
        fi
        echo sec-end
    """.trimIndent() + "\n"

    /** Raw scan → security data. */
    fun parse(out: String, crypto: Crypto): PlainFacts? {
        // Cut-off output that lacks the end marker yields no facts, rather than facts with zero
        // counts.
        if ("sec-end" !in out) return null
        val kv = out.lineSequence().mapNotNull {
            // Splits at the first '=', so values such as key lines with base64 padding keep their
            // own '=' signs. Lines without '=', or starting with it, are skipped.
            val i = it.indexOf('='); if (i > 0) it.substring(0, i) to it.substring(i + 1).trim() else null
        }.toList()
        fun all(k: String) = kv.filter { it.first == k }.map { it.second }
        // If a marker appears more than once, the last value wins.
        fun one(k: String) = all(k).lastOrNull()

        val fails = all("fail").mapNotNull { v -> val p = v.split('|'); p.getOrNull(1)?.toIntOrNull()?.let { p[0] to it } }
            .sortedByDescending { it.second }
        // Each value is "user|key line", and key lines that SshKeys.blobOf cannot parse are
        // dropped. distinctBy keeps one entry per id, so a key listed in both authorized_keys
        // files counts once.
        val keys = all("key").mapNotNull { v ->
            val user = v.substringBefore('|'); val line = v.substringAfter('|', "")
            val (type, blob) = SshKeys.blobOf(line) ?: return@mapNotNull null
            // The type token is looked up by value, so any options before it are skipped. The
            // comment is every token after the type and the blob.
            val toks = line.trim().split(Regex("\\s+")); val i = toks.indexOfFirst { it == type }
            PlainKey(user, SshKeys.fingerprint(crypto, blob), type, toks.drop(i + 2).joinToString(" "))
        }.distinctBy { it.id }
        // Keyed by proto/port, so IPv4 and IPv6 listeners on the same port merge into one entry,
        // and insertion order is kept until the final sort.
        val ports = linkedMapOf<String, PlainPort>()
        all("port").forEach { v ->
            val p = v.split('|'); if (p.size < 2) return@forEach
            val proto = p[0]; val local = p[1]
            val port = local.substringAfterLast(':').toIntOrNull() ?: return@forEach
            // "[::]" gives "::", "fe80::1%eth0" loses its zone suffix to give "fe80::1", and an
            // empty address becomes "*".
            val addr = local.substringBeforeLast(':').trim('[', ']').substringBefore('%').ifEmpty { "*" }
            // Takes the first quoted name from ss -p output such as users:(("sshd",pid=1,fd=3)),
            // which gives sshd. It is null when the column is absent, for example when ss ran
            // without -p.
            val proc = Regex("\\(\\(\"([^\"]+)\"").find(p.getOrNull(2).orEmpty())?.groupValues?.get(1)
            val id = "$proto/$port"
            val cur = ports[id]
            // Addresses build up without duplicates, and the first non-null process name found is
            // kept.
            ports[id] = PlainPort(proto, port, (cur?.addresses.orEmpty() + addr).distinct(), cur?.process ?: proc)
        }
        // A flag is true only when its marker printed "1", so a missing marker reads as false.
        // Missing CrowdSec counts become 0.
        return PlainFacts(
            failedAvailable = one("failavail") == "1",
            failedByIp = fails,
            keys = keys,
            keysReadable = one("keysdone") == "1",
            ports = ports.values.sortedBy { it.port },
            crowdsecRunning = one("csrun") == "1",
            crowdsecDecisions = one("csdec")?.toIntOrNull() ?: 0,
            crowdsecAlerts = one("csalerts")?.toIntOrNull() ?: 0,
        )
    }

    /** The current state as a baseline. */
    fun baselineOf(f: PlainFacts, now: Long) = PlainBaseline(
        savedAt = now,
        keys = f.keys.map { it.id }.sorted(),
        ports = f.ports.map { it.id }.sorted(),
    )

    /** Baseline diff → data for the doc (pure). */
    fun doc(f: PlainFacts, base: PlainBaseline?, csInstalled: Boolean, now: Long): SecurityDoc {
        // Without a baseline, no changes of any kind are reported. An added key is labelled by its
        // comment, or by its user when the comment is blank.
        val keysAdded = if (base == null) emptyList() else f.keys
            .filter { it.id !in base.keys }.map { KeyChange(it.fingerprint, it.type, it.comment.ifBlank { it.user }) }
        // Removals are skipped when keysdone was not 1. This stops keys in unreadable files from
        // showing up as removed.
        val keysRemoved = if (base == null || !f.keysReadable) emptyList() else base.keys
            .filter { b -> f.keys.none { it.id == b } }
            .map { KeyChange(it.substringAfter('|'), "", it.substringBefore('|')) }
        val portsNew = if (base == null) emptyList() else f.ports
            .filter { it.id !in base.ports }.map { PortChange(it.proto, it.port, it.addresses) }
        // Baseline port ids are read as proto/port, and an id whose part after '/' is not an
        // integer is dropped.
        val portsGone = if (base == null) emptyList() else base.ports
            .filter { b -> f.ports.none { it.id == b } }
            .mapNotNull { b -> b.substringAfter('/').toIntOrNull()?.let { PortChange(b.substringBefore('/'), it, emptyList()) } }
        // failedCount sums the per-IP counts, csRunning also requires csInstalled, and a baseline
        // savedAt of 0 or less is reported as null.
        return SecurityDoc(
            generatedMs = now,
            failedAvailable = f.failedAvailable,
            failedReason = if (f.failedAvailable) null else "No log of SSH logins could be read.",
            failedCount = f.failedByIp.sumOf { it.second },
            failedByIp = f.failedByIp,
            keysTotal = f.keys.size,
            keysAdded = keysAdded,
            keysRemoved = keysRemoved,
            portsTotal = f.ports.size,
            portsNew = portsNew,
            portsGone = portsGone,
            baselineSavedMs = base?.savedAt?.takeIf { it > 0L },
            csInstalled = csInstalled,
            csRunning = csInstalled && f.crowdsecRunning,
            csDecisions = f.crowdsecDecisions,
            csAlerts24h = f.crowdsecAlerts,
            takenAt = now,
        )
    }
}
