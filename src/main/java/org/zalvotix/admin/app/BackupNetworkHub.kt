/*
 * Links one server into another's WireGuard network by running a fixed series of remote shell
 * scripts, and keeps its progress in Compose state for the UI. run asks bs to create a peer and
 * return its client config, checks that text with parse, looks for route overlaps on lp, then
 * writes and starts the interface with upScript, polls for a handshake or ping, and adjusts ufw
 * with fwScript. Each stage moves its LinkStep to WORKING and then DONE, or fail marks it FAILED
 * and skips the later ones. Whenever run ends without the connected message, its finally block
 * takes the interface down first and then removes the peer. Every script starts with PATH and
 * reports back through echoed marker words that the Kotlin side searches for.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.Cidr
import org.zalvotix.admin.vpn.PeerChecks
import org.zalvotix.admin.vpn.Wg

/**
 * Connects a ZalvoTix to a LibreBackup's private WireGuard network:
 * the LibreBackup adds the ZalvoTix as a peer via `librebackup vpn
 * add-peer`, the returned client config becomes the backupserver interface
 * on the ZalvoTix, and the LibreBackup's tunnel address may reach SSH.
 */
class BackupNetworkHub(private val c: Controller) {

    /**
     * Holds the four stages of the current run in order; run rebuilds it on each start, and step
     * looks entries up by id.
     */
    val steps = mutableStateListOf<LinkStep>()
    /**
     * Blocks a second run while one is in progress; the finally block in run always resets it.
     */
    var running by mutableStateOf(false)
    /**
     * The last outcome text; on failure, undo notes from the finally block are appended to it.
     */
    var message by mutableStateOf("")
    /**
     * Pause between connection checks; with eight tries at 3000 ms, run waits about 24 s plus
     * script time before it gives up.
     */
    var pollMs: Long = 3_000

    /** After success: the LibreBackup's address in the tunnel and the ZalvoTix's own. */
    var viaVpn by mutableStateOf<Pair<String, String>?>(null)

    /**
     * Builds only the explanatory text shown before a run; it runs nothing and changes no state.
     */
    fun preview(lp: Server, bs: Server, name: String): List<String> = listOf(
        "${lp.name} becomes a device called $name on ${bs.name}'s private network.",
        "${lp.name} gets a WireGuard connection called backupserver that carries only that network's addresses, and comes back after a restart.",
        "If its firewall (ufw) is on, only ${bs.name}'s private address may reach SSH (the pairing adds the rule on a ZalvoTix server).",
        "Then the pairing and a first backup.",
    )

    /**
     * Throws if the id is missing; only the four ids added in run are ever used.
     */
    private fun step(id: String) = steps.first { it.id == id }

    /**
     * Sets the FAILED state and note, turns every step still WAITING into SKIPPED, and returns the
     * reason so callers can write return fail(...).
     */
    private fun fail(id: String, why: String): String {
        step(id).state = LinkStep.State.FAILED
        step(id).note = why
        steps.filter { it.state == LinkStep.State.WAITING }.forEach { it.state = LinkStep.State.SKIPPED }
        message = why
        return why
    }

    /**
     * Returns null on success, otherwise a message; the early returns before running is set change
     * no state and undo nothing.
     */
    suspend fun run(lp: Server, bs: Server, name: String): String? {
        if (running) return "Already connecting."
        // One leading and one trailing letter or digit around 1 to 38 inner characters, so "a-b"
        // passes, while "ab" and "-ab" fail.
        if (!name.matches(Regex("[a-z0-9][a-z0-9-]{1,38}[a-z0-9]"))) {
            return "The name must be 3 to 40 lowercase letters, digits or dashes."
        }
        val lpc = c.caps.of(lp)
        val bsc = c.caps.of(bs)
        // A null capability result skips these checks, since null compared to false is not equal.
        if (lpc?.canAct == false) return lpc.sudoNote
        if (bsc?.canAct == false) return bsc.sudoNote
        if (lpc?.wgQuick == false) return "WireGuard (wg-quick) isn't installed on ${lp.name}."

        running = true
        message = ""
        viaVpn = null
        steps.clear()
        steps += LinkStep("peer", "Add ${lp.name} to ${bs.name}'s VPN")
        steps += LinkStep("iface", "Set up $IFACE on ${lp.name}")
        steps += LinkStep("talk", "Check they can talk")
        steps += LinkStep("fw", "Allow SSH from ${bs.name}")

        val connected = "${lp.name} and ${bs.name} are connected privately."
        var peerAdded = false
        var madeIface = false
        var undoFailed = false
        try {
            // 1. Device beim LibreBackup anlegen; sein Config-Text kommt zurueck.
            step("peer").state = LinkStep.State.WORKING
            // Sends add-peer's stderr to a temp file named by the shell's pid; on success the
            // client config is printed and then deleted from bs, otherwise the error text is
            // printed, and a bs-rc line always ends the output.
            val add = c.caps.run(
                bs,
                PATH +
                "\$S librebackup vpn add-peer '$name' >/dev/null 2>/tmp/lp-vpn-err.\$\$; rc=\$?\n" +
                "if [ \$rc = 0 ]; then \$S cat '/etc/backupserver/clients/$name.conf'; \$S rm -f '/etc/backupserver/clients/$name.conf'; " +
                "else cat /tmp/lp-vpn-err.\$\$; fi\nrm -f /tmp/lp-vpn-err.\$\$\n" +
                "echo \"bs-rc=\$rc\"\n",
                60,
            ).out
            // On failure the last non-blank, non-marker line is shown, cut to 160 characters; for
            // example "peer exists" followed by "bs-rc=1" shows "peer exists".
            if (!add.contains("bs-rc=0")) {
                val detail = add.lineSequence()
                    .map { it.trim() }
                    .filter { it.isNotBlank() && !it.startsWith("bs-rc") }
                    .lastOrNull()
                return fail("peer", detail?.take(160) ?: "${bs.name} didn't add the device.")
            }
            // Set before parsing, so a config that parse rejects still leads to the peer being
            // removed in finally.
            peerAdded = true
            val parsed = parse(add.lineSequence().filterNot { it.startsWith("bs-rc=") }.joinToString("\n"))
                ?: return fail("peer", "${bs.name}'s answer wasn't a connection this app accepts.")
            val cfg = parsed
            step("peer").state = LinkStep.State.DONE
            step("peer").note = "Its address there is ${cfg.ownAddress}"

            step("iface").state = LinkStep.State.WORKING
            // Das VPN-Netz darf keine Route ueberdecken, die die Maschine schon nutzt.
            val routes = c.caps.run(
                lp,
                PATH + "ip -4 route 2>/dev/null; echo routes-end\n",
                20,
            ).out.lineSequence()
                .mapNotNull { Regex("""\d+(\.\d+){3}(/\d+)?""").matches(it.trim().substringBefore(' ')).let { ok -> if (ok) it.trim().substringBefore(' ') else null } }
                .mapNotNull { Cidr.parse(it) }
                .toList()
            // Cannot be null here, because parse already returned null for an AllowedIPs value
            // that Cidr.parse rejects.
            val mine = Cidr.parse(cfg.allowed)!!
            if (routes.any { it.bits > 0 && it.overlaps(mine) }) {
                return fail(
                    "iface",
                    "${cfg.allowed} overlaps a network ${lp.name} already uses. " +
                        "Move the LibreBackup's VPN first (librebackup vpn renumber).",
                )
            }
            // upScript prints lp-up only after every command has succeeded, because it runs under
            // set -e.
            val up = c.caps.run(lp, upScript(cfg), 60)
            if (!up.out.contains("lp-up")) {
                // lp-exists means the script stopped before writing anything, so the message says
                // nothing was changed.
                val why = if (up.out.contains("lp-exists"))
                    "${lp.name} already has a connection called $IFACE. Nothing was changed there."
                else up.err.lineSequence().filter { it.isNotBlank() }.lastOrNull()?.take(160)
                    ?: "The connection didn't come up."
                return fail("iface", why)
                    // `lp-exists` heisst: das IFACE gehoert nicht uns und bleibt stehen.
                    .also { madeIface = !up.out.contains("lp-exists") }
            }
            // Reached only when lp-up was seen; from here on, finally also takes the interface
            // down.
            madeIface = true
            step("iface").state = LinkStep.State.DONE
            step("talk").state = LinkStep.State.WORKING

            // 2. Sprechen: Handshake plus Echo ins Netz des LibreBackup.
            var talking = false
            // A handshake time above zero or one answered ping is enough; the pause also runs
            // after the eighth failed try.
            for (tries in 1..8) {
                val check = c.caps.run(
                    lp,
                    PATH + "\$S wg show $IFACE latest-handshakes 2>/dev/null | awk '{ if (\$2 > 0) print \"hs-ok\" }'; " +
                        "ping -c1 -W2 ${cfg.serverAddress} >/dev/null 2>&1 && echo ping-ok\n",
                    20,
                )
                if (check.out.contains("hs-ok") || check.out.contains("ping-ok")) {
                    talking = true
                    break
                }
                delay(pollMs)
            }
            if (!talking) {
                return fail(
                    "talk",
                    "${lp.name} and ${bs.name} didn't shake hands. ${bs.name}'s VPN port " +
                        "(UDP 51820) may be closed to ${lp.name}.",
                )
            }
            step("talk").state = LinkStep.State.DONE
            step("fw").state = LinkStep.State.WORKING

            // 3. Firewall: SSH nur vom LibreBackup im Tunnel, falls ufw aktiv ist.
            val lpHere = lpc?.lp == true || lp.runsZalvoTix == true
            val fw = c.caps.run(lp, fwScript(lpHere, cfg.serverAddress), 40)
            // Also fails when the script exits non-zero without printing any fw- marker, for
            // example when it could not run at all.
            if (fw.out.contains("fw-fail") || (fw.exit != 0 && !fw.out.contains("fw-"))) {
                return fail(
                    "fw",
                    "${lp.name}'s firewall didn't take the rule that lets ${bs.name} reach SSH.",
                )
            }
            step("fw").state = LinkStep.State.DONE
            step("fw").note = when {
                fw.out.contains("fw-none") -> "No firewall is on, so nothing to change"
                fw.out.contains("fw-pair") -> "The pairing lets only ${cfg.serverAddress} reach SSH"
                else -> "Only ${cfg.serverAddress} may reach SSH over $IFACE"
            }
            // First the address of bs in the tunnel, then lp's own address.
            viaVpn = cfg.serverAddress to cfg.ownAddress
            message = connected
            c.users.log(lp, "Connected to LibreBackup ${bs.name} over $IFACE")
            return null
        } finally {
            // Runs on every return and on exceptions; it does nothing after success or when
            // nothing was created yet.
            if (message != connected && (peerAdded || madeIface)) {
                // Lokal zuerst, dann den Peer beim LibreBackup entfernen.
                if (madeIface) {
                    // runCatching turns a failing call into null, so the peer removal below is
                    // still tried.
                    val down = runCatching { c.caps.run(lp, downScript(), 40) }.getOrNull()
                    if (down?.out?.contains("lp-down") != true) {
                        // Nicht still: sagen, wie es von Hand zu entfernen ist.
                        undoFailed = true
                        message += " The connection $IFACE could not be taken down again on ${lp.name}: remove it there with wg-quick down $IFACE and delete /etc/wireguard/$IFACE.conf."
                    }
                }
                if (peerAdded) {
                    val removed = runCatching {
                        c.caps.run(
                            bs,
                            PATH + "\$S librebackup vpn remove-peer '$name' >/dev/null 2>&1 && echo rp-ok; " +
                            "\$S rm -f '/etc/backupserver/clients/$name.conf'\n",
                            40,
                        )
                    }.getOrNull()
                    // Only an explicit rp-ok counts; the config file on bs is removed whether or
                    // not remove-peer succeeded.
                    if (removed?.out?.contains("rp-ok") != true) {
                        undoFailed = true
                        message += " The device $name could not be removed from ${bs.name}'s VPN: remove it there with librebackup vpn remove-peer $name."
                    }
                }
                // Nur wenn Interface und Peer wirklich weg sind, gilt alles als rueckgaengig.
                if (message.isNotBlank() && !undoFailed) {
                    // Added only when the interface and the peer were removed, or were never made.
                    message += " Everything done so far was undone."
                }
            }
            running = false
        }
    }

    /**
     * ufw on the ZalvoTix: first remove our own older rules by number, then, on a
     * server that is not a ZalvoTix, allow the LibreBackup's tunnel address to the
     * SSH port. On a ZalvoTix server the pairing adds the rule. Without an active
     * ufw nothing changes (`fw-none`).
     */
    internal fun fwScript(isLp: Boolean, from: String): String = buildString {
        append(PATH)
        append("if command -v ufw >/dev/null 2>&1 && \$S ufw status 2>/dev/null | head -1 | grep -qi '^status: active'; then\n")
        // Each pass reads the number of the first rule tagged lp-backupserver again, because ufw
        // renumbers rules after a deletion; at most six are removed, and yes answers the
        // confirmation prompt.
        append("  for i in 1 2 3 4 5 6; do n=\$(\$S ufw status numbered | grep 'lp-backupserver' | head -1 | sed -n 's/^\\[ *\\([0-9]*\\)\\].*/\\1/p'); [ -n \"\$n\" ] || break; yes | \$S ufw delete \"\$n\" >/dev/null 2>&1; done\n")
        if (isLp) {
            append("  echo fw-pair\n")
        } else {
            // Den tatsaechlichen SSH-Port ermitteln (auch aus drop-ins, sonst 22).
            append("  port=\$(grep -hiE '^[[:space:]]*Port[[:space:]]+[0-9]+' /etc/ssh/sshd_config.d/*.conf /etc/ssh/sshd_config 2>/dev/null | awk 'NR==1{print \$2}'); [ -n \"\$port\" ] || port=22\n")
            // Adds the rule only when no rule with the tag exists yet, so a repeated run does not
            // duplicate it.
            append("  \$S ufw status | grep -q 'lp-backupserver\$' || \$S ufw allow from $from to any port \"\$port\" proto tcp comment 'lp-backupserver' >/dev/null\n")
            append("  if \$S ufw status | grep -q 'lp-backupserver\$'; then echo fw-done; else echo fw-fail; fi\n")
        }
        append("else echo fw-none; fi\n")
    }

    companion object {
        const val IFACE = "backupserver"
        /**
         * Fixes PATH and the C locale so ufw prints "Status: active" in the form the grep expects;
         * S is empty for root and otherwise sudo -n, which fails instead of prompting for a
         * password.
         */
        private const val PATH = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n"

        /**
         * Returns the trimmed value of the first matching line; k is inserted into the regex as
         * is.
         */
        private fun fieldValue(text: String, k: String) =
            Regex("""(?m)^\s*$k\s*=\s*(.+?)\s*$""").find(text)?.groupValues?.get(1)

        /**
         * Accepts the client config only in a strict form: valid keys and addresses,
         * exactly one [Interface] and one [Peer], and no fields besides the known ones,
         * since the text ends up in `wg-quick`.
         */
        fun parse(text: String): BsWgConfig? {
            val keys = setOf("PrivateKey", "Address", "PublicKey", "Endpoint", "AllowedIPs", "PersistentKeepalive")
            val priv = fieldValue(text, "PrivateKey") ?: return null
            val addr = fieldValue(text, "Address") ?: return null
            val pub = fieldValue(text, "PublicKey") ?: return null
            val ep = fieldValue(text, "Endpoint") ?: return null
            val allowed = fieldValue(text, "AllowedIPs") ?: return null
            // Exactly two '[' characters in the whole text, so a bracket in any value rejects the
            // config.
            if (text.count { it == '[' } != 2 || !text.contains("[Interface]") || !text.contains("[Peer]")) return null
            // Every non-section, non-blank line must start with one of the six known keys; any
            // other line returns null.
            val strayKey = text.lines().any { line ->
                val l = line.trim()
                l.isNotEmpty() && !l.startsWith("[") && l.substringBefore('=').trim() !in keys
            }
            if (strayKey) return null
            if (!Wg.validKey(priv) || !Wg.validKey(pub) || !PeerChecks.endpoint(ep)) return null
            if (!PeerChecks.allowed(allowed) || allowed.contains(',')) return null
            if (!addr.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}/24")) || Cidr.parse(addr) == null) return null
            val net = Cidr.parse(allowed) ?: return null
            val own = Cidr.parse(addr) ?: return null
            if (net.bits != 24 || !net.overlaps(own)) return null
            // PersistentKeepalive ist optional, sonst 25.
            val keepalive = fieldValue(text, "PersistentKeepalive")?.toIntOrNull() ?: 25
            return BsWgConfig(priv, addr, pub, ep, allowed, keepalive)
        }

        /**
         * Rebuilds the file from the parsed fields only, so no text from bs's answer reaches
         * wg-quick except these values.
         */
        fun render(x: BsWgConfig): String = buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = ${x.privateKey}")
            appendLine("Address = ${x.address}")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${x.serverKey}")
            appendLine("Endpoint = ${x.endpoint}")
            appendLine("AllowedIPs = ${x.allowed}")
            appendLine("PersistentKeepalive = ${x.keepalive}")
        }

        /** Schreibt die Config, startet sie und traegt sie unter systemd ein. */
        fun upScript(x: BsWgConfig): String {
            val safe = render(x)
            return PATH +
                // umask 077: die Datei traegt den PrivateKey.
                "\nset -e; umask 077\n" +
                // Nichts anfassen, wenn Datei oder Interface schon da sind.
                "[ ! -e /etc/wireguard/$IFACE.conf ] || { echo \"lp-exists\"; exit 3; }\n" +
                "\$S ip link show $IFACE >/dev/null 2>&1 && { echo \"lp-exists\"; exit 3; } || true\n" +
                "\$S mkdir -p /etc/wireguard\n" +
                "\$S tee /etc/wireguard/$IFACE.conf >/dev/null <<'LP_WG_END'\n" +
                safe + "LP_WG_END\n" +
                "\$S chmod 600 /etc/wireguard/$IFACE.conf\n" +
                "if [ -d /run/systemd/system ]; then \$S systemctl enable --now wg-quick@$IFACE >/dev/null 2>&1 || \$S wg-quick up $IFACE >/dev/null; " +
                "else \$S wg-quick up $IFACE >/dev/null; fi\n" +
                "echo lp-up\n"
        }

        /**
         * Each removal step may fail silently; lp-down is printed only when neither the link nor
         * the config file remains.
         */
        fun downScript() = PATH +
            "if [ -d /run/systemd/system ]; then \$S systemctl disable --now wg-quick@$IFACE >/dev/null 2>&1; fi; " +
            "\$S wg-quick down $IFACE >/dev/null 2>&1; \$S rm -f /etc/wireguard/$IFACE.conf\n" +
            "if ip link show $IFACE >/dev/null 2>&1 || [ -e /etc/wireguard/$IFACE.conf ]; then echo lp-still-up; else echo lp-down; fi\n"
    }
}
