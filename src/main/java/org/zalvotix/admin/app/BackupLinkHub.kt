package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.server.Encrypt

/** In-app flow that adds a server as a LibreBackup source: it opens a one-time connection
 *  on the source, lets the Backup Server accept it, then asks for the first backup, with
 *  each step shown as progress. */
class BackupLinkHub(private val controller: Controller) {

    class LinkPlan(val sourceName: String, val problem: String?)

    val steps = mutableStateListOf<LinkStep>()
    var running by mutableStateOf(false)
    var message by mutableStateOf("")
    var lp by mutableStateOf<Server?>(null)
    var bs by mutableStateOf<Server?>(null)
    var name by mutableStateOf("")
    var plan by mutableStateOf<LinkPlan?>(null)

    /**
     * Three to forty characters in all: one letter or digit, one to thirty-eight letters, digits
     * or dashes, then one letter or digit, so a name never starts or ends with a dash.
     */
    private val NAME = Regex("[a-z0-9][a-z0-9-]{1,38}[a-z0-9]")
    private val RESERVED = setOf("add", "invite")

    /** Default source name, derived from the server's hostname. */
    fun sourceNameFor(s: Server): String {
        val raw = Encrypt.hostnameFor(s.name).lowercase(Locale.ROOT)
        /**
         * For example, "Web.Example" becomes "webexample". Dots and other marks are dropped, and
         * edge dashes are trimmed before the cut to forty.
         */
        var n = raw.filter { it.isLetterOrDigit() || it == '-' }.trim('-').take(40)
        /**
         * A short result is padded to the regex minimum, so "ab" becomes "abx".
         */
        if (n.length < 3) n = n.padEnd(3, 'x')
        return if (n in RESERVED) "$n-server" else n
    }

    fun open(lpServer: Server, bsServer: Server) {
        lp = lpServer; bs = bsServer
        name = sourceNameFor(lpServer)
        steps.clear(); message = ""; plan = null
    }
    fun close() { lp = null; bs = null; steps.clear(); message = ""; plan = null }

    fun preview(): LinkPlan {
        val n = name.trim()
        val err = if (!NAME.matches(n) || n in RESERVED)
            "The name must be 3 to 40 lowercase letters, digits or dashes." else null
        return LinkPlan(n, err).also { plan = it }
    }

    private fun step(id: String): LinkStep = steps.first { it.id == id }
    private fun fail(id: String, why: String): String {
        step(id).state = LinkStep.State.FAILED; step(id).note = why
        // Steps that never started are marked skipped, so no step stays waiting after a failure.
        steps.filter { it.state == LinkStep.State.WAITING }.forEach { it.state = LinkStep.State.SKIPPED }
        message = why + leftOver(); return message
    }
    private fun leftOver(): String {
        // The cleanup step is left out because it only undoes work and is not a result.
        val done = steps.filter { it.state == LinkStep.State.DONE && it.id != "close" }.map { it.title }
        return if (done.isEmpty()) "" else " Already done: " + done.joinToString("; ") + "."
    }
    /**
     * Runs the CLI as the CHECK_USER named in the zalvotix script when that differs from the
     * login. Stdin is /dev/null so a prompt can't hang the call, and stderr is merged so errors
     * reach the parsed output. Exit 127 with "lp-no-cli" means the CLI is missing.
     */
    private fun asManager(words: String): String =
        "lp=\$(command -v zalvotix) || { echo lp-no-cli; exit 127; }\n" +
        "mgr=\$(sed -n 's/^CHECK_USER=\"\\([^\"]*\\)\".*/\\1/p' \"\$lp\" | head -1)\n" +
        "if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- timeout 60 zalvotix $words </dev/null 2>&1; " +
        "else sudo -n runuser -u \"\$mgr\" -- timeout 60 zalvotix $words </dev/null 2>&1; fi\n" +
        "else timeout 60 zalvotix $words </dev/null 2>&1; fi\n"

    /** The source's own IP plus the port of its paired address, used as a fallback
     *  address for the Backup Server. */
    private fun ownAddress(s: Server): String? {
        val ip = controller.dnsWanted.ipOf(s) ?: return null
        val port = s.paired?.addresses.orEmpty()
            .firstNotNullOfOrNull { it.substringAfter("://").substringBefore('/').substringAfterLast(':', "").toIntOrNull() }
            ?: return null
        return "$ip:$port"
    }

    /** Best-effort: allow exactly the Backup Server's address on those ports. Never fatal. */
    private suspend fun openFirewall(l: Server, b: Server, addresses: List<String>) {
        // Only a dotted IPv4 address gets a rule. Otherwise the firewall is left unchanged.
        val ip = controller.dnsWanted.ipOf(b)?.takeIf { it.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}")) } ?: return
        val ports = addresses.mapNotNull { it.substringAfterLast(':', "").toIntOrNull() }.distinct()
        for (p in ports) runCatching {
            controller.caps.run(l, HEAD + asManager("firewall rule add --owner librebackup " +
                "--label 'LibreBackup ${b.name.filter { it.isLetterOrDigit() || it==' ' }}' " +
                "'allow tcp $p from $ip'"), 90)
        }
    }

    /** Best-effort close of the open connection; failures are ignored. */
    private suspend fun closeConnection(l: Server) {
        runCatching {
            controller.caps.run(l, HEAD + asManager("backupserver connect close --json"), 60)
        }
    }

    /** Run the whole flow. Returns null on success. */
    suspend fun run(): String? {
        if (running) return "Already linking."
        val l = lp ?: return "No server."; val b = bs ?: return "No server."
        // A plan from an earlier preview is reused. Without one, the current name is checked now.
        val p = plan ?: preview(); p.problem?.let { return it }
        if (!controller.hasSsh(l) || !controller.hasSsh(b)) return "Both servers need an SSH login here."
        val capsL = controller.caps.of(l)
        if (capsL?.basic == true) return "${l.name} doesn't run ZalvoTix, so it can't be added this way."
        if (capsL?.canAct == false && !capsL.sudoNote.isNullOrBlank()) return capsL.sudoNote!!
        running = true; message = ""
        controller.p.log("backup pairing: starting ${l.name} -> ${b.name}")

        steps.clear()
        steps += LinkStep("open", "Open the connection on ${l.name}")
        steps += LinkStep("accept", "${b.name} connects to ${l.name}")
        steps += LinkStep("first", "Ask for the first backup")

        var opened = false; var accepted = false
        try {
        // 1. Open a one-time connection on the source.
        step("open").state = LinkStep.State.WORKING
        val so = controller.caps.run(l, HEAD + asManager(
            "backupserver connect open --json --minutes 10"), 90)
        // 255 is the exit code ssh itself uses when the connection fails.
        if (so.exit == 255) return fail("open", "Couldn't reach ${l.name} over SSH.")
        val (info0, wrong) = LinkRead.opened(so.out)
        if (info0 == null) return fail("open", wrong ?: "${l.name} didn't open the connection.")
        opened = true
        step("open").state = LinkStep.State.DONE
        step("open").note = "A one-time code, valid for ten minutes"

        val info = info0
        val addresses0 = info.addresses.ifEmpty { listOfNotNull(ownAddress(l)) }
        if (addresses0.isEmpty()) return fail("accept", "${l.name} gave no address a Backup Server can reach, and the app doesn't know its public address.")
        openFirewall(l, b, addresses0)

        // 2. The Backup Server connects to one of the source's addresses. At most four
        // are tried; "unreachable" moves on to the next one, every other answer ends it.
        step("accept").state = LinkStep.State.WORKING
        var res: AcceptResult? = null
        val limit = 4
        for ((i, addr) in addresses0.take(limit).withIndex()) {
            step("accept").note = if (addresses0.size > 1)
                "Trying ${i + 1} of ${minOf(limit, addresses0.size)}" else ""
            val sa = controller.caps.run(b, HEAD + """
                ${'$'}S librebackup source accept '${p.sourceName}' --address '${addr.replace("'", "'\\''")}' --code '${info.code.replace("'", "'\\''")}' --fingerprint 'SHA256:${info.fingerprint.replace("'", "'\\''")}' --link auto --json 2>&1
            """.trimIndent() + "\n", 150)
            if (sa.exit == 255) return fail("accept", "Couldn't reach ${b.name} over SSH.")
            res = LinkRead.accept(sa.exit, sa.out)
            if (res.ok || res.errorCode != "unreachable") break
        }
        res = res ?: return fail("accept", "${b.name} didn't answer.")
        if (!res.ok) return fail("accept", LinkRead.words(res, l.name, b.name, p.sourceName))
        accepted = true
        step("accept").state = LinkStep.State.DONE
        step("accept").note = "Added as ${p.sourceName}"

        // 3. First backup.
        step("first").state = LinkStep.State.WORKING
        val err = controller.backupServers.backUpNow(b, p.sourceName)
        // A failed first-backup request does not undo the link, and run still returns null.
        if (err != null) { step("first").state = LinkStep.State.FAILED; step("first").note = err }
        else { step("first").state = LinkStep.State.DONE; step("first").note = "It starts within two minutes" }

        controller.users.log(l, "Added to LibreBackup ${b.name} as ${p.sourceName}")
        message = if (err == null) "${l.name} is added to ${b.name} and its first backup starts within two minutes."
                  else "${l.name} is added to ${b.name}, but the first backup could not be asked for ($err). It is not backed up yet."
        return null
        } finally {
        // A code that was never accepted must not stay open — success OR failure OR throw.
        if (opened && !accepted) {
            val st = LinkStep("close", "Close the connection"); steps += st
            st.state = LinkStep.State.WORKING
            withContext(NonCancellable) { closeConnection(l) }; st.state = LinkStep.State.DONE
        }
        running = false
        // Runs on every exit, so the Backup Server's list reflects a partial link too.
        controller.backupServers.refresh(b)      // the new source (or the interrupted state) shows up
        }
    }
    // Fixed PATH and locale; $S is "sudo -n" unless the login is already root.
    private val HEAD = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
        "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n"
}
