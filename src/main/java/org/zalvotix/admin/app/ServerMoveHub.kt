package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.DnsBack
import org.zalvotix.admin.model.ProcessSave
import org.zalvotix.admin.model.ProcessStepSave
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.provider.Capability
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * The moves of a server to another one: the store of moves (kept in the settings, with each
 * move's step record as a [ProcessSave]), the runner that walks [MoveProcess]'s steps, and the
 * step actions those steps call. The actions run the `zalvotix move ...` commands on the old
 * server (the sender, `aId`) and the new one (the receiver, `bId`) and note on the move what
 * each one did. What stops a step is thrown as [Stop].
 */
class ServerMoveHub(val c: Controller) {
    /** A step could not go on; [text] says why, in plain words. */
    open class Stop(val text: String) : Exception(text)

    /** A step waits for the person to do something; [text] says what. */
    class NeedsYou(text: String) : Stop(text)

    /** What `zalvotix move ... --json` answered. */
    class Answer(val ok: Boolean, val doc: JsonObject?, val out: String, val error: String)

    /** What a server says about its side of a move. */
    class Status(val phase: String, val doc: JsonObject)

    /** A step runs right now. */
    var running by mutableStateOf(false)
    /** The move form has what it needs to start. */
    var ready by mutableStateOf(false)
    /** The last problem, for the move page. */
    var message by mutableStateOf("")
    /** What the running step is doing right now; blank falls back to the step's own words. */
    var stepNote by mutableStateOf("")
    /** The running step's latest lines. */
    val stepTrail = mutableStateListOf<String>()
    /** The step whose sheet is open, by id. */
    var shownStep by mutableStateOf<String?>(null)
    /** Where the server goes, as picked on the move page. */
    var target by mutableStateOf<MoveTarget?>(null)
    /** Whether the encryption script can mirror two disks; null until looked at. */
    var mirrorCapable by mutableStateOf<Boolean?>(null)
    /** serverId -> free bytes on its disk, for picking where to move to. */
    val free = mutableStateMapOf<String, Long>()
    /** moveId -> why the typed rescue password was not taken. */
    val rescuePwError = mutableStateMapOf<String, String>()

    /** How long the old server is kept after a move, in days. */
    val keepDays: Int = 14

    /** The steps for a rented server. */
    val prep: RentedPrep = RentedPrep(c, this)

    /** The move as steps. */
    val process: MoveProcess by lazy { MoveProcess(this) }

    /** Steps the person said yes to, as "moveId:stepId". */
    private val confirmed = HashSet<String>()
    private var job: Job? = null

    // ── the store ──────────────────────────────────────────────────────────────────

    /** Every move, oldest first. */
    val moves: List<ServerMove> get() = c.settings.serverMoves

    fun get(id: String): ServerMove? = moves.firstOrNull { it.id == id }

    /** Stores [m], replacing the move with the same id. */
    fun put(m: ServerMove): ServerMove {
        val list = moves
        val next = if (list.any { it.id == m.id }) list.map { if (it.id == m.id) m else it } else list + m
        c.updateSettings(c.settings.copy(serverMoves = next))
        return m
    }

    /** Raises the move's stage to [stage] (never lowers it). */
    fun bump(m: ServerMove, stage: Int): ServerMove {
        val cur = get(m.id) ?: m
        return if (cur.stage >= stage) cur else put(cur.copy(stage = stage))
    }

    /** Forgets a move and its step record. */
    fun drop(id: String) {
        c.updateSettings(c.settings.copy(
            serverMoves = moves.filter { it.id != id },
            processes = c.settings.processes.filter { it.id != id },
        ))
        confirmed.removeAll { it.startsWith("$id:") }
        rescuePwError.remove(id)
    }

    /** The server with [id], if it is still in the list. */
    fun server(id: String?): Server? = id?.let { i -> c.servers.firstOrNull { it.id == i } }

    /** The name ssh reaches [s] by. */
    fun hostOf(s: Server): String = s.sshAlias ?: s.host

    /** The step record of a move. */
    fun save(id: String): ProcessSave? = c.settings.processes.firstOrNull { it.id == id }

    private fun putSave(p: ProcessSave) {
        c.updateSettings(c.settings.copy(processes = c.settings.processes.filter { it.id != p.id } + p))
    }

    /** Notes how step [stepId] of [m] stands: todo, running, done, waiting, byhand, needs or failed. */
    fun record(m: ServerMove, stepId: String, status: String, line: String) {
        val s = save(m.id) ?: ProcessSave(m.id, "MOVE", m.aId)
        val old = s.steps[stepId] ?: ProcessStepSave()
        putSave(s.copy(steps = s.steps + (stepId to old.copy(status = status, at = c.p.now(), line = line))))
    }

    /** How step [st] of [m] runs: as set for it, else automatically. */
    fun modeOf(m: ServerMove, st: MoveStep): StepMode = ProcessCtx(c, m.id, m.aId).mode(st.id)

    fun setStepMode(id: String, stepId: String, mode: StepMode) {
        val m = get(id) ?: return
        ProcessCtx(c, id, m.aId).setMode(stepId, mode)
    }

    private fun setPaused(id: String, paused: Boolean) {
        val m = get(id) ?: return
        val s = save(id) ?: ProcessSave(id, "MOVE", m.aId)
        if (s.paused != paused) putSave(s.copy(paused = paused))
    }

    // ── what the rest of the app asks ───────────────────────────────────────────────

    /** The move under way, if any. */
    fun active(): ServerMove? = moves.lastOrNull { it.state != "done" && it.state != "back" }

    /** The move under way that touches [serverId], as the old or the new server. */
    fun liveFor(serverId: String): ServerMove? =
        moves.lastOrNull { (it.aId == serverId || it.bId == serverId) && it.state != "done" && it.state != "back" }

    /** Where [s] was moved to, once its addresses and devices point at the new server. */
    fun movedTo(s: Server): Server? {
        val m = moves.lastOrNull { it.aId == s.id && it.state != "back" && (it.state == "done" || it.stage >= 5) } ?: return null
        return server(m.bId)
    }

    /** A short tag for a server that was moved. */
    fun movedTag(s: Server): String? = movedTo(s)?.let { "Moved to ${it.name}" }

    /** The old server [id] kept after its move, while it is still in the list. */
    fun keptOld(id: String): Server? {
        val m = moves.lastOrNull { it.aId == id && it.state == "done" } ?: return null
        return server(m.aId)
    }

    /** Removes the old server [id] kept after its move. */
    fun deleteOld(id: String) {
        val m = moves.lastOrNull { it.aId == id && it.state == "done" } ?: return
        val old = server(id) ?: return
        c.scope.launch { deleteOldServer(true, old, m.id) }
    }

    /** Can [s] be moved: ZalvoTix on it over SSH, no move of it under way or done. */
    fun canMove(s: Server): Boolean =
        s.paired?.isMember != true && c.hasSsh(s) && Roles.has(s, Product.ZALVOTIX) == true &&
            movedTo(s) == null && active() == null

    /** The step a move is on: the first one that applies and is not done. */
    fun stepOf(m: ServerMove): MoveStep? = process.steps.firstOrNull { it.applies(m) && !it.done(m) }

    /** The move's steps in their groups, with how each stands. */
    fun view(m: ServerMove): ProcessView {
        val saved = save(m.id)
        var n = 0
        val groups = process.groups.mapNotNull { (title, steps) ->
            val rows = steps.filter { it.applies(m) }.map { st ->
                n++
                val rec = saved?.steps?.get(st.id)
                val done = st.done(m)
                val state = when {
                    done -> ProcState.DONE
                    rec?.status == "running" && running -> ProcState.RUNNING
                    rec?.status == "failed" -> ProcState.FAILED
                    rec?.status == "needs" -> ProcState.NEEDS_YOU
                    rec?.status == "byhand" -> ProcState.BY_HAND
                    else -> ProcState.WAITING
                }
                val line = if (done) st.resultLine(m).ifBlank { rec?.line.orEmpty() } else rec?.line.orEmpty()
                StepView(st, state, modeOf(m, st), line, n)
            }
            if (rows.isEmpty()) null else GroupView(title, rows)
        }
        return ProcessView(groups, saved?.paused == true)
    }

    /** How far the copy is, 0 to 1, or null when not known. */
    fun fraction(m: ServerMove): Float? = when {
        m.bytesTotal > 0 -> (m.bytesDone.toFloat() / m.bytesTotal).coerceIn(0f, 1f)
        m.appsTotal > 0 -> (m.appsDone.toFloat() / m.appsTotal).coerceIn(0f, 1f)
        else -> null
    }

    /** What the person's yes to [step] is kept under: its confirm text (steps that say the same share one yes), else its id. */
    private fun okKey(m: ServerMove, step: MoveStep): String = "${m.id}:" + (step.confirmText(m) ?: step.id)

    /** Does [step] wait for the person's yes before it runs? */
    fun needsOk(m: ServerMove, step: MoveStep): Boolean =
        (step.asksFirst || step.confirmText(m) != null) && okKey(m, step) !in confirmed

    /** Bytes the old server's apps take up, from its health. */
    private fun needed(a: Server): Long? =
        c.health.doc(a)?.disks?.firstOrNull { it.mount == "/" }?.let { it.totalBytes - it.freeBytes }

    /** Why a rented server is too small for the move, or null. */
    fun rentReason(option: RentOption): String? {
        val a = active()?.let { server(it.aId) } ?: return null
        val need = needed(a) ?: return null
        val gb = option.remote.diskGb() ?: return null
        return if (gb * 1_000_000_000L < need * 12 / 10)
            "${a.name} uses ${bytesWords(need)}; this one has ${gb} GB of disk."
        else null
    }

    /** The hubs of the linked companies that list their servers. */
    fun rentHosts(): List<HostHub> =
        ProviderCatalogue.all.filter { Capability.LIST_SERVERS in it.capabilities }.map { c.host(it.id) }.distinct().filter { it.connected }

    /** The servers the linked companies ([hosts]) report, as places [old] can go to; not [old] itself. */
    fun rentOptions(old: Server, hosts: List<HostHub> = rentHosts()): List<RentOption> = hosts.flatMap { h ->
        h.remoteList.mapNotNull { r ->
            val s = h.linked(r)
            if (s?.id == old.id) null else RentOption(h.id, c.providers.displayName(h.id), r, s)
        }
    }

    /** Asks [hosts] for their servers when none were read yet. AlphaVPS lists them only in a window on
     *  its website, so its list is the one already read. */
    fun loadRent(hosts: List<HostHub>) {
        for (h in hosts) if (h.remoteList.isEmpty() && h.id != AlphaVpsHub.ID) h.loadRemote()
    }

    /** Opens the move page for [old]. */
    fun open(old: Server) {
        message = ""
        if (liveFor(old.id) == null) { target = null; ready = false }
        // The free space of the servers it could go to, from their health.
        for (s in c.servers) {
            if (s.id == old.id) continue
            c.health.doc(s)?.disks?.firstOrNull { it.mount == "/" }?.let { free[s.id] = it.freeBytes }
        }
        c.screen = Screen.MoveServer(old.id)
    }

    /** Starts moving [old] to the picked [target]. Returns why it could not start, or null. */
    fun start(old: Server): String? {
        if (active() != null) return "Another move is under way. Finish or cancel it first."
        val t = target ?: return "Pick where it goes."
        val base = ServerMove(id = newId(), aId = old.id, name = old.name, startedAt = c.p.now(),
            oldName = old.name, oldHost = old.host)
        val m = when (t) {
            is MoveTarget.New -> base.copy(newServer = true, pick = t.pick)
            is MoveTarget.Existing -> base.copy(bId = t.serverId, stage = 1)
            is MoveTarget.Rented -> base.copy(rented = true, hostId = t.hostId, remoteId = t.remoteId,
                bId = c.servers.firstOrNull { it.provider.serviceName == t.remoteId }?.id)
        }
        put(m)
        ready = false
        continueRun(m.id)
        return null
    }

    // ── the runner ─────────────────────────────────────────────────────────────────

    private fun runJob(body: suspend () -> Unit) {
        if (running) return
        running = true
        message = ""
        job = c.scope.launch {
            try { body() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                message = "Something went wrong (${e::class.simpleName})."
            } finally {
                running = false
                stepNote = ""
            }
        }
    }

    /** Runs the move from its current step until it is done, paused, or waits for the person. */
    fun continueRun(id: String) {
        setPaused(id, false)
        runJob { runFrom(id) }
    }

    /** Stops after the step that runs now. */
    fun pause(id: String) = setPaused(id, true)

    /** Runs one step again by itself; [allowWrite] is the person's yes to a step that changes things. */
    fun runAgain(id: String, stepId: String, allowWrite: Boolean = false) {
        val st = process.step(stepId) ?: return
        if (allowWrite) get(id)?.let { confirmed += okKey(it, st) }
        runJob {
            val m = get(id) ?: return@runJob
            if (runStep(m, st, force = true) && save(id)?.paused != true) runFrom(id)
        }
    }

    /** Checks one step on the real servers now. */
    fun checkNow(id: String, stepId: String) {
        val st = process.step(stepId) ?: return
        val m = get(id) ?: return
        if (running) return
        running = true
        c.scope.launch { checkNow(st, m, id) }
    }

    private suspend fun runFrom(id: String) {
        while (true) {
            val m = get(id) ?: return
            if (m.state != "running") return
            val st = stepOf(m) ?: return
            if (needsOk(m, st)) { record(m, st.id, "needs", st.confirmText(m) ?: "Waiting for your go-ahead."); return }
            if (!runStep(m, st)) return
            if (save(id)?.paused == true) return
        }
    }

    /** Runs one step in its mode. True when it is done and the move can go on. */
    private suspend fun runStep(m: ServerMove, st: MoveStep, force: Boolean = false): Boolean {
        when (modeOf(m, st)) {
            StepMode.MANUAL -> {
                record(m, st.id, "byhand", st.manualCmd(m)?.intro?.ifBlank { null } ?: "Do this step yourself, then check it.")
                return false
            }
            StepMode.CHECK -> {
                val v = st.check(m)
                val now = get(m.id) ?: m
                if (!v.ok) { record(now, st.id, "waiting", v.message.ifBlank { "Not done yet" }); return false }
                val out = if (st.done(now)) now else st.markDone(now)
                record(out, st.id, "done", st.resultLine(out))
                return true
            }
            StepMode.AUTO -> {
                if (!force && st.done(m)) return true
                record(m, st.id, "running", "")
                stepNote = st.doing.orEmpty()
                stepTrail.clear()
                try {
                    var out = st.run(m)
                    out = get(m.id) ?: out
                    if (!st.done(out)) out = st.markDone(out)
                    // A step that ran but is still not done waits; the run does not go round it again.
                    if (!st.done(out)) {
                        record(out, st.id, "waiting", st.resultLine(out).ifBlank { "Not done yet" })
                        return false
                    }
                    st.endsStage?.let { out = bump(out, it) }
                    record(out, st.id, "done", st.resultLine(out))
                    return true
                } catch (e: NeedsYou) {
                    record(get(m.id) ?: m, st.id, "needs", e.text)
                    return false
                } catch (e: Stop) {
                    fail(m, st, e.text)
                    return false
                } catch (e: MoveFailure) {
                    fail(m, st, e.text)
                    return false
                } finally {
                    stepNote = ""
                }
            }
        }
    }

    private fun fail(m: ServerMove, st: MoveStep, text: String) {
        val cur = get(m.id) ?: m
        record(cur, st.id, "failed", text)
        put(cur.copy(failStep = process.steps.indexOf(st) + 1, failText = text))
        message = text
    }

    /** Shows what the running step is doing now. */
    internal fun note(text: String) { stepNote = text }

    /** Adds a line of the running step's output to its trail (the last few are kept). */
    internal fun trail(line: String) {
        line.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.forEach { stepTrail.add(it.take(160)) }
        while (stepTrail.size > 8) stepTrail.removeAt(0)
    }

    // ── the person's part ──────────────────────────────────────────────────────────

    /** The secret name the rescue password of a move is kept under. */
    internal fun rescueKey(id: String) = "move:$id:rescue"

    /** Takes the rescue password the hosting company sent, and tries the rescue step again. */
    fun submitRescuePassword(id: String, pw: CharArray) {
        if (pw.isEmpty() || pw.any { it.isISOControl() }) { rescuePwError[id] = "That password can't be right."; return }
        c.p.secrets.put(rescueKey(id), String(pw))
        pw.fill(' ')
        rescuePwError.remove(id)
        runAgain(id, "rescue")
    }

    /** Forgets the passwords kept for a move. */
    fun forgetPassword(id: String) {
        runCatching { c.p.secrets.delete(rescueKey(id)) }
    }

    /** Opens the unlock card of the move's new server. */
    fun openUnlockCard(id: String) {
        val b = server(get(id)?.bId) ?: return
        c.openUnlock(b)
    }

    /** The person finishes the encryption set-up themselves; the step is then checked, not run. */
    fun finishByHand(id: String) {
        val m = get(id) ?: return
        setStepMode(id, "encrypt", StepMode.MANUAL)
        record(m, "encrypt", "byhand", "Finish the set-up yourself, then check it.")
    }

    /** Erases the half-set-up machine and starts preparing it again from rescue mode. */
    fun eraseAgain(id: String) {
        val m = get(id) ?: return
        put(m.copy(rescueDone = false, disksDone = false, netDone = false, encDone = false, encSummary = "", unlockDone = false))
        for (s in listOf("rescue", "disks", "network", "encrypt", "unlock")) record(m, s, "todo", "")
        setStepMode(id, "encrypt", StepMode.AUTO)
        runAgain(id, "rescue", allowWrite = true)
    }

    /** How the new server's two disks are used: "mirror" or "one". */
    fun setDiskPlan(id: String, plan: String) {
        val m = get(id) ?: return
        if (plan != "mirror" && plan != "one") return
        put(m.copy(diskPlan = plan))
    }

    // ── talking to the servers ─────────────────────────────────────────────────────

    /** Runs `zalvotix` with [argv] on [server] and reads its answer. */
    suspend fun cmd(server: Server, argv: List<String>, sec: Int, input: String? = null): Answer {
        val r = c.caps.run(server, MoveCli.script(argv, sec, input), sec + 30)
        val out = plainText(r.out)
        val doc = MoveCli.result(out)
        MoveCli.objects(out).mapNotNull { MoveCli.progress(it) }.lastOrNull()?.message?.takeIf { it.isNotBlank() }?.let { trail(it) }
        val error = when {
            out.contains("lp-no-cli") -> "ZalvoTix isn't on ${server.name}."
            r.exit == 255 -> "Couldn't reach ${server.name} over SSH."
            r.timedOut -> "${server.name} took too long to answer."
            else -> MoveCli.error(doc, if (r.exit != 0) "${server.name} said no (code ${r.exit})." else "")
        }
        val ok = r.exit == 0 && doc != null && (doc["ok"] == null || MoveCli.bool(doc, "ok"))
        return Answer(ok, doc, out, error.ifBlank { if (ok) "" else "${server.name} gave no answer." })
    }

    private suspend fun must(server: Server, argv: List<String>, sec: Int, input: String? = null): JsonObject {
        val a = cmd(server, argv, sec, input)
        if (!a.ok || a.doc == null) throw Stop(a.error)
        return a.doc
    }

    private fun old(m: ServerMove): Server = server(m.aId) ?: throw Stop("The old server is not in the app any more.")
    private fun new(m: ServerMove): Server = server(m.bId) ?: throw Stop("The new server is not in the app any more.")

    /** What [s] says about its side of a move, or null when it does not answer. */
    suspend fun status(s: Server): Status? {
        val a = cmd(s, listOf("move", "status", "--json"), 30)
        val doc = a.doc ?: return null
        if (!a.ok) return null
        return Status(MoveCli.str(doc, "phase"), doc)
    }

    /** How many web addresses still point at the old server, or null without an answer. */
    suspend fun dnsLeft(b: Server): Int? {
        val a = cmd(b, listOf("move", "dns-plan", "--json"), 60)
        val doc = a.doc?.takeIf { a.ok } ?: return null
        if (doc.containsKey("left")) return MoveCli.long(doc, "left").toInt()
        return MoveCli.list(doc, "records").count { !MoveCli.bool(it, "done") }
    }

    // ── the step actions ───────────────────────────────────────────────────────────

    private inner class Hooks(val id: String) : MoveHooks {
        override fun say(text: String) { stepNote = text }
        override fun purchasing() { get(id)?.let { put(it.copy(purchased = true)) } }
        override fun adopted(serverId: String) { get(id)?.let { put(it.copy(bId = serverId)) } }
    }

    /** Orders and sets up the new server. */
    suspend fun make(m: ServerMove): ServerMove {
        val provisioner: MoveProvisioner = WizardMoveProvisioner(c)
        val id = provisioner.make(get(m.id) ?: m, Hooks(m.id))
        val cur = get(m.id) ?: m
        return bump(put(cur.copy(bId = id)), 1)
    }

    /** Checks ZalvoTix on the new server can take a move. */
    suspend fun checkTarget(m: ServerMove): ServerMove {
        canReceive(new(m))
        return bump(get(m.id) ?: m, 2)
    }

    /** Stops unless ZalvoTix on [b] answers and is in no move; a restore's target is checked the same way. */
    internal suspend fun canReceive(b: Server) {
        val st = status(b) ?: throw Stop("ZalvoTix on ${b.name} did not answer.")
        if (st.phase.isNotBlank() && st.phase != "idle" && st.phase != "none")
            throw Stop("${b.name} is already in a move (${st.phase}).")
    }

    /** Looks at how each web address will be switched. */
    suspend fun checkAddresses(m: ServerMove): ServerMove {
        val doc = must(old(m), listOf("move", "addresses", "--json"), 90)
        val rows = MoveCli.list(doc, "addresses")
        val byHand = rows.count { MoveCli.str(it, "how") == "manual" }
        val line = when {
            rows.isEmpty() -> "No web addresses to switch"
            byHand == 0 -> "${rows.size} web addresses, all switched by the app"
            else -> "${rows.size} web addresses, $byHand to change by hand"
        }
        return put((get(m.id) ?: m).copy(addressesChecked = true, addressesLine = line))
    }

    /** A one-time key on the old server, a receiving account on the new one, and room checked. */
    suspend fun prepareReceive(m: ServerMove): ServerMove {
        val a = old(m); val b = new(m)
        val key = must(a, listOf("move", "key", "--json"), 60)
        val pub = MoveCli.str(key, "publicKey").ifBlank { throw Stop("${a.name} made no key.") }
        val need = MoveCli.long(key, "bytes")
        val rec = must(b, listOf("move", "receive", "--bytes", need.toString(), "--json"), 120, input = pub)
        val receive = MoveCli.str(rec, "receive").ifBlank { throw Stop("${b.name} made no receiving account.") }
        val room = MoveCli.long(rec, "freeBytes")
        if (room in 1 until need) throw Stop("${b.name} has ${bytesWords(room)} free but the apps need ${bytesWords(need)}.")
        return put((get(m.id) ?: m).copy(publicKey = pub, receive = receive, bytesTotal = need,
            appsTotal = MoveCli.long(key, "apps").toInt(), oldEndpoint = MoveCli.str(key, "endpoint"),
            newEndpoint = MoveCli.str(rec, "endpoint")))
    }

    private fun counted(m: ServerMove, doc: JsonObject): ServerMove = m.copy(
        appsDone = MoveCli.long(doc, "appsDone").toInt().takeIf { it > 0 } ?: m.appsDone,
        appsTotal = MoveCli.long(doc, "appsTotal").toInt().takeIf { it > 0 } ?: m.appsTotal,
        bytesDone = MoveCli.long(doc, "bytesDone").takeIf { it > 0 } ?: m.bytesDone,
        bytesTotal = MoveCli.long(doc, "bytesTotal").takeIf { it > 0 } ?: m.bytesTotal,
    )

    /** The first copy, while the old server keeps running. */
    suspend fun copyLive(m: ServerMove): ServerMove {
        if (m.receive.isBlank()) throw Stop("The receiving account is not made yet.")
        val doc = must(old(m), listOf("move", "send", "--to", m.receive, "--live", "--json"), 6 * 3600)
        return put(counted(get(m.id) ?: m, doc).copy(liveDone = true))
    }

    /** Restores every app on the new server from the first copy, without starting it. */
    suspend fun makeReady(m: ServerMove): ServerMove {
        val doc = must(new(m), listOf("move", "prepare", "--json"), 3 * 3600)
        val problems = MoveCli.strings(doc, "problems")
        if (problems.isNotEmpty()) throw Stop(problems.take(3).joinToString(" "))
        val line = MoveCli.str(doc, "message").ifBlank { "Every app restored and ready" }
        return put((get(m.id) ?: m).copy(prepared = true, preparedLine = line))
    }

    /** Stops the apps and copies what changed since the first copy. */
    suspend fun copyFinal(m: ServerMove): ServerMove {
        if (m.receive.isBlank()) throw Stop("The receiving account is not made yet.")
        put((get(m.id) ?: m).copy(finalStarted = true))
        val doc = must(old(m), listOf("move", "send", "--to", m.receive, "--final", "--json"), 6 * 3600)
        return put(counted(get(m.id) ?: m, doc).copy(finalDone = true))
    }

    /** Brings the final copy into each app on the new server and starts it. */
    suspend fun restoreApply(m: ServerMove): ServerMove {
        val doc = must(new(m), listOf("move", "apply", "--json"), 3 * 3600)
        val carried = MoveCli.str(doc, "serverId")
        val seen = carried.isNotBlank()
        val ok = MoveCli.bool(doc, "serverIdCarried") || (seen && carried == MoveCli.str(doc, "formerServerId"))
        return put(counted(get(m.id) ?: m, doc).copy(applied = true, carriedId = carried,
            serverIdSeen = seen, serverIdOk = ok,
            serverIdLine = if (!seen) "" else if (ok) "The server ID $carried came along" else "The new server has its own ID $carried"))
    }

    /** Points the web addresses at the new server, keeping what they said before. */
    suspend fun switchAddresses(m: ServerMove): ServerMove {
        val b = new(m)
        val (back, byHand) = dnsPlan(b)
        put((get(m.id) ?: m).copy(dnsBack = back, dnsManual = byHand))
        c.dnsWanted.apply(b)
        return put((get(m.id) ?: m).copy(dnsDone = true))
    }

    /** The web address records [b] switches, with what they said before, and the domains left to change by hand. */
    internal suspend fun dnsPlan(b: Server): Pair<List<DnsBack>, List<String>> {
        val doc = must(b, listOf("move", "dns-plan", "--json"), 90)
        val recs = MoveCli.list(doc, "records")
        val back = recs.map {
            DnsBack(MoveCli.str(it, "domain"), MoveCli.str(it, "name"), MoveCli.str(it, "type"),
                MoveCli.strings(it, "before"), MoveCli.strings(it, "after"))
        }
        // The records are written through the DNS companies linked here; the rest are for the person.
        val domains = back.map { it.domain }.filter { it.isNotBlank() }.distinct()
        return back to domains.filter { !c.domains.canEdit(it) }
    }

    /** Points devices and the VPN at the new server and gives it the server's name here. */
    suspend fun switchDevicesAndNames(m: ServerMove): ServerMove {
        val a = old(m); val b = new(m)
        val cur = get(m.id) ?: m
        if (!cur.entriesSwapped) swapNames(a, b)
        pointDevices(b)
        return put((get(m.id) ?: m).copy(devicesDone = true, entriesSwapped = true,
            oldName = a.name, newHost = b.host, oldHost = a.host))
    }

    /** [b] takes [a]'s name and look here, and [a] is named as the old one. */
    internal fun swapNames(a: Server, b: Server) {
        c.upsert(b.copy(name = a.name, icon = a.icon, colour = a.colour, group = a.group, notes = a.notes))
        c.upsert(a.copy(name = "${a.name} (old)"))
    }

    /** Points devices and the VPN at [b]. */
    internal suspend fun pointDevices(b: Server) {
        val devs = cmd(b, listOf("move", "devices", "--json"), 120)
        if (!devs.ok) throw Stop(devs.error)
        runCatching { c.networks.sync() }
        runCatching { c.sshNames.syncRoutes() }
    }

    /** Lets the new server ask for its certificates. */
    suspend fun releaseCerts(m: ServerMove): ServerMove {
        certs(new(m))
        return put((get(m.id) ?: m).copy(certsDone = true))
    }

    /** Lets [b] ask for its certificates. */
    internal suspend fun certs(b: Server) { must(b, listOf("move", "certs", "--json"), 600) }

    /** Asks the new server to check every app, sign-in, address and key. */
    suspend fun verify(m: ServerMove): ServerMove {
        checkAll(new(m))
        return put((get(m.id) ?: m).copy(verified = true))
    }

    /** Asks [b] to check every app, sign-in, address and key; stops on what it found wrong. */
    internal suspend fun checkAll(b: Server) {
        val doc = must(b, listOf("move", "verify", "--json"), 900)
        val problems = MoveCli.list(doc, "problems").map { MoveCli.str(it, "text").ifBlank { MoveCli.str(it, "message") } }
            .filter { it.isNotBlank() } + MoveCli.strings(doc, "failed")
        if (problems.isNotEmpty()) throw Stop(problems.take(3).joinToString(" "))
    }

    /** Removes the receiving account and the move's copy on the new server. */
    suspend fun cleanupReceive(m: ServerMove): ServerMove {
        must(new(m), listOf("move", "cleanup", "--json"), 300)
        return put((get(m.id) ?: m).copy(cleaned = true))
    }

    /** Ends the move; the old server is kept [keepDays] days. */
    suspend fun finish(m: ServerMove): ServerMove {
        val cur = get(m.id) ?: m
        val done = put(cur.copy(state = "done", keptUntil = c.p.now() + keepDays * 86_400_000L))
        forgetPassword(m.id)
        c.notices.tell("${cur.name} has moved", "The old server is kept $keepDays days, in case you want to move back.")
        return done
    }
}
