package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.caps.Capabilities
import org.zalvotix.admin.caps.Plain
import org.zalvotix.admin.health.AttentionAction
import org.zalvotix.admin.health.Calm
import org.zalvotix.admin.health.CalmMemory
import org.zalvotix.admin.health.HealthAlert
import org.zalvotix.admin.health.HealthAlerts
import org.zalvotix.admin.health.HealthDoc
import org.zalvotix.admin.health.HealthEpisodes
import org.zalvotix.admin.health.HealthRead
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.health.Light
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.PlainHealth
import org.zalvotix.admin.health.Quiet
import org.zalvotix.admin.health.SshSnapshotReader
import org.zalvotix.admin.health.StatusSnapshotReader
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.status.RateLimit
import org.zalvotix.admin.status.SshMode

/** Health — watches the servers and brings up what to do about it. */
class HealthHub(internal val c: Controller) {
    val reads = mutableStateMapOf<String, HealthRead>()       // serverId -> last look
    val docs = mutableStateMapOf<String, HealthDoc>()         // serverId -> last health doc
    val busy = mutableStateMapOf<String, Boolean>()
    private val busyAt = HashMap<String, Long>()              // serverId -> when that look started
    private val calm = HashMap<String, CalmMemory>()          // serverId -> update-patience memory

    /** rows working right now — serverId:thing to what is being done. */
    val working = mutableStateMapOf<String, String>()
    /** the outcome of the last action per row. */
    val results = mutableStateMapOf<String, String>()
    /** what the last action was, per row. */
    val lastAction = mutableStateMapOf<String, String>()
    /** the server whose uptime the Health panel shows, or null. */
    var uptimeFor by mutableStateOf<String?>(null)

    private val last = HashMap<String, Long>()

    /** [HealthDoc] per server as of the last pass — the baseline a fresh doc is diffed against. */
    private val prev = HashMap<String, HealthDoc>()
    /** automatic restart tries in the last hour, per server and thing. */
    private val tries = HashMap<String, MutableList<Long>>()

    private val limiter = RateLimit(6)
    private val skipLogged = HashSet<String>()

    /** Opens the server's health section and shows its uptime. */
    fun showUptime(s: Server) { c.openSection(s, ServerSection.HEALTH); uptimeFor = s.id }

    companion object {
        /** How often a server's health is looked at. */
        const val EVERY_MS = 2 * 60_000L
    }

    private fun modeKey(s: Server) = "${s.id}:health"

    /** The health step mode: this server's own, else its general one, else automatic. */
    fun mode(s: Server): StepMode {
        (c.settings.stepModes[modeKey(s)]?.let { saved -> StepMode.values().firstOrNull { it.name == saved } })
            ?.let { return it }
        return (c.settings.stepModes["${s.id}:*"]?.let { saved -> StepMode.values().firstOrNull { it.name == saved } })
            ?: StepMode.AUTO
    }

    /** Remember how this server is asked about. */
    fun setMode(s: Server, m: StepMode) {
        // Only the per-server health key is written; the server-wide "*" entry is left alone.
        c.updateSettings(c.settings.copy(stepModes = c.settings.stepModes + (modeKey(s) to m.name)))
    }

    fun doc(s: Server): HealthDoc? = docs[s.id]
    fun needsUpgrade(s: Server) = reads[s.id] is HealthRead.NeedsUpgrade

    /** The row's light, for the list — null while there's no look yet. */
    fun light(id: String): Light? = docs[id]?.let { HealthView.overall(it, c.p.now()) }

    /** Things to do about it, as phrases. */
    fun attention(id: String): List<String> = docs[id]?.let { HealthView.attention(it, c.p.now()) } ?: emptyList()

    /**
     * Looks at this server's health. force skips the wait since the last look and asks
     * for a fresh read.
     */
    suspend fun poll(s: Server, force: Boolean = false) {
        if (c.demo) return
        if (!c.hasSsh(s)) return
        // Looks happen only while the server is online and its SSH mode is OK.
        if (c.reach[s.id] != Reach.ONLINE) return
        if (c.sshMode[s.id] != SshMode.OK) return
        val now = c.p.now()
        // A server never looked at counts from 0, so its first look is never held back by the
        // wait.
        if (!force && now - (last[s.id] ?: 0L) < EVERY_MS) return
        if (busy[s.id] == true) {
            // A look still marked busy is given three minutes before another one starts.
            if (now - (busyAt[s.id] ?: 0L) < 3 * 60_000L) return
            c.p.log("check ${s.name} health: an earlier look never finished, looking again")
        }
        busy[s.id] = true
        busyAt[s.id] = now
        try {
            // Set before anything can fail, so a failed or skipped look still waits EVERY_MS
            // before the next unforced one.
            last[s.id] = now
            // A login key has to be signed in first; without it there is no look.
            if (c.bank.who(s) == SshWho.Login) {
                val signIn = withContext(c.p.io) { c.ssh.signIn(s, false) }
                if (signIn != SignIn.OK) {
                    // skipLogged keeps this from being logged on every pass; it is cleared once a
                    // sign-in succeeds.
                    if (skipLogged.add(s.id)) c.p.log("check ${s.name} health: not looked, the login key isn't loaded and this device has no key of its own there")
                    return
                }
            }
            skipLogged.remove(s.id)
            val r = c.caps.probe(s, force, 10 * 60_000L)
            val read: HealthRead = when {
                r != null && r.basic -> plainRead(s, r)
                else -> snapshotRead(s, force) ?: run {
                    // no usable snapshot: the full look over SSH
                    val res = withContext(c.p.io) {
                        c.ssh.run(
                            SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s",
                                LpCli.script(arrayOf("status", "--json"), timeoutSec = 25), 35_000))
                    }
                    HealthRead.of(res.exit, res.out, c.p.now(), s.paired?.version)
                }
            }
            when (read) {
                is HealthRead.Ok -> {
                    // A new app gets its first-seen stamp now.
                    val at = c.p.now()
                    val seen = c.settings.appFirstSeen
                    val ids = read.doc.apps.map { "${s.id}:${it.id}" }
                    // Only ids with no stamp yet are added; an existing first-seen time is never
                    // overwritten.
                    val addNow = ids.filter { !seen.containsKey(it) }.associateWith { at }
                    if (addNow.isNotEmpty()) c.updateSettings(c.settings.copy(appFirstSeen = seen + addNow))
                    // apps first seen within the last 26 hours count as new
                    read.doc.newApps = read.doc.apps.map { it.id }
                        .filter { app -> at - (seen["${s.id}:$app"] ?: at) < 93_600_000L }
                        .toSet()
                    val memory = calm.getOrPut(s.id) { CalmMemory() }
                    // Read before Calm.compute, which is given the same memory, so the value from
                    // before this look is kept.
                    val wasUpdating = memory.wasUpdating
                    read.doc.quiet = if (read.doc.basic) Quiet.NONE
                        else Calm.compute(read.doc, c.p.now(), memory)
                    // Only the change from updating to not updating asks for a full next look.
                    if (wasUpdating && !read.doc.quiet.updating) {
                        // The update finished: the next look is a full one.
                        memory.wasUpdating = false
                        c.fullNext(s.id)
                    }
                    // prev.put returns the previous doc, so before is null on the first look or
                    // after a NeedsUpgrade. The diff then has no baseline.
                    val before = prev.put(s.id, read.doc); docs[s.id] = read.doc; reads[s.id] = read
                    val down = read.doc.down()
                    // The persisted down list is passed in so things already down before a
                    // relaunch aren't announced again.
                    deliver(s, HealthAlerts.diff(s.name, before, read.doc, c.p.now(), c.settings.healthDown[s.id]?.toSet()))
                    endEpisodes(s, read.doc, down.toSet())
                    // what is down is kept between launches, so it isn't told again after a restart
                    if (c.settings.healthDown[s.id] != down) {
                        c.updateSettings(c.settings.copy(healthDown = c.settings.healthDown + (s.id to down)))
                    }
                }
                is HealthRead.NeedsUpgrade -> {
                    c.p.log("check ${s.name} health: the server needs a newer ZalvoTix for this")
                    reads[s.id] = read
                    // Dropping prev too means the first Ok after an upgrade is diffed with no
                    // baseline.
                    docs.remove(s.id)
                    prev.remove(s.id)
                }
                is HealthRead.Failed -> {
                    c.p.log("check ${s.name} health: ${read.why}")
                    // one failed look doesn't replace a good one
                    when (reads[s.id]) {
                        is HealthRead.Ok -> Unit
                        else -> reads[s.id] = read
                    }
                }
            }
        } finally {
            busy.remove(s.id)
        }
    }

    /** Where status snapshots are read from. */
    var snapshots: StatusSnapshotReader = SshSnapshotReader(c)

    /**
     * Reads the status snapshot instead of making the full look. Null means it wasn't usable —
     * the caller falls back to the live `status --json`. The time it took goes to the log.
     */
    private suspend fun snapshotRead(s: Server, refresh: Boolean): HealthRead? {
        val t = c.p.now()
        // Any exception from the reader counts as unusable, the same as a null doc.
        val doc = runCatching { snapshots.read(s, refresh) }.getOrNull()
        c.p.log("check ${s.name} status snapshot: " +
            (doc?.let { "read in ${c.p.now() - t}ms" } ?: "not usable, making the full look"))
        return doc?.let { HealthRead.Ok(it) }
    }

    /** Reads health with plain shell calls and makes sense of the answer here. */
    private suspend fun plainRead(s: Server, caps: Capabilities): HealthRead {
        val out = c.caps.run(s, PlainHealth.script(caps, domainsOf(s)), 60)
        // 255 is what ssh itself exits with when the connection fails, not the script.
        if (out.exit == 255) return HealthRead.Failed("Couldn't reach the server over SSH.")
        val doc = PlainHealth.parse(out.out, c.p.now())
            ?: return HealthRead.Failed("The server's answer wasn't understood.")
        if (caps.backupServer) doc.extra = c.backupServers.healthRows(s)
        return HealthRead.Ok(doc)
    }

    /** Hostnames this server is known by — domainServers, the server's domains, and settings.domains. */
    fun domainsOf(s: Server): List<String> =
        (c.settings.domainServers.filterValues { it == s.id }.keys +
            c.domains.serverDomains[s.id].orEmpty() +
            c.settings.domains.filter { s.id in it.serverIds }.map { it.name })
            .distinct()

    /** Forget this server on removal. */
    fun forget(id: String) { reads.remove(id); docs.remove(id); busy.remove(id); last.remove(id); prev.remove(id) }

    /** The user's Refresh button: look now, even if the last look was just now. */
    fun refresh(s: Server) { c.scope.launch { poll(s, force = true) } }

    // ── episodes: who was already told about what ──────────────────────────────
    private fun episodes(s: Server) = HealthEpisodes.parse(c.settings.healthEpisodes[s.id])

    private fun setEpisodes(s: Server, m: Map<String, Long>) {
        val enc = HealthEpisodes.encode(m)
        // Nothing is written when the encoded episodes are unchanged; an empty encoding removes
        // the server's entry instead of storing it.
        if ((c.settings.healthEpisodes[s.id] ?: emptyList()) == enc) return
        c.updateSettings(c.settings.copy(
            healthEpisodes = if (enc.isEmpty()) c.settings.healthEpisodes - s.id
                else c.settings.healthEpisodes + (s.id to enc)))
    }

    /** Marks this thing as already told about. */
    private fun markTold(s: Server, thing: String) = setEpisodes(s, episodes(s) + (thing to -1L))

    /** Things that are running again get a "working again" notice. */
    private fun endEpisodes(s: Server, doc: HealthDoc, down: Set<String>) {
        // With no open episodes there is nothing to end, and no settings write happens.
        val before = episodes(s); if (before.isEmpty()) return
        val (after, ended) = HealthEpisodes.step(before, down, c.p.now())
        setEpisodes(s, after)
        // Episodes are stepped and saved even when notifications are off; only the "working again"
        // notice is skipped.
        if (!c.settings.notifications || AlertKind.SERVICE_DOWN.key in c.settings.notifyOff) return
        for (thing in ended) {
            if (c.notices.hold(s.id)) continue
            c.p.notifier.notify(
                "${HealthView.titleOf(doc, thing)} is working again on ${s.name}",
                "It has been running for 15 minutes.", "Open"
            ) { c.openSection(s, ServerSection.HEALTH); c.bringToFront?.invoke() }
        }
    }

    internal fun deliver(s: Server, alerts: List<HealthAlert>) {
        // The weekly count is recorded before the notifications check, so it counts down alerts
        // even when notifications are off.
        c.weekly.record("down", alerts.count { it.kind == "down" })
        if (alerts.isEmpty() || !c.settings.notifications) return
        for (a in alerts) {
            val kind = when (a.kind) {
                "down" -> AlertKind.SERVICE_DOWN; "cert" -> AlertKind.CERT_SOON; else -> AlertKind.BACKUP_LATE
            }
            if (kind.key in c.settings.notifyOff) continue
            val thing = a.restart
            // a thing already in an episode was told about once: it is only restarted quietly, never told again
            if (thing != null && a.kind == "down" && episodes(s).containsKey(thing)) {
                // claimAutoRestart is checked last because it records a try; a plainly stopped
                // thing or a non-AUTO mode never uses up one of the two hourly tries.
                if (mode(s) == StepMode.AUTO && !stoppedPlainly(s, thing) && claimAutoRestart(s, thing))
                    autoRestart(s, thing, a, quiet = true)
                continue
            }
            // per-alert rate limit, so a crash loop doesn't flood notifications
            if (!limiter.allow("${s.id}:${a.key}", c.p.now())) continue
            if (c.notices.hold(s.id)) continue
            if (thing != null && a.kind == "down") {
                // Marked as told before the mode is acted on, so the next down alert for this
                // thing takes the quiet episode branch above.
                markTold(s, thing)
                val looping = docs[s.id]?.app(thing)?.state == "restarting"
                // A thing in the "restarting" state is shown as stopping again and again rather
                // than simply down. The key, kind, body and restart target stay the same.
                val shown = if (looping) HealthAlert(a.key, a.kind, a.title.replace(" is down on ", " keeps stopping on "), a.body, a.restart) else a
                when (mode(s)) {
                    StepMode.AUTO ->
                        if (!stoppedPlainly(s, thing) && claimAutoRestart(s, thing)) {
                            if (looping) {
                                c.p.notifier.notify(shown.title, "${Brand.name} is retrying.", "Open") {
                                    c.openSection(s, ServerSection.HEALTH); c.bringToFront?.invoke() }
                                autoRestart(s, thing, a, quiet = true)
                            } else autoRestart(s, thing, a)
                        } else offer(s, shown, thing)
                    StepMode.CHECK -> offer(s, shown, thing)
                    StepMode.MANUAL -> c.p.notifier.notify(shown.title, "${a.body} To restart it: ${command(thing)}", "Open") {
                        c.openSection(s, ServerSection.HEALTH); c.bringToFront?.invoke() }
                }
                continue
            }
            c.p.notifier.notify(a.title, a.body, "Open") {
                c.openSection(s, ServerSection.HEALTH); c.bringToFront?.invoke() }
        }
    }

    /** Offers a restart right in the notification. */
    private fun offer(s: Server, a: HealthAlert, thing: String) {
        c.p.notifier.notify(a.title, a.body, "Restart") {
            c.scope.launch { restart(s, thing) } }
    }

    /** Was the thing stopped rather than crashed? Then it isn't restarted by itself. */
    private fun stoppedPlainly(s: Server, thing: String): Boolean =
        docs[s.id]?.app(thing)?.state == "stopped"

    // ── AUTO: two automatic restarts per thing per hour ─────────────────────────
    private fun claimAutoRestart(s: Server, thing: String): Boolean {
        val now = c.p.now()
        // The map is shared by every server and thing, so it is locked while the history is read
        // and changed.
        synchronized(tries) {
            val hist = tries.getOrPut("${s.id}:$thing") { mutableListOf() }
            // Sliding one-hour window. With tries at 0 and 10 minutes, a third at 30 minutes is
            // refused; at 61 minutes the first has dropped out and one more is allowed.
            hist.removeAll { now - it > 60L * 60_000 }
            if (hist.size >= 2) return false
            hist.add(now)
            return true
        }
    }

    private fun autoRestart(s: Server, thing: String, a: HealthAlert, quiet: Boolean = false) {
        c.scope.launch {
            val err = restart(s, thing)
            if (err == null) c.weekly.record("restarted")
            // A successful quiet restart is still counted in the weekly record.
            if (quiet) return@launch      // an episode is already open — stay quiet
            if (err == null) c.p.notifier.notify(
                "${HealthView.pretty(thing)} restarted on ${s.name}",
                "It was down, so ${Brand.name} restarted it. It is running again.", "Open"
            ) { c.openSection(s, ServerSection.HEALTH); c.bringToFront?.invoke() }
            else c.p.notifier.notify(a.title,
                "${Brand.name} tried to restart it and couldn't: $err", "Restart") {
                c.scope.launch { restart(s, thing) } }
        }
    }

    /** The command a user would run to do it themselves — for Manual, and for "here's how". */
    fun command(thing: String): String =
        if (thing.startsWith("unit:")) "sudo systemctl restart ${thing.removePrefix("unit:")}"
        else if (thing == "crowdsec") "zalvotix crowdsec enable"
        else "zalvotix app restart $thing"

    /** Bring a service back — apps and crowdsec through zalvotix, host units through systemctl. */
    suspend fun restart(s: Server, thing: String): String? {
        if (thing.startsWith("unit:")) {
            val unit = thing.removePrefix("unit:")
            // The unit name is checked before it is put inside single quotes in the shell script.
            if (!Plain.unit(unit)) return "That name looks wrong."
            // `-n`: if sudo would have to ask for a password, fail instead of hanging
            return exec(s, thing, "Restarting…", emptyArray(), 120, "restart",
                "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                    "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                    "set -e\n\$S systemctl restart '${unit}'\necho ok\n")
        }
        val args = if (thing == "crowdsec") arrayOf("crowdsec", "enable") else arrayOf("app", "restart", thing)
        return exec(s, thing, "Restarting…", args, 300, "restart")
    }

    val dismissed = mutableStateListOf<String>()

    /** The setting the user is being asked to type in, or null. */
    var settingAsk by mutableStateOf<SettingAsk?>(null)

    /** Saves a setting the server asked for, then runs the tool that follows it, if any. */
    suspend fun saveSetting(ask: SettingAsk, value: String): String? {
        val key = ask.action.key ?: return "The server didn't name the setting."
        val v = value.trim()
        if (v.isEmpty()) return "Type it first."
        // Caps the value at 300 characters and rejects control characters such as newlines before
        // it reaches the server.
        if (v.length > 300 || v.any { it.isISOControl() }) return "That doesn't look right."
        val err = exec(ask.server, ask.app, "Saving…", emptyArray(), 120, "tool", LpCli.scriptSetConfig(key, v))
        if (err != null) return err
        val jump = ask.action.then?.takeIf { it.kind == "tool" && !it.tool.isNullOrBlank() }
        // With no follow-up tool, the ask is closed and the server looked at again right away.
        if (jump == null) { settingAsk = null; poll(ask.server, force = true); return null }
        val j = jump
        // The takeIf above excludes a null or blank tool, so the assertion can't fail here.
        val out = exec(ask.server, ask.app, "Working…", arrayOf("app", "tool", j.app ?: ask.app, j.tool!!), 180, "tool")
        settingAsk = null
        poll(ask.server, force = true)
        return out
    }

    /** link steps already opened once, per serverId:app. */
    val linkOpened = mutableStateMapOf<String, Boolean>()

    /** A setting the user is asked to type in before it is saved. */
    class SettingAsk(val server: Server, val app: String, val action: AttentionAction)

    /**
     * Runs a needs-you step's action. Null is success, else a plain-English error.
     *  - link    — opens the page first; the next press runs its follow-up tool.
     *  - tool    — runs the tool.
     *  - setting — asks for the value, or opens the panel.
     */
    suspend fun resolve(s: Server, app: String, a: AttentionAction): String? {
        val key = "${s.id}:$app"
        fun tool(t: AttentionAction): suspend () -> String? = {
            exec(s, app, "Working…", arrayOf("app", "tool", t.app ?: app, t.tool.orEmpty()), 180, "tool")
        }
        val err: String? = when (a.kind) {
            "link" -> if (linkOpened[key] == true) {
                a.then?.takeIf { it.kind == "tool" }?.let { tool(it)() }
                    .also { if (it == null) linkOpened.remove(key) }
            } else {
                a.url?.let { c.openUrl(it, false) }
                linkOpened[key] = true
                null
            }
            "tool" -> tool(a)()
            "setting" -> {
                // A key the CLI won't accept as a setting name opens the panel instead of asking
                // for a value.
                if (a.key != null && LpCli.settingKey(a.key)) settingAsk = SettingAsk(s, app, a)
                else c.openPanel(s)
                null
            }
            else -> null
        }
        // Only a successful action triggers a fresh look here; exec has already done one in its
        // finally.
        if (err == null) poll(s, force = true)
        return err
    }

    /** Updates an app and refreshes the server. */
    suspend fun update(s: Server, app: String): String? =
        exec(s, app, "Updating…", arrayOf("app", "update", app), 1800, "update")

    /** Backs up one app now. */
    suspend fun backUp(s: Server, app: String): String? =
        exec(s, app, "Backing up…", arrayOf("backup", "now", app), 1800, "backup")

    /** Runs one action on the server, keeps its result per row and looks at the server again. */
    internal suspend fun exec(s: Server, thing: String, doing: String, words: Array<String>, timeoutSec: Int, what: String, script: String? = null): String? {
        val key = s.id + ":" + thing
        // only a plain name goes into the command line
        if (!LpCli.plain(thing)) return "That name looks wrong."
        // One action per row at a time. For example, "Restarting…" gives "Already restarting."
        if (working.containsKey(key)) return "Already ${working[key]!!.trimEnd('…').lowercase()}."
        // The old outcome is cleared so a stale result isn't shown while this one runs.
        working[key] = doing; results.remove(key); lastAction[key] = what
        try {
            val r: RunResult = withContext(c.p.io) {
                c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s",
                    script ?: LpCli.script(arrayOf(*words), timeoutSec = timeoutSec), (timeoutSec + 20) * 1000))
            }
            // Order matters: a sudo password prompt or a missing CLI is named before the exit code
            // is looked at, since those also end with a non-zero exit.
            val err = when {
                // sudo asks for a password that never comes over SSH
                (r.out + r.err).contains("password is required") ->
                    "This login has no passwordless sudo, so the app can't do that here."
                r.out.contains("lp-no-cli") -> "ZalvoTix isn't on ${s.name}."
                r.exit == 255 -> "Couldn't reach ${s.name} over SSH."
                // Exit 124 is treated the same as the SSH call's own time-out.
                r.timedOut || r.exit == 124 -> "It took too long. Look at ${s.name}."
                r.exit != 0 -> lastLine(r.out + "\n" + r.err)
                    ?: if (what == "restart") "It didn't restart." else "${s.name} refused."
                else -> null
            }
            // Any other value of what, in practice "backup", reads as backed up.
            results[key] = err ?: when (what) { "update" -> "Updated just now"; "tool" -> "Done just now"; "restart" -> "Restarted just now"; else -> "Backed up just now" }
            // an unknown command means the server's ZalvoTix is too old
            return err?.let { if (it.contains("Needs ZalvoTix")) it else fix(it) }
        } finally {
            // Resetting the last-look time means the next unforced look isn't held back by
            // EVERY_MS either, so the row shows the action's effect right away.
            working.remove(key); last[s.id] = 0L; poll(s, force = true)
        }
    }

    /** One CLI command on the server, output kept whole. */
    internal suspend fun lp(s: Server, vararg words: String, timeoutSec: Int = 60): RunResult =
        withContext(c.p.io) {
            c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s",
                LpCli.script(arrayOf(*words), timeoutSec = timeoutSec), (timeoutSec + 20) * 1000))
        }

    /** Unknown-command and usage answers mean an older ZalvoTix; any other line stays as it is. */
    private fun fix(line: String): String =
        if (line.contains("Unknown", ignoreCase = true) || line.contains("Usage", ignoreCase = true))
            "Needs ZalvoTix 0.10.58" else line

    /** The last non-blank line without terminal colours, at most 160 characters. */
    private fun lastLine(text: String): String? =
        text.lineSequence().map { it.replace(Regex("\u001b\\[[0-9;]*m"), "").trim() }
            .filter { it.isNotBlank() }.lastOrNull()?.take(160)

}
