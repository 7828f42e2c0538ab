package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.health.KeyAge
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.ssh.KeyComment
import org.zalvotix.admin.ssh.SshKeys

/**
 * Replacing this device's SSH key on the servers it is enrolled on.
 *
 * The change has a rollback built in: the replacement is added to every
 * server and proved against them all BEFORE the old key comes off anything.
 * If any server refuses the new key, everything that took it is put back and
 * the old key stays.
 *
 * One alert for the whole job, not one per server.
 */
class SshRefreshHub(private val c: Controller) {
    val steps = mutableStateListOf<Step>()
    var running by mutableStateOf(false)
    var message by mutableStateOf("")

    private fun me(): EnrolledDevice? = c.enroll.me()
    fun days(): Int = c.keyRefresh.days()

    /**
     * The step mode is stored per device under `sshkey:<id>`. Without an entry
     * it is AUTO, so a key older than a year is replaced on its own.
     */
    private fun modeKey(d: EnrolledDevice) = "sshkey:${d.id}"
    /**
     * A missing entry and a stored name that matches no StepMode both give AUTO.
     */
    fun mode(d: EnrolledDevice): StepMode =
        c.settings.stepModes[modeKey(d)]?.let { v -> StepMode.values().firstOrNull { it.name == v } }
            ?: StepMode.AUTO

    fun setMode(d: EnrolledDevice, m: StepMode) {
        c.updateSettings(c.settings.copy(stepModes = c.settings.stepModes + (modeKey(d) to m.name)))
    }

    fun isThisDevice(d: EnrolledDevice): Boolean = d.id == c.enroll.deviceId()

    /** When the device's SSH key last changed, or when it was made if no
     * change is recorded. */
    private fun since(d: EnrolledDevice): Long = if (d.sshChangedAt > 0) d.sshChangedAt else d.at

    fun due(d: EnrolledDevice): Boolean {
        val s = since(d)
        // Zero means no time is recorded, so the device is never due. With days() = 90 the limit
        // is 90 × 86_400_000 = 7_776_000_000 ms; Int times Long is computed as Long.
        return s > 0 && c.p.now() - s > days() * 86_400_000L
    }

    /**
     * Overdue by a year, and the device is set to replace its key on its own.
     */
    fun autoDue(d: EnrolledDevice): Boolean {
        if (mode(d) != StepMode.AUTO) return false
        val s = since(d)
        // 365 × 86_400_000 = 31_536_000_000 ms, and exactly that age is not yet due.
        return s > 0 && (c.p.now() - s) > 365L * 86_400_000L
    }

    /** What is happening with this device's key, in one line. */
    fun status(d: EnrolledDevice): String = when {
        // A pending request takes precedence over every age-based status.
        d.refreshRequestedAt > 0 && !isThisDevice(d) ->
            "Waiting for ${d.name}"
        d.refreshRequestedAt > 0 -> {
            val who = d.refreshRequestedBy.ifBlank { "another device" }
            "Refresh requested by $who"
        }
        // AUTO devices are not shown as due here; autoDue handles them with its own one-year
        // limit.
        mode(d) != StepMode.AUTO && due(d) ->
            "Due for a refresh"
        d.sshChangedAt > 0 ->
            "Refreshed ${KeyAge.ago(d.sshChangedAt, c.p.now())}"
        d.at > 0 -> "Made ${KeyAge.ago(d.at, c.p.now())}, not refreshed since"
        else -> "Not recorded"
    }

    private fun save(d: EnrolledDevice) {
        val s = c.settings
        // The device is replaced by id; if no entry has that id, the list is unchanged.
        c.updateSettings(s.copy(enrolled = s.enrolled.map { if (it.id == d.id) d else it }))
    }

    /**
     * Asks another device to replace its key the next time its app runs.
     * Does nothing for this device.
     */
    fun request(d: EnrolledDevice) {
        if (isThisDevice(d)) return
        // The requester's name is stored so that tick on that device can tell the requester, once,
        // when the refresh has happened.
        save(d.copy(refreshRequestedAt = c.p.now(), refreshRequestedBy = c.enroll.deviceName()))
        c.say("Asked ${d.name} to refresh its SSH key. It does it the next time its app runs.")
    }

    /**
     * The script that adds the key line, or null when the line is refused.
     */
    private fun addScript(line: String): String? = c.keys.addScript(line)

    /**
     * Replaces this device's key on every server it is on.
     *
     * ADD this device as a separate key first, prove it on every server, switch
     * the identity over, and only then take the old key off. So the old key is
     * not revoked before the new one is proved. If anything fails, the new key is
     * removed again and the old one kept.
     *
     * @return null on success, or a reason.
     */
    suspend fun refresh(why: String = ""): String? {
        // Set below and cleared in finally, so a second call during a run is refused.
        if (running) return "A refresh is already running."
        val d = me() ?: return "This device isn't enrolled on any server yet."
        if (!c.p.device.perServerKeys) {
            return "This phone's SSH key is kept in its secure storage and isn't replaced here."
        }

        // Unknown server ids are dropped, and so are servers without SSH.
        val servers = d.servers.mapNotNull { id -> c.servers.firstOrNull { it.id == id } }
            .filter { c.hasSsh(it) }
        if (servers.isEmpty()) return "No server has this device's key."

        // If one cannot be reached, stop straight away: nothing has changed yet.
        val offline = servers.filter { c.reach[it.id] != Reach.ONLINE }
        // Reachability is checked before any change, so an offline server means nothing was
        // touched.
        if (offline.isNotEmpty()) {
            return "Can't refresh yet: ${offline.joinToString(", ") { it.name }} " +
                (if (offline.size == 1) "isn't" else "aren't") + " reachable right now. Nothing was changed."
        }

        // Without a stored public line, the one held by enrollment is used; an empty result fails
        // to parse below.
        val oldPub = d.sshPublic.ifBlank { c.enroll.devicePublic(false).orEmpty() }
        val oldWho = c.enroll.deviceWhoPublic() ?: return "This device's key is missing."
        val oldKey = KeyFacts.parsePub(oldPub, c.p.crypto)
            ?: return "This device's key looks wrong."

        running = true
        message = ""
        // One step per server, in the same order, so steps[i] always belongs to servers[i].
        steps.clear(); servers.forEach { steps.add(Step(it)) }
        c.notices.tell("Refreshing this device's SSH key.", "Open terminals keep running." + if (why.isBlank()) "" else " ($why)")

        try {
            // ADD: a fresh, separate key. The old one is left in place and still works.
            val newPair = SshKeys.generateLabelled(c.p.crypto) { fp ->
                KeyComment.make(
                    app = "zalvotix-app",
                    person = c.servers.firstNotNullOfOrNull { it.paired?.person },
                    device = d.name,
                    fingerprint = fp)
            }
            val newKey = KeyFacts.parsePub(newPair.publicLine, c.p.crypto)
                ?: return "The new key looks wrong."
            val newWho = SshWho.Pem(newPair.privatePem)

            val added = mutableListOf<Server>()
            // 1. Add the new key everywhere, and prove it works, before anything changes.
            for ((i, s) in servers.withIndex()) {
                steps[i].state = RefreshStep.State.WORKING
                val script = addScript(newPair.publicLine) ?: return fail("The new key looks wrong.")

                // The key only counts as added when the output has LIBREADMIN_OK.
                val r = withContext(c.p.io) {
                    runCatching { c.ssh.run(SshCall(
                    to = SshTo.OfServer(s), who = oldWho, command = "sh -s", stdin = script, timeoutMs = 40_000)) }.getOrNull()
                }

                // Only the output marker is checked here, not the exit code.
                if (r == null || !r.out.contains("LIBREADMIN_OK")) {
                    steps[i].state = RefreshStep.State.FAILED
                    steps[i].note = "${s.name} refused the new key."
                    // This server is not in `added` yet, so its new key is not removed; upTo = i
                    // marks only earlier servers as not changed.
                    val back = rollback(servers, added, newKey.body, oldWho, steps, i)
                    return fail("${s.name} refused the new key. $back")
                }
                // Recorded as added before the login test, so if that test fails the rollback also
                // takes the new key off this server.
                added.add(s)
                // Prove with the NEW key, not the old one: this is the test that matters.
                val works = withContext(c.p.io) { runCatching { c.enroll.proves(s, newWho) }.getOrDefault(false) }
                if (!works) {
                    steps[i].state = RefreshStep.State.FAILED
                    steps[i].note = "${s.name} did not let the new key in."
                    // upTo = i + 1 also covers this server, whose step is already FAILED and so
                    // keeps that state.
                    val back = rollback(servers, added, newKey.body, oldWho, steps, i+1)
                    return fail("${s.name} did not let the new key log in. $back")
                }
                steps[i].note = "New key works"
            }

            // 2. Switch this device over to the new key, pinning its fingerprint.
            c.enroll.setDeviceKey(newPair.privatePem, newPair.publicLine)
            save(d.copy(sshPublic = newPair.publicLine, sshFp = newKey.fp, sshChangedAt = c.p.now()))

            // 3. Only now take the old key off, now every server is proved.
            val left = mutableListOf<String>()
            for ((i, s) in servers.withIndex()) {
                val user = c.users.appLogin(s)
                // This connects with the new identity, since the old key is the one being removed.
                val r = withContext(c.p.io) {
                    c.ssh.run(SshCall(
                        to = SshTo.OfServer(s), who = newWho, command = "sh -s", stdin = UsersHub.removeEverywhere(oldKey.body), timeoutMs = 40_000))
                }

                // Both conditions are needed: the success marker, and no `lp-left` line reporting
                // a copy that stayed.
                if (r.out.contains("LIBREADMIN_OK") && !r.out.contains("lp-left")) {
                    steps[i].state = RefreshStep.State.DONE
                    // `lp-cleaned <account>` for every account that had the key
                    val done = r.out.lines()
                        .filter { it.startsWith("lp-cleaned ") }
                        .map { it.removePrefix("lp-cleaned ") }
                    // The account count is shown only when more than one account had the key.
                    val detail = if (done.size > 1) " from ${done.size} accounts" else ""
                    steps[i].note = "Old key removed" + detail
                    c.users.remember(s, user, oldKey, "Replaced (key refresh)")
                    c.users.log(s, "Refreshed the SSH key of ${d.name}")
                } else {
                    // The old key is still there; the new one works, so this is only noted.
                    steps[i].state = RefreshStep.State.FAILED
                    steps[i].note = "The old key is still on ${s.name}"
                    left.add(s.name)
                }
            }

            // A non-null return here means the new key works everywhere, and only the cleanup was
            // partial.
            if (left.isNotEmpty()) {
                // Softer wording: the replacement worked. Not "rolled back".
                message = "${left.joinToString(", ")} still ${if (left.size==1) "has" else "have"} the old key."
                c.notices.tell("SSH key refreshed.", "The new key works everywhere. $message")
                return message
            }
            c.notices.tell("SSH key refreshed.", "Everything is working.")
            return null
                } finally { running = false }
    }

    /**
     * Used only before the switch to the new key, when the old key is still in use.
     */
    private fun fail(msg: String): String {
        message = msg
        c.notices.tell("The new SSH key didn't work, so the old one is kept.", msg)
        return msg
    }

    /**
     * Puts every server back to the key that worked before, taking the NEW key
     * off whatever already took it, and only then vouching for the old key.
     */
    private suspend fun rollback(all: List<Server>, added: List<Server>,
                                 newBody: String, who: SshWho, steps: List<Step>,
                                 upTo: Int): String {
        val failedRemove = mutableListOf<String>()
        for (s in added) {
            val r = withContext(c.p.io) {
                // A thrown SSH error becomes null, so one bad server counts as not removed and the
                // loop still reaches the rest.
                runCatching { c.ssh.run(SshCall(
            to = SshTo.OfServer(s), who = who, command = "sh -s",
            stdin = UsersHub.editKeys(c.users.appLogin(s), remove = newBody), timeoutMs = 40_000)) }

                    .getOrNull()
            }

            // Only a zero exit with LIBREADMIN_OK counts as removed.
            val gone = r != null && r.exit == 0 && r.out.contains("LIBREADMIN_OK")
            if (!gone) failedRemove.add(s.name)
        }

        // Check that the old key still gets in everywhere before saying so.
        val stillFailing = all.filter {
            // Every server is checked with the old identity, including ones that were never
            // touched, and an error counts as not working.
            !withContext(c.p.io) { runCatching { c.enroll.proves(it, who) }.getOrDefault(false) }
        }.map { it.name }
        // Steps before upTo that did not fail are relabelled; later steps keep WAITING.
        for (i in 0 until upTo) {
            if (steps[i].state != RefreshStep.State.FAILED) {
                steps[i].state = RefreshStep.State.SKIPPED
                steps[i].note = "Not changed"
            }
        }
        for ((i, s) in all.withIndex()) {
            // The step index matches the server index because the steps were built from the same
            // list.
            if (s.name in failedRemove && i < steps.size) {
                steps[i].state = RefreshStep.State.FAILED
                steps[i].note = "The new key is still on ${s.name}"
            }
        }
        return buildString {
            if (failedRemove.isEmpty() && stillFailing.isEmpty()) {
                append("Nothing was changed: the new key was taken off again and the old key was checked and works on every server.")
            } else {
                append("This device keeps the old key.")
                if (failedRemove.isNotEmpty())
                    append(" The new key could not be taken off ${failedRemove.joinToString(", ")}: remove the line ending in the device's name there.")
                if (stillFailing.isNotEmpty())
                    append(" The old key was not seen to work on ${stillFailing.joinToString(", ")}.")
            }
        }
    }

    /**
     * Checks whether anything is waiting for this device.
     *
     * [refresh] itself refuses to start while a server can't be reached.
     */
    fun tick() {
        if (running || !c.p.device.perServerKeys) return
        val d = me() ?: return

        // Another device asked for a refresh: do it now.
        if (d.refreshRequestedAt > 0 && d.sshChangedAt < d.refreshRequestedAt) {
            c.scope.launch {
                val by = d.refreshRequestedBy.ifBlank { "another device" }
                refresh("asked by $by")
            }
            // A pending request skips the age check and the notification loop on this tick.
            return
        }

        // A year old, and this device is set to renew its own keys: do it when
        // it is quiet. If not, it stays due and is tried again on a later tick.
        if (autoDue(d) && c.keyRefresh.quietNow()) {
            c.scope.launch { refresh("it is more than a year old") }
        }

        // Tell the requester when it has been done, once.
        for (o in c.settings.enrolled) {
            if (o.id == d.id) continue
            // Only the device that asked is told, and only once the key changed at or after the
            // request; clearing the fields stops a repeat.
            if (o.refreshRequestedAt > 0 && o.refreshRequestedBy == c.enroll.deviceName()
                && o.sshChangedAt >= o.refreshRequestedAt) {
                c.notices.tell("Done on ${o.name}", "Its SSH key was refreshed. Everything is working.")
                save(o.copy(refreshRequestedAt = 0, refreshRequestedBy = ""))
            }
        }
    }

    companion object {
        const val AUTO_DAYS = 365L
    }

    /** One server's progress during a refresh. */
    class Step(val server: Server) {
        var state by mutableStateOf(RefreshStep.State.WAITING)
        var note by mutableStateOf("")
    }
}
