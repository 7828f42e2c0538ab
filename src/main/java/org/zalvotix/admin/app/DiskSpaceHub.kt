package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/** Disk space on one server at a time: measuring it, clearing what is safe to clear, and the
 *  distro's own automatic clean-up settings. The commands are built and read by [DiskCli]. */
class DiskSpaceHub(private val c: Controller) {

    /** What is on the disk now and what could be let go, one server. */
    val views = mutableStateMapOf<String, DiskView>()

    /** The disk being cleaned, one server, and what it is doing. */
    val steps = mutableStateMapOf<String, String>()

    /** What the last clear freed, one server, summed from the counts each clean-up hands back. */
    val cleared = mutableStateMapOf<String, Long>()

    /** A clear or a change that did not fully go through, one server. */
    val notes = mutableStateMapOf<String, String>()

    /** Switching the automatic clean-up on or off, one flip at a time. */
    var autoBusy by mutableStateOf(false); private set

    fun view(id: String): DiskView? = views[id]

    fun cleaning(id: String): Boolean = steps.containsKey(id)

    val sheet = mutableStateMapOf<String, String>()

    var sure by mutableStateOf(false)

    // Saving one of the bigger items' settings, one change at a time.
    var biggerBusy by mutableStateOf(false); private set

    // Servers whose view was put in through [show]; refresh leaves these alone.
    private val pinned = HashSet<String>()

    /** Open what is on a server's disk, and measure it.

     Leaving this screen does not stop the measuring: what was found stays for the next visit. */
    fun open(s: Server) {
        c.screen = Screen.DiskSpace(s.id)
        // What a clear found out is about the last thing done here and not this one.
        cleared.remove(s.id); notes.remove(s.id)
        refresh(s)
    }

    /** Measure what is on a server's disk and what could be let go, then run [then].
     A server whose view was put in through [show] is left as it is. */
    fun refresh(s: Server, then: () -> Unit = {}) {
        // A pinned server is not measured, and then is never called for it.
        if (s.id in pinned) return
        // Only a server with no view yet shows as loading. An existing view stays on screen while
        // the new reading runs.
        if (views[s.id] == null) views[s.id] = DiskView(DiskPhase.LOADING)
        c.scope.launch {
            read(s)
            then()
        }
    }

    /** Measure one server's disk now and put what comes back in its entry. Unlike [refresh],
     *  this never marks the entry as loading first. */
    internal suspend fun read(s: Server) {
        val o = cmd(s, DiskCli.usageArgs(), 300)
        // When usage cannot be read, the two lists are not asked for. A dropped connection shows
        // as FAILED with a message; any other unreadable answer shows as OLD.
        val u = DiskCli.usage(o.out) ?: run {
            views[s.id] = if (o.dropped) DiskView(DiskPhase.FAILED,
                message = s.name + " didn't answer. Check that it is on, then try again.")
            else DiskView(DiskPhase.OLD)
            return
        }
        // The safe clean-ups and the bigger items are asked for too.
        val cl = cmd(s, DiskCli.listArgs(), 300)
        // A list that cannot be read becomes empty rather than failing the whole view.
        val safe = DiskCli.safeList(cl.out) ?: emptyList()
        val b = cmd(s, DiskCli.biggerArgs(), 300)
        views[s.id] = DiskView(DiskPhase.READY, u, safe, DiskCli.bigger(b.out) ?: emptyList())
    }

    /** Set how one of the bigger items cleans itself up.
     *
     * A mode not in [DiskCli.MODES] is not sent. */
    fun setBiggerMode(s: Server, b: BiggerItem, mode: String) {
        if (mode !in DiskCli.MODES) return
        setBigger(s, b.autoSetting, mode)
    }

    /** How much of something that deletes itself to keep, a whole number of whatever it counts in. */
    fun setBiggerKeep(s: Server, b: BiggerItem, n: Int) {
        setBigger(s, b.keepSetting, n.toString())
    }

    /** Clear one bigger item the way a safe one is cleared, if it can be done and nothing blocks it. */
    fun doBigger(s: Server, b: BiggerItem) {
        if (!b.canDo || b.blockedWhy.isNotBlank()) return
        clear(s, listOf(CleanItem(b.id, b.title, b.line, b.savingBytes, b.why)))
    }

    /** Write one setting on the server, one change at a time, and measure again once it is saved.
     *
     * A setting that could not be saved is said in [notes]. */
    private fun setBigger(s: Server, key: String, value: String) {
        val args = DiskCli.settingArgs(key, value) ?: return
        // Checked after the arguments are built, so a setting DiskCli refuses returns without
        // touching the busy flag.
        if (biggerBusy) return
        biggerBusy = true
        notes.remove(s.id)
        c.scope.launch {
            try {
                val r = cmd(s, args, 120)
                if (r.dropped || r.run == null || r.run.exit != 0) {
                    notes[s.id] = "The choice could not be saved. Try again."
                    return@launch
                }
                // The flag stays set until the re-measure finishes, so the next change sees the
                // saved value.
                read(s)
            } finally { biggerBusy = false }
        }
    }

    /** The first bigger item that cleans itself up automatically, can be switched, and has not
     *  been noted yet for this server. */
    fun autoNote(s: Server): BiggerItem? = views[s.id]?.takeIf { it.phase == DiskPhase.READY }
        ?.bigger?.firstOrNull { it.auto && it.canSwitch &&
            s.id + ":" + it.id !in c.settings.diskAutoNoted }

    /** Remember that the note about this item was shown for this server. */
    fun autoNoted(s: Server, b: BiggerItem) {
        val k = s.id + ":" + b.id
        // Settings are only written when the key is new.
        if (k !in c.settings.diskAutoNoted)
            c.updateSettings(c.settings.copy(diskAutoNoted = c.settings.diskAutoNoted + k))
    }

    /** Clear all of one server's safe clean-up options. They run in turn, and the disk is
     *  measured again afterwards. */
    fun clearAll(s: Server) {
        // With no view or nothing safe listed, no steps entry is made and nothing is said.
        val safe = views[s.id]?.safe ?: return
        if (safe.isEmpty()) return
        clear(s, safe)
    }

    /** Clear one named safe option on one server. */
    fun clearOne(s: Server, id: String) {
        val item = views[s.id]?.safe?.firstOrNull { it.id == id } ?: return
        clear(s, listOf(item))
    }

    /** Clear the given options on one server, in turn, then say what that came to. */
    private fun clear(s: Server, items: List<CleanItem>) {
        // The steps entry works as the per-server lock. A second clear on the same server is
        // dropped while one runs, but other servers can clear at the same time.
        if (cleaning(s.id)) return
        steps[s.id] = "Starting"; notes.remove(s.id); cleared.remove(s.id)
        // Copied before the launch so the coroutine uses these values throughout.
        val id = s.id
        val name = s.name
        c.scope.launch {
            var freed = 0L
            var failures = 0
            // Clean-ups that never answered: not known to have worked or failed, so counted apart.
            var unverified = 0
            // Taken before the re-measure replaces the view, so the message can compare the before
            // and after percentages.
            val before = views[id]?.usage?.usedPercent
            try {
                for (item in items) {
                    // For example, "Temp files" reads as "Clearing temp files".
                    steps[id] = "Clearing " + item.title.replaceFirstChar { it.lowercase() }
                    // Each item gets up to 1,800 seconds, and the call 1,815.
                    val o = cmd(s, DiskCli.cleanArgs(item.id), 1_800)
                    // Unreadable output does not stop the loop. The item counts as unverified and
                    // the next one still runs.
                    val results = DiskCli.cleaned(o.out) ?: run { unverified++; continue }
                    for (r in results) when (r.status) {
                        "done" -> freed += r.freedBytes
                        "failed", "refused" -> failures++
                    }
                }
                // Measure the disk again so the result says what is there now.
                steps[id] = "Measuring the disk again"
                read(s)
            } finally {
                // Removed in finally so cleaning() turns false even if a command or the re-measure
                // throws. In that case nothing below runs, and no total or message is set.
                steps.remove(id)
            }

            cleared[id] = freed
            val after = views[id]?.usage?.usedPercent
            val freshened = if (after != null)
                " The disk now shows " + after + "% used" +
                    (if (before != null) " (it was " + before + "%)" else "") + "." else
                " The disk could not be measured again."
            // Only the unverified sentence carries the before-and-after reading.
            if (failures > 0 || unverified > 0) notes[id] = buildList<String> {
                if (failures > 0) add(
                    if (failures == 1) "One thing could not be cleared."
                    else "$failures things could not be cleared.")
                if (unverified > 0) add(
                    (if (unverified == 1) "One clean-up" else "$unverified clean-ups") +
                        " didn't answer, so it isn't known whether it finished." + freshened)
            }.joinToString(" ")
            // A clean-up that did not answer is not reported as one that worked.
            val said =
                if (unverified > 0) "$name didn't confirm the clean-up." + freshened +
                    (if (freed > 0) " " + DiskCli.words(freed) + " was reported cleared." else "")
                else if (freed > 0) "Cleared " + DiskCli.words(freed) + " on " + name + "."
                else if (failures > 0) "Nothing could be cleared on " + name + "."
                else "Nothing needed clearing on " + name + "."
            // The flag is true when anything failed or did not answer.
            c.say(said, failures > 0 || unverified > 0)
        }
    }

    /** Switch the distro's own automatic clean-up on or off.
     *
     * What is shown changes only once the server has confirmed it, and one change runs at a time. */
    fun setAuto(s: Server, on: Boolean) {
        val cur = views[s.id] ?: return
        // autoBusy is one flag for all servers, so a switch on one server blocks switching on
        // every other until it finishes.
        if (cur.phase != DiskPhase.READY || autoBusy) return
        // Already on is not switched on again.
        if (cur.usage?.autoOn == on) return
        autoBusy = true; notes.remove(s.id)
        c.scope.launch {
            try {
                val r = cmd(s, DiskCli.autoArgs(on), 120)
                if (r.dropped || r.run == null || r.run.exit != 0) {
                    notes[s.id] = "The choice could not be saved. Try again."
                    return@launch
                }
                // Only the switch changes; the measured figures are carried over.
                val latest = views[s.id] ?: cur
                val u = latest.usage
                // Built from the view as it is now. The figures are copied over
                // and only autoOn takes the new value.
                views[s.id] = DiskView(latest.phase,
                    u?.let { DiskUsage(it.totalBytes, it.usedBytes, it.freeBytes, it.usedPercent,
                        it.groups, on, it.autoPercent) },
                    latest.safe, latest.bigger)
            } finally { autoBusy = false }
        }
    }

    /** Whatever this server's disk is doing right now, as a task like those the tasks
     *  rail counts, or nothing when it is doing nothing. */
    fun running(s: Server): Controller.RunningTask? =
        steps[s.id]?.let { Controller.RunningTask(
            "disk:" + s.id, s.id, "Clearing space on " + s.name, it) }

    /** The login to do this as: the root target where the server's own user is not root and
     *  root is known to work, otherwise the server as it is. */
    private fun login(s: Server): Server =
        if (s.sshUser != "root" && c.caps.rootOk[s.id] == true) c.caps.rootTarget(s) else s

    private class Out(val run: RunResult?, val out: String, val dropped: Boolean)
    /** Put a view straight in, without asking the server, and keep [refresh] from replacing it. */
    internal fun show(id: String, v: DiskView) { views[id] = v; pinned.add(id) }

    /** One disk command, as a single script run; the call gets 15 seconds more than the command. */
    private suspend fun cmd(s: Server, args: List<String>, timeoutSec: Int): Out {
        val t = login(s)
        // The call blocks, so it runs on the io dispatcher. The timeout in milliseconds covers the
        // script plus 15 seconds; for example, 300 becomes 315,000.
        val r = withContext(c.p.io) {
            c.ssh.run(SshCall(
                to = SshTo.OfServer(t),
                who = c.bank.who(t),
                command = "sh -s",
                stdin = MoveCli.script(args, timeoutSec),
                timeoutMs = (timeoutSec + 15) * 1000,
            ))
        }
        // Exit code 255 is what ssh itself returns when the connection fails, so that and a
        // timeout count as the server not answering. Any other non-zero exit is the command's own
        // failure and leaves dropped false.
        return Out(r, r.out, r.exit == 255 || r.timedOut)
    }
}
