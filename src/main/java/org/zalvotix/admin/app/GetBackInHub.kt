package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.PartnerState
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.status.SshOutcome

/** Get-back-in for a server: over its private network when it is paired and networks are
 *  available, otherwise over SSH and its hosting company. */
class GetBackInHub(internal val c: Controller) {
    /** What a background look found out about each server, by id. */
    val facts = mutableStateMapOf<String, BackInFacts>()
    private val looking = HashSet<String>()

    /** Ids with a fix in hand, and what has been done about each so far. */
    val fixing = mutableStateMapOf<String, Boolean>()
    val steps = mutableStateMapOf<String, List<FixStep>>()
    /** How far the current fix has come, per server id. */
    val percent = mutableStateMapOf<String, Int>()
    /** The message from a fix that did not succeed, per server id. */
    val failure = mutableStateMapOf<String, String>()
    /** Ids for which a pairing code is being asked for. */
    val askCode = mutableStateMapOf<String, Boolean>()

    /** Ids whose "another way back" rows are unfolded. */
    val waysOpen = mutableStateMapOf<String, Boolean>()

    /** Time limit for one fix step, in milliseconds. */
    internal var stepLimitMs = 20_000L

    /** Asks the server for its private network again; returns why it failed, or null. */
    internal var rejoin: suspend (Server) -> String? = { c.pair.rejoinNetwork(it) }

    /** What this device is called in messages: "phone" on Android, else "computer". */
    private val device: String
        get() = if (c.p.device.kind == "android") "phone" else "computer"

    /** True for a server this device has not signed in to yet: no inventory entry and no key
     *  fingerprint, with its host key not yet confirmed or the device key refused. */
    fun firstLogin(s: Server): Boolean {
        val mode = c.sshMode[s.id]
        // && binds tighter than ||, so this is (HOSTKEY and no recorded key change) or
        // (AUTH_FAILED and a device key exists). A missing hostKeyChanged entry counts as
        // unchanged.
        return c.adopt.inventory[s.id] == null && s.keyFp == null &&
            (mode == SshMode.HOSTKEY && c.hostKeyChanged[s.id] != true ||
                mode == SshMode.AUTH_FAILED && c.ssh.hasDeviceKey)
    }

    /**
     * True while a paired server that is not yet a member refuses this device's login under
     * per-server keys, though it is online and its sign-in is not stale.
     */
    fun awaitingFirstKey(s: Server): Boolean =
        s.paired?.isMember == false && c.p.device.perServerKeys &&
            c.sshMode[s.id] == SshMode.AUTH_FAILED &&
            c.reach[s.id] == Reach.ONLINE && !staleSignIn(s)

    /**
     * True when this server's refusal is the expected one: a paired server that is not yet a
     * member, under per-server keys, with no key, no SSH alias and no enrolment on this device.
     */
    fun expectedRefusal(s: Server): Boolean =
        s.paired?.isMember == false && c.p.device.perServerKeys &&
            c.sshMode[s.id] == SshMode.AUTH_FAILED &&
            s.keyFp == null && s.sshAlias.isNullOrBlank() &&
            !c.enroll.enrolledOn(s) && !staleSignIn(s)

    /** The sign-in mode a tile shows: an expected refusal shows as not tried. */
    fun shownMode(s: Server): SshMode =
        if (expectedRefusal(s)) SshMode.NOT_TRIED else c.sshMode[s.id] ?: SshMode.NOT_TRIED

    /** True when pairing reports this device revoked, without a key, or pointed at another server. */
    private fun staleSignIn(s: Server): Boolean =
        s.paired != null && c.pair.issue[s.id] in setOf("device_revoked", "no_key", "other_server")

    /**
     * True while this card should hold the get-back-in view: during a fix, or when a server that
     * is neither a member nor a first login is unreachable or its sign-in is stale.
     */
    fun gated(s: Server): Boolean {
        // A running fix holds the view whatever the rest says, so the card does not drop its
        // progress mid-fix.
        if (fixing[s.id] == true) return true
        // First-run holding wins over every reach check below.
        if (c.firstRun.holding(s)) return false
        if (s.paired?.isMember != true && !firstLogin(s)) {
            val reach = c.reach[s.id] ?: return false
            // A server not yet judged, or with no reach entry, is never gated.
            if (reach == Reach.UNKNOWN || reach == Reach.CHECKING) return false
            return reach == Reach.UNREACHABLE || staleSignIn(s)
        }
        return false
    }

    /**
     * True when the card has something to show: it is [gated], or, for a server that is not a
     * first login, the recovery diagnosis finds something needed.
     */
    fun shows(s: Server): Boolean =
        gated(s) || (!firstLogin(s) && c.recover.needed(s))

    /** Host and port from an address like https://host:port/path; the port defaults to 443 for
     *  https and 80 otherwise. Null when there is no host part. */
    internal fun hostPort(a: String): Pair<String, Int>? {
        val ssl = a.startsWith("https://")
        val hostPort = a.substringAfter("://").substringBefore('/')
        if (hostPort.isBlank()) return null
        if (hostPort.startsWith("[")) {
            val h = hostPort.substringAfter('[').substringBefore(']')
            val p = hostPort.substringAfter("]:", "").toIntOrNull() ?: if (ssl) 443 else 80
            return h to p
        }
        val h = hostPort.substringBefore(':')
        val p = hostPort.substringAfter(':', "").toIntOrNull() ?: if (ssl) 443 else 80
        return h to p
    }

    /** Looks up the facts about one server in the background. */
    fun look(s: Server) {
        // Keep the id in looking until the coroutine ends, so a second call for the same server
        // returns at once instead of starting a second fetch.
        if (!looking.add(s.id)) return  // one read at a time, per server
        c.scope.launch {
            try {
                val f = withContext(c.p.io) { LookFacts(s, this@GetBackInHub).facts() }
                facts[s.id] = f
                c.p.log("backin look answered=${f.answered} internet=${f.internet}")
            } finally {
                // Removed in finally so a fetch that throws still frees the id and a later look
                // can run.
                looking.remove(s.id)
            }
        }
    }

    /** Forgets the facts and looks again, then rediagnoses and rechecks the server and the networks. */
    fun again(s: Server) {
        // Dropping the old facts first makes the "on" line show Looking… until the new look
        // answers, unless the private network already answered.
        facts.remove(s.id)
        look(s)
        c.recover.diagnose(s)
        c.checkOne(s)
        c.networks.look()
    }

    /** The private-network view for a paired server when networks are available and it is not a
     *  backup server, else the SSH view. */
    fun model(s: Server): BackInModel =
        if (s.paired != null && c.networks.available && !c.backupServers.isBackupServer(s)) networkModel(s)
        else sshModel(s)

    /** The other ways back, in this order: a restart through the hosting company, wake, the
     *  console, and a fresh pairing code. [skip] drops ways by id. */
    private fun ways(s: Server, skip: Set<String> = emptySet()): List<WayLine> = buildList {
        if ("restart" !in skip) add(
            when {
                // Order of choice: act through the hosting company if possible, then ask to unlock
                // when the vault is locked, otherwise offer to link a company.
                c.ovh.canAct(s) -> WayLine(
                    "restart", "power", "Restart the server", "Through its hosting company", "Restart"
                ) { c.askOvh(s, QuickKind.OVH_RESTART) }
                c.ovh.isOvh(s) && c.ovh.state == OvhState.KEEPER_LOCKED -> WayLine(
                    "restart", "power", "Restart the server", "Unlock LibreVault to use the OVH link", "Unlock"
                ) { LibreVaultNeeded.unlock(c) }
                else -> WayLine(
                    "restart", "power", "Restart the server", "Needs its hosting company linked", "Link"
                ) { c.go(Screen.Providers) }
            }
        )
        if (c.canWake(s)) add(
            WayLine("wake", "power", "Wake the server", "Sends it a wake-up call", "Wake") { c.turnOn(s, "wake", null) }
        )
        if (c.hasConsole(s)) add(
            WayLine("console", "monitor", "Open the console", "The company's screen for the server", null) { c.console(s) }
        )
        // Only a paired server offers a fresh pairing code.
        if (s.paired != null && "pair" !in skip) add(
            WayLine("pair", "key", "Pair again with a code", "From the PC or another device", null) { askCode[s.id] = true }
        )
    }

    private fun networkModel(s: Server): BackInModel {
        val f = facts[s.id]
        val checks = ArrayList<CheckLine>()

        // Read once into a local so every message below uses the same word.
        val device = device

        // 1. Does the server answer?
        val name = s.name
        val addrs = c.pair.addressesFor(s)
        // An empty address list never counts as private-only.
        val onlyPrivate = addrs.isNotEmpty() && addrs.all { PairHub.isVpnAddress(it) }
        val onVpn = c.pair.answeredOnVpn(s.id)
        // True while this device's private connection has been stuck since it joined.
        val joinWait = c.firstRun.connectStuck(s)
        // Order matters: an answer counts before missing facts are considered, so a
        // private-network reply shows OK even before the first look finishes.
        val on = when {
            // An answer over the private network, or in the last look, counts.
            onVpn || f?.answered == true -> LineState.OK
            f == null -> LineState.WAIT
            // A private-only server, or one whose private connection is still coming up, can't be
            // judged from here yet.
            onlyPrivate || joinWait -> LineState.WAIT
            else -> LineState.BAD
        }
        checks += CheckLine("on", on, "Server is on", when (on) {
            LineState.OK -> "It answered a moment ago"
            LineState.WAIT -> if (f == null) "Looking…"
                              else if (joinWait && !onlyPrivate) "Can't tell until the private connection is up"
                              else "It can only be reached over its private network"
            LineState.BAD -> "It didn't answer from this $device"
        })
        // When the server is judged down, only the "on" and internet lines are shown. The engine,
        // network and sign-in lines are not built.
        if (on == LineState.BAD) {
            // Tell a server that is down apart from this device having no internet.
            val internet = f?.internet
            checks += CheckLine("internet", if (internet == true) LineState.OK else LineState.BAD,
                "This $device's internet", if (internet == true) "Working" else "Not working")
            return BackInModel(
                if (internet == false) "This $device has no internet" else "The server isn't answering",
                if (internet == false)
                    "Nothing could be reached from this $device. Connect to Wi-Fi or mobile data, then check again."
                else
                    "$name didn't answer on any of its addresses (${addrs.size}). It may be off or restarting, or its network may be down. " +
                        "Checking again looks at it once more; the ways below can start it again.",
                checks, CheckAction("Check again") { again(s) }, "refresh",
                ways(s), true
            )
        }

        // 2. This device's side of the private network.
        val nets = c.networks
        val row = nets.forServer(s.id)
        val st = row?.let { nets.state(it) }
        val partner = nets.partner
        // The engine's name in messages depends on whether LibreVPN is the partner and, without
        // it, on the platform.
        val engine = if (partner == PartnerState.NONE)
            (if (c.p.device.kind == "android") "The app's VPN" else "The VPN helper") else "LibreVPN"

        // The VPN engine: blocked by another VPN app, not yet allowed to run, or on.
        val blocked = nets.blockedBy != null
        val offered = nets.setupNeeded != null
        checks += when {
            blocked -> {
                // A blank notice is replaced, so the line always has detail text.
                val by = nets.blockedNotice().orEmpty().ifBlank { "Turn it off to use $engine" }
                CheckLine("engine", LineState.BAD, "Another VPN app is in the way", by, FixKind.ENGINE_BLOCKED)
            }
            offered -> CheckLine("engine", LineState.BAD, "$engine is off",
                "It isn't allowed to run yet", FixKind.ENGINE_ALLOW)
            else -> CheckLine("engine", LineState.OK, "$engine is on", "Ready")
        }

        checks += if (row == null)
            CheckLine("net", LineState.BAD, "Private network on this $device",
                "Missing from ${if (nets.partner == PartnerState.NONE) "this $device" else "LibreVPN"}",
                FixKind.NET_MISSING)
        else CheckLine("net", LineState.OK, "Private network on this $device", "${row.range}")

        if (row == null) {
            checks += CheckLine("switch", LineState.WAIT, "Private network is switched on", "Waits for the network")
            checks += CheckLine("answers", LineState.WAIT, "Private network answers", "Waits for the network")
        } else {
            val stat = nets.stats[row.id]
            // The engine reports a switched-off network in its error.
            val off = stat?.error?.contains("Switched off", ignoreCase = true) == true
            checks += if (off)
                CheckLine("switch", LineState.BAD, "Private network is switched on", "Switched off in LibreVPN", FixKind.NET_OFF)
            else CheckLine("switch", LineState.OK, "Private network is switched on", "Automatic")

            // Whether the private network answers; it waits while the switch is off.
            val up = st == NetState.Done
            checks += when {
                // checks.last() is the switch line just added, so a switched-off network makes
                // "answers" wait instead of failing too.
                checks.last().state == LineState.BAD ->
                    CheckLine("answers", LineState.WAIT, "Private network answers", "Waits for the switch")
                up -> CheckLine("answers", LineState.OK, "Private network answers", "Connected")
                st == NetState.Connecting || st == NetState.Reconnecting || nets.busy ->
                    CheckLine("answers", LineState.WAIT, "Private network answers", "Connecting…")
                else -> {
                    // Say why when the state names it.
                    val what = (st as? NetState.Wrong)?.what ?: (st as? NetState.Blocked)?.what ?: "No answer yet"
                    CheckLine("answers", LineState.BAD, "Private network answers", what, FixKind.NET_SILENT)
                }
            }
        }

        // 3. Sign-in, shown as a problem only once nothing above it is bad.
        val issue = c.pair.issue[s.id]
        // Worked out before the sign-in line is added, so it covers only the lines above it.
        val somethingBad = checks.any { it.state == LineState.BAD }
        checks += when {
            issue != null && !somethingBad -> CheckLine("signin", LineState.BAD, "Sign-in", when (issue) {
                "other_server" -> "That address belongs to another server"
                else -> "$name doesn't know this $device any more"
            }, FixKind.SIGN_IN)
            // Here checks.last() is the "answers" line. Sign-in shows Checking… only when the
            // private network answers.
            !somethingBad && checks.last().state == LineState.OK ->
                CheckLine("signin", LineState.WAIT, "Sign-in", "Checking…")
            else -> CheckLine("signin", LineState.WAIT, "Sign-in", "Waits for the private network")
        }

        // The first BAD line in the order built: on, engine, net, switch, answers, sign-in.
        val failing = checks.firstOrNull { it.state == LineState.BAD }
        // While the private connection is still coming up after joining, say that instead.
        val netStuck = joinWait && (failing == null || failing.id == "answers")
        val why = when {
            netStuck -> "This $device's private connection to $name isn't up yet"
            failing != null -> "Can't get in from this $device"
            else -> "The server isn't answering"
        }
        val detail = when {
            netStuck -> "This $device joined $name a few minutes ago, but its private connection to $name " +
                "hasn't answered yet. " + (
                    if (failing != null) "Fix it hands the network over again and looks once more."
                    else "Check again looks once more."
                )
            failing != null -> "$name is on, but this $device can't sign in to it because it has no working private " +
                "network to it. Fix it mends the first thing that went wrong, then the next, and looks again. If the " +
                "network can't be put back by itself it asks for a pairing code."
            else -> "Everything on this $device looks right, but $name hasn't answered over its private network yet. " +
                "Check again in a moment."
        } + ((s.paired?.sshPort?.let { " Its SSH port ($it) only answers inside the private network." }) ?: "")
        // Fix it is offered only when some line is BAD. Otherwise the action only looks again.
        return BackInModel(why, detail, checks,
            if (failing != null) CheckAction("Fix it") { fix(s) } else CheckAction("Check again") { again(s) },
            if (failing != null) "fix" else "refresh", ways(s), false)
    }

    private fun sshModel(s: Server): BackInModel {
        val d = c.recover.diag[s.id]
        val steps = c.recover.steps(s)
        val checks = ArrayList<CheckLine>()

        // 1. Does anything answer: SSH, the unlock port, or the reachability check?
        val on = when {
            d == null -> LineState.WAIT
            d.sshOpen == true || d.unlockOpen == true -> LineState.OK
            // A reachability result of ONLINE counts as on even when neither port answered.
            c.reach[s.id] == Reach.ONLINE -> LineState.OK
            else -> LineState.BAD
        }
        checks += CheckLine("on", on, "Server is on", when (on) {
            LineState.OK -> "It answers"
            LineState.WAIT -> "Looking…"
            LineState.BAD -> "Nothing answers at its address"
        })

        // 2. Can this device sign in? It waits while nothing answers.
        val signIn = when {
            d == null -> LineState.WAIT
            d.ssh == SshOutcome.OK -> LineState.OK
            // A successful SSH result is checked before this, so sign-in shows OK even when "on"
            // is BAD.
            on == LineState.BAD -> LineState.WAIT
            else -> LineState.BAD
        }
        checks += CheckLine("signin", signIn, "Sign-in", when (d?.ssh) {
            SshOutcome.OK -> "Works"
            SshOutcome.AUTH -> "This $device's key isn't accepted"
            SshOutcome.HOSTKEY -> "The server's identity isn't confirmed"
            else -> if (on == LineState.BAD) "Waits for the server" else "Not working yet"
        })

        // 3. Is it waiting for its disk password?
        val disk = steps.any { it.id == "unlock" && it.state == RState.AVAILABLE }
        if (disk) checks += CheckLine(
            "unlock", LineState.BAD, "Disk password", "It is waiting for its disk password"
        )

        // The main way in: an unlock or spare key first, then recovery, then any other available step.
        val pickable = steps.filter {
            it.state == RState.AVAILABLE && it.action != null &&
                it.id !in setOf("provider-restart", "console", "panel", "rescue", "rescue-off", "recover")
        }
        // Lead choice: an unlock or spare-key step, then recovery, then the first other available
        // step with an action. Restart, console, panel and rescue steps are never picked as lead.
        val lead = pickable.firstOrNull { it.id == "unlock" || it.id == "spare-key" }
            ?: steps.firstOrNull { it.id == "recover" && it.state == RState.AVAILABLE }
            ?: pickable.firstOrNull()
        val main = lead?.action ?: CheckAction("Check again") {
            c.recover.diagnose(s); c.checkOne(s)
        }
        val off = on == LineState.BAD
        // The rest of what recovery offers, shown as extra ways.
        val others = steps.filter {
            // Compared by identity so the lead step is not offered again among the extra ways.
            it.state == RState.AVAILABLE && it.action != null && it !== lead &&
                it.id in setOf("recover", "rescue", "rescue-off", "panel", "spare-key", "your-key", "hostkey")
        }.map { st ->
            val a = st.action!!
            // Only the detail's first sentence is kept, cut to 70 characters.
            WayLine(st.id, "key", st.title, st.detail.substringBefore(". ").take(70), a.label) { a.run() }
        }
        return BackInModel(
            if (off) "The server isn't answering"
            else if (lead?.id == "unlock") "The server is waiting for its disk password"
            else "Can't get in from this $device",
            steps.firstOrNull { it.state == RState.INFO }?.detail
                ?: "${Brand.name} looked at what answers (SSH, the unlock port, a login) and lists only what can help. " +
                   "Anything that changes something asks first.",
            checks, main,
            if (lead != null) "fix" else "refresh",
            others + ways(s, skip = setOf("pair")),
            off
        )
    }

    /** Works through the fixes for what the model finds wrong, one at a time, then checks that this
     *  device can sign in. When nothing is flagged it tries the private network. */
    fun fix(s: Server) {
        // Only one fix runs per server. A second press while fixing does nothing.
        if (fixing[s.id] == true) return
        // The plan is the fix of every flagged line, in line order. With none flagged, the private
        // network is tried.
        val plan = model(s).lines.mapNotNull { it.fix }.ifEmpty { listOf(FixKind.NET_SILENT) }
        fixing[s.id] = true
        failure.remove(s.id)
        askCode.remove(s.id)
        percent[s.id] = 0
        // One step per planned fix plus a final sign-in check, so the list is always one longer
        // than the plan.
        steps[s.id] = plan.map { FixStep(it.doing, LineState.WAIT) } +
            FixStep("Checking you can sign in", LineState.WAIT)
        c.p.log("backin fix plan=${plan.map { it.name }}")
        c.scope.launch {
            fixServer(plan, s)
        }
    }

    /** Does the fix for one thing found wrong. Returns a message for the person when it could not
     *  finish, else null. */
    @Suppress("ReturnCount")
    internal suspend fun doFix(s: Server, k: FixKind): String? {
        val nets = c.networks
        when (k) {
            // A blocked engine cannot be fixed here. This branch always returns a message.
            FixKind.ENGINE_BLOCKED -> return nets.blockedNotice()
                ?: "Turn the other VPN app off, then press Fix it again."

            FixKind.ENGINE_ALLOW -> {
                // Wait up to 15 seconds for the engine to stop asking for permission.
                nets.connectAll()
                var waited = 0
                // At most 15 rounds (15_000 / 1_000). A null poll ends the wait early.
                while (waited < 15_000) {
                    if (withContext(c.p.io) { nets.pollNetwork() } == null) break
                    withContext(c.p.io) { nets.recheckNetwork() }
                    waited += 1_000
                }
                // Still waiting for permission: ask for it.
                withContext(c.p.io) { nets.settleNetwork() }?.let {
                    c.p.notifier.notifyAllow(
                        "Allow ${s.name}'s private network",
                        "Tap to allow it, then press Fix it again."
                    )
                    return "Allow it in ${if (nets.partner == PartnerState.NONE) "Android's question" else "LibreVPN"}, " +
                        "then press Fix it again."
                }
                // Clearing setupNeeded makes the engine line read as on the next time the model is
                // built.
                nets.setupNeeded = null
                nets.wantNow(s.id)
                nets.syncNow()
            }
            FixKind.NET_MISSING -> {
                // Ask the server for its network again.
                val why = rejoin(s)
                // The reason from rejoin is not shown. The person always gets the same pairing
                // advice.
                if (why != null) return "The server didn't give this $device its network. Pair again with a code."
                nets.wantNow(s.id); nets.announce(s)
            }

            FixKind.NET_OFF -> {
                nets.wantNow(s.id)
                nets.syncNow()
                // Only LibreVPN can switch it back on.
                val stat = nets.stats[nets.netIdOf(s.id)]
                if (stat?.error?.contains("Switched off", ignoreCase = true) == true)
                    return "LibreVPN still has it switched off. Open LibreVPN and turn ${s.name}'s network on."
            }

            FixKind.NET_SILENT -> {
                nets.wantNow(s.id)
                nets.syncNow()

                // Look for up to 20 seconds, then let self-heal try.
                var waited = 0
                // At most 14 rounds (0 to 19_500 in steps of 1_500). The fix returns at once as
                // soon as the network is up.
                while (waited < 20_000) {
                    nets.look()
                    if (nets.upFor(s.id)) return null
                    withContext(c.p.io) {
                        waitOneAndAHalfSeconds(this@GetBackInHub)
                    }
                    waited += 1_500
                }

                // Self-heal runs only after every round found the network down. Only PAIR_AGAIN
                // becomes a message, and any other outcome ends the fix with null.
                val r = c.selfHeal.run(s)
                if (r == HealOutcome.PAIR_AGAIN)
                    return "${s.name} doesn't answer on its private network. Pair again with a code."
            }

            FixKind.SIGN_IN -> {
                // Repair a stale sign-in off the main thread.
                val restored = withContext(c.p.io) { c.pair.health.repairIfStale(s) }
                if (restored) return null
                return "${s.name} no longer knows this $device. Pair again with a code."
            }
        }
        return null
    }
}
