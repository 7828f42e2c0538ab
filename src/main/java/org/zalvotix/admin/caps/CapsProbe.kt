/*
 * Holds a plain /bin/sh script that reports a host's privileges and installed tools as one
 * key=value line per fact and ends with a caps-end line, and turns that output into a Capabilities
 * value. The script settles privilege first (root, passwordless sudo, password sudo or none). Only
 * with passwordless sudo does it prefix later file reads and firewall status queries with sudo -n.
 * parse needs the whole output of one run, because the final marker is what makes it accept the
 * text.
 */
package org.zalvotix.admin.caps

object CapsProbe {
    /** Скрипт проверки на чистом /bin/sh (без [[). */
    val SCRIPT: String = """
PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
has() { command -v "${'$'}1" >/dev/null 2>&1 && echo 1 || echo 0; }
S=""
echo "login=${'$'}(id -un)"
if [ "${'$'}(id -u)" = 0 ]; then echo sudo=root
elif command -v sudo >/dev/null 2>&1; then
  e=${'$'}(sudo -n true 2>&1 </dev/null); rc=${'$'}?
  if [ "${'$'}rc" = 0 ]; then echo sudo=nopasswd; S="sudo -n"; elif echo "${'$'}e" | grep -qi 'password is required'; then echo sudo=password; else echo sudo=none; fi
else echo sudo=none; fi
if lp=${'$'}(command -v zalvotix 2>/dev/null) && [ -n "${'$'}lp" ]; then
  echo lp=1
  d=${'$'}(sed -n 's/^LP_SYSTEM_DIR="\([^"]*\)".*/\1/p' "${'$'}lp" 2>/dev/null | head -1)
  for f in "${'$'}d/install/VERSION" "${'$'}d/VERSION"; do v=${'$'}(${'$'}S head -1 "${'$'}f" 2>/dev/null); if [ -n "${'$'}v" ]; then echo "lpversion=${'$'}v"; break; fi; done
else echo lp=0; fi
echo "cscli=${'$'}(has cscli)"
if [ "${'$'}(has cscli)" = 1 ]; then if (systemctl is-active --quiet crowdsec 2>/dev/null) || pgrep -x crowdsec >/dev/null 2>&1; then echo crowdsecrun=1; else echo crowdsecrun=0; fi; fi
echo "ufw=${'$'}(has ufw)"
if [ "${'$'}(has ufw)" = 1 ]; then if ${'$'}S ufw status 2>/dev/null | head -1 | grep -qi '^status: active'; then echo ufwactive=1; else echo ufwactive=0; fi; fi
echo "firewalld=${'$'}(has firewall-cmd)"
if [ "${'$'}(has firewall-cmd)" = 1 ]; then if [ "${'$'}(${'$'}S firewall-cmd --state 2>/dev/null)" = running ]; then echo firewalldrun=1; else echo firewalldrun=0; fi; fi
echo "nft=${'$'}(has nft)"
echo "iptables=${'$'}(has iptables)"
echo "ipset=${'$'}(has ipset)"
echo "wg=${'$'}(has wg)"
echo "wgquick=${'$'}(has wg-quick)"
for f in ${'$'}(${'$'}S ls /etc/wireguard 2>/dev/null); do case "${'$'}f" in *.conf) echo "wgconf=${'$'}{f%.conf}";; esac; done
if [ -d /run/systemd/system ]; then echo systemd=1; else echo systemd=0; fi
if command -v apt-get >/dev/null 2>&1; then echo pkg=apt; elif command -v dnf >/dev/null 2>&1; then echo pkg=dnf; elif command -v pacman >/dev/null 2>&1; then echo pkg=pacman; fi
echo "os=${'$'}(. /etc/os-release 2>/dev/null; echo "${'$'}PRETTY_NAME")"
echo "ss=${'$'}(has ss)"
echo "journalctl=${'$'}(has journalctl)"
echo "openssl=${'$'}(has openssl)"
echo "nfpersist=${'$'}(has netfilter-persistent)"
if command -v librebackup >/dev/null 2>&1; then echo bs=1; echo "bsversion=${'$'}(${'$'}S librebackup version 2>/dev/null | sed -n 's/.*"installed": *"\([^"]*\)".*/\1/p' | head -1)"; fi
echo caps-end
""".trimStart()

    /** Парсит `key=value` вывод probe; null, если маркера завершения нет. */
    fun parse(out: String): Capabilities? {
        // A run cut off before the marker returns null. Otherwise the missing keys would read as
        // absent tools.
        if ("caps-end" !in out) return null
        val kv = out.lineSequence().mapNotNull {
            // The split is at the first '=' only, so values may hold '=' ('os=A=B' gives ('os',
            // 'A=B')). Lines without '=' or starting with it (i == 0) are dropped, and only values
            // are trimmed.
            val i = it.indexOf('=')
            if (i > 0) it.substring(0, i) to it.substring(i + 1).trim() else null
        }.toList()
        // If a key repeats, the last line wins; a key that never appears gives null.
        fun v(k: String): String? = kv.lastOrNull { it.first == k }?.second
        // Only the exact text 1 is true, so a missing key or 0 both read as false.
        fun b(k: String): Boolean = v(k) == "1"

        // Any other sudo value, including a missing line, becomes UNKNOWN.
        val sudo = when (v("sudo")) {
            "root" -> SudoState.ROOT
            "nopasswd" -> SudoState.PASSWORDLESS
            "password" -> SudoState.NEEDS_PASSWORD
            "none" -> SudoState.MISSING
            else -> SudoState.UNKNOWN
        }
        // Versions are kept only if they start with a digit, so an empty or error line gives null.
        // wgconf is the one repeated key read as a list, and each name must be 1 to 15 allowed
        // characters ('wg0' passes, 'my tunnel' is dropped). pkg is kept only for the three
        // managers the script can print.
        return Capabilities(
            login = v("login") ?: "",
            sudo = sudo,
            lp = b("lp"),
            lpVersion = v("lpversion")?.takeIf { it.isNotBlank() && it.first().isDigit() },
            crowdsec = b("cscli"),
            crowdsecRunning = b("crowdsecrun"),
            ufw = b("ufw"),
            ufwActive = b("ufwactive"),
            firewalld = b("firewalld"),
            firewalldRunning = b("firewalldrun"),
            nft = b("nft"),
            iptables = b("iptables"),
            ipset = b("ipset"),
            wg = b("wg"),
            wgQuick = b("wgquick"),
            wgConfs = kv.filter { it.first == "wgconf" }.map { it.second }
                .filter { Regex("[A-Za-z0-9_=+.-]{1,15}").matches(it) },
            systemd = b("systemd"),
            pkg = v("pkg")?.takeIf { it in setOf("apt", "dnf", "pacman") },
            os = v("os") ?: "",
            ss = b("ss"),
            journalctl = b("journalctl"),
            openssl = b("openssl"),
            netfilterPersistent = b("nfpersist"),
            backupServer = b("bs"),
            backupVersion = v("bsversion")?.takeIf { it.isNotBlank() && it.first().isDigit() },
        )
    }
}
