package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.vpn.Cidr

/**
 * SSH over the private network. Reach the box over the VPN, then close public SSH.
 * Every step proves itself before the next; a watcher on the server opens SSH again
 * unless the change is confirmed, and a failed check puts SSH back right away.
 */
class SshVpnHub(private val controller: Controller) {

    /** Elapsed ms of the SSH-over-VPN proof in the last close(); it lengthens the undo delay. */
    private var proofMs: Long = 0

    /** Reads whether ufw is active, the SSH port (first `Port` line in the drop-ins,
     *  then the main config, else 22) and the numbered ufw rules. */
    private val READ = """
PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi

if command -v ufw >/dev/null 2>&1 && ${'$'}S ufw status 2>/dev/null | head -1 | grep -qi '^status: active'; then
  echo ufw=1
  port=${'$'}(grep -hiE '^[[:space:]]*Port[[:space:]]+[0-9]+' /etc/ssh/sshd_config.d/*.conf /etc/ssh/sshd_config 2>/dev/null | awk 'NR==1{print ${'$'}2}'); [ -n "${'$'}port" ] || port=22
  echo "port=${'$'}port"
  ${'$'}S ufw status numbered 2>/dev/null | sed -n 's/^\[ *\([0-9]*\)\] */rule=\1|/p'
else echo ufw=0; fi
echo ssh-end
""".trim() + "\n"

    companion object {
        fun parse(out: String): SshFacts {
            // the rule number in front of '|'
            fun num(r: String) = r.substringBefore('|').trim()
            val kv = out.lines()
            // ufw counts as active only on an exact "ufw=1" line.
            val ufw = kv.any { it.trim() == "ufw=1" }
            // A missing or non-numeric port line falls back to 22.
            val port = kv.firstOrNull { it.startsWith("port=") }?.removePrefix("port=")
                ?.trim()?.toIntOrNull() ?: 22
            val rules = kv.filter { it.startsWith("rule=") }.map { it.removePrefix("rule=") }
            // a public SSH admit: ALLOW (IN) from Anywhere (v4 or v6), for the SSH port or profile
            val pub = rules.filter { r ->
                val t = r.substringAfter('|')
                // Matches text like "22/tcp  ALLOW IN  Anywhere" or "OpenSSH (v6) ALLOW IN
                // Anywhere (v6)". Rules tagged lp-ssh-vpn never count as public, even if they
                // would match.
                Regex(
                    "^(${port}(/tcp)?|OpenSSH|SSH)( \\(v6\\))?\\s+ALLOW( IN)?\\s+Anywhere( \\(v6\\))?\\b",
                ).containsMatchIn(t.trim()) && !t.contains("lp-ssh-vpn")
            }.map { num(it) }
            val vpn = rules.any { it.contains("lp-ssh-vpn") }
            // the distinct rule prefixes of those public rules, to re-run on reopen
            val kept = rules.filter { num(it) in pub }
            // One prefix per distinct target, e.g. "22/tcp ALLOW IN Anywhere" and "22/tcp (v6)
            // ALLOW IN Anywhere (v6)" both yield "22/tcp". A single `ufw allow 22/tcp` restores
            // both.
            val tos = kept.mapNotNull {
                Regex("^(${port}(/tcp)?|OpenSSH|SSH)\\b").find(
                    it.substringAfter('|').trim(),
                )?.value
            }.distinct()
            return SshFacts(ufw, port, pub, vpn, tos)
        }
    }

    /** Read SSH's live state on a server. Null if it can't be read. */
    suspend fun read(s: Server): SshFacts? {
        // SSH is read only when the server is online and its SSH mode is OK; otherwise the result
        // is null with no remote run.
        if (!controller.hasSsh(s) || controller.reach[s.id] != Reach.ONLINE ||
            controller.sshMode[s.id] != SshMode.OK
        ) return null
        val r = controller.caps.runAdmin(s, READ, 30)
        // "ssh-end" is the last line of READ. Without it the output is incomplete, and null is
        // returned rather than facts that would read as ufw=0.
        if (!r.out.contains("ssh-end")) return null
        return parse(r.out).also { facts[s.id] = it }
    }

    /** The last facts read, by server id. */
    val facts = mutableStateMapOf<String, SshFacts>()

    /** When set, its non-null answer replaces the address derived from the VPN subnet. */
    var vpnAddressOverride: ((Server) -> String?)? = null

    /**
     * The reachable VPN address: [vpnAddressOverride] if it answers, else the network
     * address of the server's reported VPN subnet + 1. Null without a usable subnet.
     */
    fun vpnAddress(s: Server): String? {
        vpnAddressOverride?.invoke(s)?.let { return it }
        val subnet = controller.status[s.id]?.lp?.vpnSubnet ?: return null
        val c = Cidr.parse(subnet) ?: return null
        val gw = c.base + 1
        return "${(gw shr 24) and 0xff}.${(gw shr 16) and 0xff}.${(gw shr 8) and 0xff}.${gw and 0xff}"
    }

    /** The server's reported VPN subnet, if it parses as a CIDR range. */
    fun vpnRange(s: Server): String? {
        val subnet = controller.status[s.id]?.lp?.vpnSubnet ?: return null
        return subnet.takeIf { Cidr.parse(it) != null }
    }

    /** [s] reached at [address] instead, with its already known host keys trusted there. */
    private fun via(s: Server, address: String): Server {
        // The route is cleared because the VPN address is dialled directly.
        val ss = s.copy(host = address, route = "")
        // reach the host over the VPN using ITS verified key, not a fresh first-use acceptance
        runCatching { controller.enroll.trustKnownHostKeys(ss) }
        return ss
    }

    /** Prove SSH works over the VPN right now. True only if it answers there. */
    suspend fun proveVpn(s: Server): Boolean {
        val vpn = vpnAddress(s) ?: return false
        val ss = via(s, vpn)
        // drop cached sessions so this CANNOT silently ride an established non-VPN connection
        runCatching { controller.ssh.closeConnection(ss, false); controller.ssh.closeConnection(s, false) }
        val r = controller.caps.run(ss, "echo lp-vpn-ok\n", 25)
        return r.out.contains("lp-vpn-ok")
    }

    /** What is about to happen — shown BEFORE anything runs. */
    fun preview(s: Server): List<String> {
        val f = facts[s.id] ?: return emptyList()
        val vpn = vpnAddress(s) ?: "the private network"
        return listOf(
            "SSH over $vpn is tried from this device first. Nothing changes if it doesn't work.",
            "${s.name}'s firewall lets the private network ${vpnRange(s) ?: ""} reach SSH (port ${f.port}).",
            "The rules that let anyone reach SSH are removed (${f.publicRules.size}).",
            "An undo timer on ${s.name} puts them back after ${undoAfterSec / 60} minutes unless this is confirmed, so a mistake can't lock you out.",
            "Then this app uses the private address for ${s.name}.",
        )
    }

    /**
     * The base undo delay in seconds. close adds six seconds per whole second of VPN proof, e.g.
     * proofMs 4500 → 180 + 4*6 = 204. preview shows only the base, 180/60 = 3 minutes.
     */
    var undoAfterSec = 180

    /**
     * The commands that put public SSH back — one `ufw allow` per prefix in
     * [SshFacts.publicTo], or `<port>/tcp` when that is empty. [sudo] prefixes each
     * command (`$S ` for the live run, empty for the generated watcher script). Joined
     * by `; `, no `&&`: one command that fails must not block the ones after it.
     */
    internal fun reopenCommands(f: SshFacts, sudo: String = ""): String {
        val to = f.publicTo.ifEmpty { listOf("${f.port}/tcp") }
        return to.joinToString("; ") { "${sudo}ufw allow $it >/dev/null 2>&1" }
    }

    /**
     * The watcher script: after [sec] seconds it puts public SSH back unless the
     * confirm marker exists, and writes what it did to the status file.
     */
    internal fun watcher(f: SshFacts, id: String, sec: Int = undoAfterSec): String = """
#!/bin/sh
# Written by ZalvoTix admin: puts SSH back for everyone unless the change is confirmed in time.
sleep $sec
if [ ! -e /run/lp-sshclose-$id.ok ]; then ${reopenCommands(f)}; echo reopened > /run/lp-sshclose-$id.status; else echo confirmed > /run/lp-sshclose-$id.status; fi
rm -f /run/lp-sshclose-$id.ok
"""

    /**
     * Close public SSH. Returns null on success, a plain-English reason otherwise.
     * Order is the safety: prove → arm watcher → close → prove → confirm.
     */
    suspend fun close(s: Server, progress: (String) -> Unit = {}): String? {
        val f = read(s) ?: return "Couldn't read ${s.name}'s firewall."
        if (!f.ufw) return "${s.name}'s firewall (ufw) isn't on, so there is nothing to close here."
        if (f.publicRules.isEmpty()) return "SSH isn't open to the internet on ${s.name}."
        val vpn = vpnAddress(s) ?: return "${s.name} has no private network this app knows."
        val range = vpnRange(s) ?: return "${s.name} has no private network this app knows."
        if (!controller.caps.probeRoot(s).let { controller.caps.canAdmin(s) }) {
            val note = controller.caps.of(s)?.cantActNote(s.name)
                ?: "This device has no administrator login for ${s.name}."
            return "$note Or run it on the server: zalvotix security ssh devices."
        }

        progress("Trying SSH over $vpn")
        // time the proof; the undo delay grows with it
        val tProof0 = controller.p.now()
        val vpnProven = proveVpn(s); proofMs = controller.p.now() - tProof0
        if (!vpnProven) {
            return "SSH over the private network ($vpn) didn't work from this device, so nothing " +
                "was changed. Is the VPN on?"
        }

        // Five random bytes give a ten-character hex id that names this run's /run files, so
        // separate runs don't share a marker. The `and 0xff` makes a negative byte print as two
        // digits, e.g. -1 → "ff".
        val id = controller.p.crypto.randomBytes(5).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val orig = s.host
        // undo delay = base + six times the measured proof, in whole seconds
        val sec = undoAfterSec + (proofMs / 1000).toInt() * 6
        // armed is taken before the arm script runs, but the watcher only starts sleeping inside
        // that script. So this local clock runs ahead of the server's, and the deadline errs
        // early.
        val armed = controller.p.now()

        // Write the watcher to /run, start it detached, then let the VPN range reach
        // SSH. Nothing is closed yet.
        progress("Arming the undo timer")
        val arm = controller.caps.runAdmin(
            s,
            """
PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
F=/run/lp-sshclose-$id.sh
${'$'}S sh -c 'umask 077; cat > "${'$'}0"' "${'$'}F" <<'LP_SSHCLOSE_END'
${watcher(f, id, sec)}
LP_SSHCLOSE_END
( ${'$'}S setsid sh "${'$'}F" </dev/null >/dev/null 2>&1 & )
${'$'}S ufw allow from $range to any port ${f.port} proto tcp comment 'lp-ssh-vpn' >/dev/null
echo armed
""".trim() + "\n",
            40,
        )
        if (!arm.out.contains("armed")) {
            return "Couldn't arm the undo timer, so nothing was changed."
        }

        // the rule must be REAL before it's trusted
        val afterAdd = read(s)
        if (afterAdd == null || !afterAdd.vpnRule) {
            // Nothing was closed: mark the change confirmed so the watcher leaves the
            // firewall alone, and remove the VPN rule if this run added it.
            val undo = """
PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
${'$'}S touch /run/lp-sshclose-$id.ok${if (!f.vpnRule) "; ${'$'}S ufw delete allow from $range to any port ${f.port} proto tcp >/dev/null 2>&1" else ""}
echo lp-undone
""".trim() + "\n"
            // Touching the .ok marker stops the watcher from reopening. Failing to land is
            // reported but not fatal, since nothing public was closed yet.
            val landed = runCatching {
                controller.caps.runAdmin(s, undo, 30).out.contains("lp-undone")
            }.getOrDefault(false)
            return "The firewall on ${s.name} didn't show the private-network rule after it was added, " +
                "so nothing was closed." +
                if (landed) "" else " The undo timer on ${s.name} will tidy up by itself."
        }

        // the rule is real; now close public SSH
        progress("Closing SSH to the internet")
        // delete every public SSH rule (v4+v6) — renumber-safe
        val delScript = """
n=0; while [ ${'$'}n -lt 10 ]; do num=${'$'}(${'$'}S ufw status numbered | sed -nE "s/^\[ *([0-9]+)\] +(${f.port}(\/tcp)?|OpenSSH|SSH)( \(v6\))? +ALLOW( IN)? +Anywhere.*/\1/p" | head -1); [ -n "${'$'}num" ] || break; ${'$'}S ufw --force delete "${'$'}num" >/dev/null; n=${'$'}((n+1)); done
        """.trim()
        // Each pass re-reads the numbered list and deletes only the first match, because ufw
        // renumbers after every delete. It stops after 10 deletions or when nothing matches. This
        // run's output is not checked; the read that follows decides.
        controller.caps.runAdmin(
            s,
            "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"${'$'}(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n$delScript\necho closed\n",
            40,
        )

        progress("Checking again")
        // PROVE over the VPN (do NOT re-derive it): if it holds, the firewall allowed
        // SSH to the VPN and removing the public rule cannot have cut us off.
        val vpnOk = proveVpn(s)
        // The read goes over the VPN address because the public path may already be closed. gone
        // is false when that read fails.
        val after = read(via(s, vpn)); val gone = after != null && after.publicRules.isEmpty()
        if (!vpnOk || !gone) {
            val restored = undoNow(f, range, s, vpn)
            val why = if (!vpnOk) "SSH over the private network stopped working after the change"
                      else "The firewall didn't close SSH as asked"
            return if (restored) "$why, so SSH was opened again."
                   else "$why. SSH could not be opened again from here; the undo timer " +
                        "on ${s.name} opens it by itself within ${minutesWord(sec)}."
        }

        // Confirm only while well inside the undo delay: touch the marker over the VPN
        // and read what the watcher has recorded so far.
        val tooLate = controller.p.now() - armed > sec * 700L
        // tooLate is true once more than 70% of the undo delay has passed (sec * 700 ms). With sec
        // = 180 the cutoff is 126000 ms, which leaves margin before the watcher's own sleep ends.
        val confirmed = if (tooLate) null else runCatching {
            controller.caps.runAdmin(
                via(s, vpn),
                "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                    "if [ \"${'$'}(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                    "\$S touch /run/lp-sshclose-$id.ok && " +
                    "[ -e /run/lp-sshclose-$id.ok ] && echo lp-marker-ok\n" +
                    "${'$'}S cat /run/lp-sshclose-$id.status 2>/dev/null\n",
                30,
            ).out
        }.getOrNull()
        // Confirmation fails if the marker wasn't seen, or if the status file already says the
        // watcher reopened SSH. Either way public SSH is put back here.
        if (confirmed == null || !confirmed.contains("lp-marker-ok") ||
            confirmed.contains("reopened"))
        {
            val restored = undoNow(f, range, s, vpn)
            val why = if (tooLate)
                "Proving it took too long to be safe"
            else if (confirmed != null && confirmed.contains("reopened"))
                "The undo timer on ${s.name} had already opened SSH again"
            else "The change couldn't be confirmed on ${s.name}"
            return if (restored) "$why, so SSH is open again as it was."
                   else "$why. SSH could not be opened again from here; the undo timer " +
                        "on ${s.name} opens it by itself within ${minutesWord(sec)}."
        }

        // success — move future steps to the VPN address + remember how to undo
        val i = controller.servers.indexOfFirst { it.id == s.id }
        if (i >= 0) {
            controller.servers[i] = controller.servers[i].copy(host = vpn, route = "")
            controller.save()
        }
        // remember the old host, the public rule prefixes and the range added here, for reopen
        controller.updateSettings(controller.settings.copy(
            stepChoices = controller.settings.stepChoices +
                ("${s.id}:sshvpn-host" to orig) +
                ("${s.id}:sshvpn-rules" to f.publicTo.joinToString(" ")) +
                // the range this run added, if any
                ("${s.id}:sshvpn-added" to (if (f.vpnRule) "" else range)),
        ))
        controller.users.log(s, "Closed SSH to the internet (it works over the private network only)")
        // refresh facts to the new address
        val fresh = controller.servers.first { it.id == s.id }
        // Refresh facts against the server as now saved, which uses the VPN host.
        read(fresh)
        return null
    }

    /**
     * Reopen public SSH using facts from the pre-close read and the saved firewall
     * rules. If those facts are absent, read the live state first; failure to read
     * aborts before touching UFW. The SSH host address is moved back only after the
     * firewall itself has been reopened.
     */
    suspend fun reopen(s: Server): String? {
        // Cached facts may come from after close, with no public rules. Only port, ufw and vpnRule
        // carry over; the prefixes come from settings.
        val f = facts[s.id] ?: read(s) ?: return "Couldn't read ${s.name}'s firewall, so SSH was not opened."
        // restore the saved public rule prefixes; with none saved, reopenCommands falls
        // back to <port>/tcp
        val saved = (controller.settings.stepChoices["${s.id}:sshvpn-rules"] ?: "")
            .split(' ').filter { it.matches(Regex("([0-9]{1,5}(/tcp)?|OpenSSH|SSH)")) }
        // Only tokens like "22/tcp", "22", "OpenSSH" or "SSH" pass into the shell line. An empty
        // saved value splits to [""], which fails the pattern, so reopenCommands falls back to
        // <port>/tcp.
        val allows = reopenCommands(SshFacts(f.ufw, f.port, f.publicRules, f.vpnRule, saved), "\$S ")
            .replace(" >/dev/null 2>&1", " >/dev/null")
        val r = controller.caps.runAdmin(
            s,
            "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"${'$'}(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n$allows && echo reopened\n",
            30,
        )
        if (!r.out.contains("reopened")) return "Couldn't open SSH again."

        // host reset only after the firewall itself is open again
        controller.settings.stepChoices["${s.id}:sshvpn-host"]?.let { orig ->
            val i = controller.servers.indexOfFirst { it.id == s.id }
            // The host moves back as soon as the firewall commands report success, even if the
            // recheck below then fails.
            if (i >= 0) { controller.servers[i] = controller.servers[i].copy(host = orig); controller.save() }
        }
        val rechecked = read(s)
        if (rechecked == null || rechecked.publicRules.isEmpty()) {
            return "SSH was asked to open again, but the firewall on ${s.name} doesn't show it open. " +
                "Check it on the server."
        }

        // remove the VPN rule this app added, only now that public SSH shows open again
        val added = controller.settings.stepChoices["${s.id}:sshvpn-added"] ?: ""
        // A blank value means the VPN rule existed before close, so there is nothing of this app's
        // to prune.
        if (added.isBlank() || Cidr.parse(added) == null) return null
        val prune = """
PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
${'$'}S ufw delete allow from $added to any port ${f.port} proto tcp >/dev/null 2>&1; echo lp-tidied
""".trim() + "\n"
        val tidied = runCatching { controller.caps.runAdmin(s, prune, 30).out }.getOrDefault("")
        val seen = if (tidied.contains("lp-tidied")) runCatching { read(s) }.getOrNull() else null
        // The key is dropped whatever the prune outcome; a leftover rule is reported with the
        // command to remove it by hand.
        controller.updateSettings(controller.settings.copy(
            stepChoices = controller.settings.stepChoices - "${s.id}:sshvpn-added",
        ))
        if (seen == null || seen.vpnRule) {
            return "SSH is open again, but the extra rule for the private network ($added) could not " +
                "be taken away (${if (seen == null) "the firewall could not be read afterwards" else "it is still listed"}). " +
                "It does no harm; remove it with: ufw delete allow from $added to any port ${f.port} proto tcp"
        }
        return null
    }

    /** Put SSH back now, over whatever path works. */
    private suspend fun undoNow(f: SshFacts, range: String, s: Server, vpn: String): Boolean {
        // re-admit public access before dropping the VPN rule, in the same script
        val allows = reopenCommands(f, "\$S ")
        // The VPN rule is deleted only if it wasn't there before close, so a rule that already
        // existed stays.
        val del = if (!f.vpnRule) "; \$S ufw delete allow from $range to any port ${f.port} proto tcp >/dev/null 2>&1" else ""
        val script = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"${'$'}(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "$allows$del; echo reopened\n"
        // (1) over the private network — this is the path that works when the internet is closed
        val landed = runCatching {
            // The private network is tried first, because after the public rules are gone it may
            // be the only path that answers.
            controller.caps.runAdmin(via(s, vpn), script, 30).out.contains("reopened")
        }.getOrDefault(false)
        // (2) only if that path did not take, then attempt the public path
        val done = landed || runCatching {
            controller.caps.runAdmin(s, script, 30).out.contains("reopened")
        }.getOrDefault(false)
        if (!done) return false
        // Success needs a read that shows public rules again, over the VPN first, then the public
        // address.
        return (runCatching { read(via(s, vpn)) }.getOrNull() ?: runCatching { read(s) }.getOrNull())
            ?.publicRules?.isNotEmpty() == true
    }
}
