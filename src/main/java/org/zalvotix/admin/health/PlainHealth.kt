/*
 * Builds one shell script whose output is key=value lines ending in a plain-end marker, and parses
 * that output into a HealthDoc. The two methods share only that line format: each echo or awk
 * print in the script emits a key that parse reads back by name. The update check depends on the
 * package manager named in the capabilities.
 */
package org.zalvotix.admin.health

import org.zalvotix.admin.caps.Capabilities

/**
 * Health probe for plain hosts: one shell script run in a single round trip. Its output is key=value lines, so a partial probe
 * still yields what came through. Everything written to the remote shell is a constant or a charset-matched hostname.
 */
object PlainHealth {

    /**
     * Every key this script prints is one that parse looks up, so a key renamed here must be
     * renamed there too.
     */
    fun script(caps: Capabilities?, domains: List<String>): String {
        // The charset excludes spaces and shell metacharacters, so each kept domain stays a single
        // word in the for loop below; for ["a.com", "x;y"] only "a.com" remains.
        val doms = domains.filter { it.matches(Regex("[A-Za-z0-9.-]{1,253}")) }.take(20).joinToString(" ")
        // A null caps or any value other than dnf or pacman selects the apt-get branch, which is
        // the only one that also prints secupdates.
        val upd = when (caps?.pkg) {
            "dnf" -> "if command -v dnf >/dev/null 2>&1; then n=\$(timeout 40 dnf -q --cacheonly check-update 2>/dev/null | grep -Ec '^[A-Za-z0-9_.+-]+\\.[A-Za-z0-9_]+ +[0-9]'); echo \"updates=\$n\"; fi"
            "pacman" -> "if command -v checkupdates >/dev/null 2>&1; then echo \"updates=\$(timeout 40 checkupdates 2>/dev/null | wc -l)\"; fi"
            else -> "if command -v apt-get >/dev/null 2>&1; then l=\$(timeout 40 apt-get -s -o Debug::NoLocking=1 upgrade 2>/dev/null | grep '^Inst '); echo \"updates=\$(printf '%s' \"\$l\" | grep -c .)\"; echo \"secupdates=\$(printf '%s' \"\$l\" | grep -ci security)\"; fi"
        }
        return buildString {
            // A fixed PATH and the C locale keep tool output, such as df columns and dates, in the
            // form parse expects.
            appendLine("PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE")
            appendLine("if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi")
            appendLine()
            appendLine("echo \"host=\$(hostname 2>/dev/null)\"")
            appendLine("echo \"uptime=\$(cut -d. -f1 /proc/uptime 2>/dev/null)\"")
            appendLine("echo \"load=\$(cut -d' ' -f1 /proc/loadavg 2>/dev/null)\"")
            appendLine("echo \"cpus=\$(nproc 2>/dev/null)\"")
            // Prints mem=totalKB|availableKB, and only when MemTotal is positive.
            appendLine("awk '/^MemTotal:/{t=\$2} /^MemAvailable:/{a=\$2} END{if (t>0) print \"mem=\" t \"|\" a}' /proc/meminfo 2>/dev/null")
            // Root is listed first, and seen[$6] keeps only the first line per mount point, so
            // root is never repeated; the header and zero-size rows are dropped.
            appendLine("{ df -P -k / 2>/dev/null; df -P -k -x tmpfs -x devtmpfs -x squashfs -x efivarfs -x overlay 2>/dev/null; } | awk '\$1!=\"Filesystem\" && \$2>0 && !seen[\$6]++ {print \"disk=\" \$6 \"|\" \$2 \"|\" \$4 \"|\" \$5}'")
            appendLine("if [ -d /run/systemd/system ] && command -v systemctl >/dev/null 2>&1; then")
            appendLine("  echo systemd=1")
            // One failed= line per failed unit.
            appendLine("  systemctl list-units --state=failed --no-legend --plain --no-pager 2>/dev/null | awk '{print \"failed=\" \$1}'")
            appendLine("else echo systemd=0; fi")
            appendLine("if [ -f /var/run/reboot-required ]; then echo reboot=1")
            // needs-restarting -r exits nonzero when a reboot is needed, which triggers the echo.
            appendLine("elif command -v needs-restarting >/dev/null 2>&1; then needs-restarting -r >/dev/null 2>&1 || echo reboot=1")
            // On pacman hosts, a missing module directory for the running kernel counts as needing
            // a reboot.
            appendLine("elif command -v pacman >/dev/null 2>&1 && [ ! -d \"/lib/modules/\$(uname -r)\" ]; then echo reboot=1; fi")
            appendLine(upd)
            appendLine("for d in $doms; do")
            appendLine("  e=\$(echo | timeout 8 openssl s_client -connect 127.0.0.1:443 -servername \"\$d\" 2>/dev/null | openssl x509 -noout -enddate 2>/dev/null | sed 's/^notAfter=//')")
            appendLine("  [ -n \"\$e\" ] || continue")
            // An expiry date that date cannot parse skips the domain.
            appendLine("  t=\$(date -d \"\$e\" +%s 2>/dev/null) || continue")
            // Integer division truncates, so 200000 seconds left gives 2 days, and an expired
            // certificate gives a negative number.
            appendLine("  echo \"cert=\$d|\$(( (t - \$(date +%s)) / 86400 ))\"")
            appendLine("done")
            appendLine("echo plain-end")
        }
    }

    /**
     * Returns null for a truncated probe (no plain-end marker); otherwise values whose keys did not come back stay null or empty.
     */
    fun parse(out: String, now: Long): HealthDoc? {
        if (!out.contains("plain-end")) return null
        // Splits at the first '=', so values may themselves contain '='; lines with no '=', or
        // that start with one, are dropped.
        val kv = out.lineSequence().mapNotNull { line ->
            val i = line.indexOf('=')
            if (i > 0) line.substring(0, i) to line.substring(i + 1).trim() else null
        }.toList()
        fun all(k: String) = kv.filter { it.first == k }.map { it.second }
        // For single-valued keys the last occurrence wins.
        fun one(k: String) = all(k).lastOrNull()
        val disks = all("disk").mapNotNull { v ->
            val p = v.split('|'); if (p.size < 4) return@mapNotNull null
            // "disk=/|1000|400|60%" gives mount "/", 60.0, 1024000 and 409600 bytes; any
            // unparsable field drops that disk.
            HealthDisk(p[0], p[3].trimEnd('%').toDoubleOrNull() ?: return@mapNotNull null,
                p[1].toLongOrNull()?.times(1024) ?: return@mapNotNull null, p[2].toLongOrNull()?.times(1024) ?: return@mapNotNull null)
        }
        val memPct = one("mem")?.let { s ->
            val m = s.split('|')
            val t = m.getOrNull(0)?.toDoubleOrNull(); val a = m.getOrNull(1)?.toDoubleOrNull()
            // With t=8000000 and a=2000000, the used share is 75.0.
            if (t != null && a != null && t > 0) (t - a) * 100.0 / t else null
        }
        val certs = all("cert").mapNotNull { v -> val p = v.split('|'); if (p.size < 2) null else p[1].toIntOrNull()?.let { HealthCert(p[0], "", it) } }
        // Fields this probe does not gather get null, empty lists or false; reboot is true only
        // for an exact "1".
        return HealthDoc(
            now, null, one("host"), one("uptime")?.toLongOrNull(), emptyList(), emptyList(), disks, memPct,
            one("load")?.toDoubleOrNull(), one("cpus")?.toIntOrNull(), null, certs, false, null, emptyList(), false, false,
            emptyList(), now, true, all("failed").filter { it.isNotBlank() }, one("reboot") == "1",
            one("updates")?.toIntOrNull(), one("secupdates")?.toIntOrNull(),
        )
    }
}
