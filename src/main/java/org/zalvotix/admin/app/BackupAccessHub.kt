package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.Server

/**
 * A backup server's own setup and access, driving its `librebackup` CLI over SSH.
 *  - the access already granted, read in one call and shown under that server;
 *  - REOPENING the first-run setup window;
 *  - putting the panel on the HOME NETWORK at a given address;
 *  - disconnecting one LibreBackup source: `backupserver unpair --yes` on the
 *    source, then `librebackup source remove <name>` on the destination.
 */
class BackupAccessHub(private val c: Controller) {
    /** The access and setup-window state per backup server. */
    val views = mutableStateMapOf<String, AccessView>()

    /** The two steps of one disconnect. */
    val steps = mutableStateListOf<LinkStep>()
    var running by mutableStateOf(false)
    var message by mutableStateOf("")
    var finished by mutableStateOf(false)

    /** Backup names that `librebackup source remove` is allowed to get. */
    private val NAME = Regex("[a-z0-9][a-z0-9-]{1,38}[a-z0-9]")

    private fun need(s: Server): String? = when {
        !c.hasSsh(s) -> "Needs an SSH login: add one in Edit."
        c.caps.of(s)?.canAct == false -> c.caps.of(s)?.sudoNote ?: "This login can't change things."
        else -> null
    }

    // ----- the whole read: links + whether setup is still open + the LAN address, ONE call. -----

    /** The last non-blank output line other than the exit-code marker, for a short note. */
    private fun lastLine(out: String): String? = plainText(out).lineSequence()
        .map { it.trim() }.filter { it.isNotBlank() && !it.startsWith("bs-rc") }.lastOrNull()?.take(160)

    /** Each section in its own marked block, so one can be missing without moving the others. */
    private val READ: String = fun(): String {
        val l = '$'
        return """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${l}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
echo '@@access'; ${l}S librebackup access show 2>&1
echo '@@conf'; ${l}S grep -E '^(SETUP_COMPLETE|SETUP_EXPIRES|SETUP_BIND_WEB)=' /etc/backupserver/backupserver.conf 2>/dev/null
echo '@@lan'; ip -4 route get 1.1.1.1 2>/dev/null | sed -n 's/.* src \([0-9.]*\).*/\1/p' | head -1
echo '@@end'
"""
    }()

    suspend fun read(s: Server) {
        val keep = views[s.id]
        views[s.id] = AccessView(read = keep?.read, busy = true, window = keep?.window)
        val r = c.caps.runAdmin(s, READ, 40)
        val parsed = if (r.exit == 255) null else AccessRead.parse(r.out)
        views[s.id] = if (parsed != null) AccessView(read = parsed, window = keep?.window)
        else AccessView(
            read = keep?.read,
            busy = false,
            message = if (r.exit == 255) "Couldn't reach ${s.name} over SSH."
                   else "${s.name} didn't answer. It may need a newer LibreBackup.",
            bad = true,
            window = keep?.window,
        )
    }

    // ----- reopen the first-run setup window -----

    /** Open the setup wizard again and keep the details of the new setup window in the view. */
    suspend fun reopen(s: Server) {
        need(s)?.let { views[s.id] = AccessView(read = views[s.id]?.read, message = it, bad = true); return }
        val keep = views[s.id]?.read
        views[s.id] = AccessView(read = keep, busy = true)
        val r = c.caps.runAdmin(
            s,
            """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
${'$'}S librebackup setup reopen 2>&1; echo "bs-rc=${'$'}?"
""",
            60,
        )
        val out = plainText(r.out)
        val rc = markedRc(out, "bs-rc")
        if (rc != 0) {
            views[s.id] = AccessView(read = keep, message = lastLine(out) ?: "${s.name} didn't open the setup window.", bad = true)
            return
        }
        val w = SetupWindow(
            reopenField(out, "Setup wizard"),
            reopenField(out, "Setup code"),
            reopenField(out, "Certificate SHA-256"),
            reopenField(out, "Open until"),
        )
        c.users.log(s, "Opened the LibreBackup setup window again")
        views[s.id] = AccessView(read = keep, message = "The setup window is open again.", window = w)
        read(s)
    }

    // ----- put the panel on the home network -----

    /** Open the panel on this address. [lan] is the server's address on the HOME network. */
    suspend fun switchToHome(s: Server, lan: String) {
        need(s)?.let { views[s.id] = AccessView(read = views[s.id]?.read, message = it, bad = true); return }
        if (!AccessRead.validAddress(lan)) {
            views[s.id] = AccessView(read = views[s.id]?.read, message = "Type this server's address on your home network, like 192.168.1.20.", bad = true); return
        }
        val keep = views[s.id]?.read
        views[s.id] = AccessView(read = keep, busy = true)
        val r = c.caps.runAdmin(
            s,
            """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
${'$'}S librebackup access set local --lan-address ${lan.trim()} 2>&1; echo "bs-rc=${'$'}?"
""",
            120,
        )
        val out = plainText(r.out)
        val rc = markedRc(out, "bs-rc")
        if (rc != 0) {
            views[s.id] = AccessView(read = keep, message = lastLine(out) ?: "${s.name} didn't change.", bad = true)
            return
        }
        c.users.log(s, "Put the LibreBackup panel on the home network")
        views[s.id] = AccessView(read = keep, message = "The panel is on the home network at ${lan.trim()} now.")
        read(s)
    }

    // ----- disconnect one source -----

    fun leave(s: Server) { views.remove(s.id) }

    fun resetDisconnect() { steps.clear(); message = ""; finished = false }

    private fun finishDisconnect(lp: Server, bs: Server) { running = false; finished = true; c.backupServers.refresh(bs); c.check(lp) }

    /** Disconnect ONE LibreBackup source from [bs]: `backupserver unpair --yes` on the
     *  source, then drop it on the destination with `librebackup source remove`. The
     *  backups already made stay on the destination. */
    suspend fun disconnect(lp: Server, bs: Server, name: String): String? {
        if (running) return "Already disconnecting."
        if (!NAME.matches(name)) return "The backup name isn't one this can remove."
        if (!c.hasSsh(lp) || !c.hasSsh(bs)) return "Both servers need an SSH login here."
        running = true; finished = false; message = ""
        steps.clear()
        steps.add(LinkStep("unpair", "Stop backing up from ${lp.name}"))
        steps.add(LinkStep("remove", "Take ${lp.name} off ${bs.name}"))
        val un = steps[0]; val rm = steps[1]
        try {
            // 1, the source first.
            un.state = LinkStep.State.WORKING
            val o = c.health.lp(lp, *arrayOf("backupserver", "unpair", "--yes"), timeoutSec = 120)
            val out = plainText(o.out)
            val err = when {
                out.contains("lp-no-cli") -> "ZalvoTix isn't on ${lp.name}."
                o.exit == 255 -> "Couldn't reach ${lp.name} over SSH."
                o.timedOut || o.exit == 124 -> "${lp.name} took too long."
                out.contains("run it in a terminal") || out.contains("Unknown option") ->
                    "${lp.name} needs a newer ZalvoTix to do this from the app. Update it first."
                o.exit != 0 -> lastLine(out) ?: "${lp.name} didn't disconnect."
                else -> null
            }
            if (err != null) {
                un.state = LinkStep.State.FAILED; un.note = err
                rm.state = LinkStep.State.SKIPPED
                message = "$err Nothing was changed."; return message
            }
            un.state = LinkStep.State.DONE; un.note = if (out.contains("not paired")) "It wasn't paired" else "No backups were deleted"
            // 2, the destination, then its sink service is restarted.
            rm.state = LinkStep.State.WORKING
            val r = c.caps.runAdmin(
                bs,
                """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
${'$'}S librebackup source remove '$name' 2>&1; echo "bs-rc=${'$'}?"
${'$'}S systemctl restart backupsink >/dev/null 2>&1; echo restarted
""",
                90,
            )
            val backOut = plainText(r.out)
            val rc = markedRc(backOut, "bs-rc")
            if (r.exit == 255 || rc != 0) {
                val why = if (r.exit == 255) "Couldn't reach ${bs.name} over SSH." else lastLine(backOut.substringBefore("bs-rc=")) ?: "${bs.name} didn't remove it."
                rm.state = LinkStep.State.FAILED; rm.note = why
                message = "${lp.name} no longer backs up to ${bs.name}, but $name is still listed on ${bs.name}: $why Remove it there with: librebackup source remove $name"
                return message
            }
            rm.state = LinkStep.State.DONE; rm.note = "Its backups stay on ${bs.name}"
            c.users.log(lp, "Disconnected from LibreBackup ${bs.name}")
            message = "${lp.name} is disconnected from ${bs.name}. The backups already made stay on ${bs.name}."
            return null
        } finally {
            finishDisconnect(lp, bs)
        }
    }

    private fun reopenField(t: String, label: String) = Regex("(?m)^" + label + ":\\s*(.+)\$").find(t)?.groupValues?.get(1)?.trim().orEmpty()
}
