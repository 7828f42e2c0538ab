package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.HashSet
import kotlinx.coroutines.withContext
import org.zalvotix.admin.caps.BlockEngine
import org.zalvotix.admin.caps.BlockMethod
import org.zalvotix.admin.caps.BlockRequest
import org.zalvotix.admin.caps.Capabilities
import org.zalvotix.admin.caps.FoundBlock
import org.zalvotix.admin.caps.IpAddr
import org.zalvotix.admin.caps.SudoState
import org.zalvotix.admin.health.Block
import org.zalvotix.admin.health.BlockDuration
import org.zalvotix.admin.health.BlockGuard
import org.zalvotix.admin.health.BlockList
import org.zalvotix.admin.health.BlockState
import org.zalvotix.admin.health.Blocks
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.status.SshMode

class BlocksHub(internal val c: Controller) {

    var open by mutableStateOf<String?>(null)
    val lists = mutableStateMapOf<String, BlockList>() // what CrowdSec has blocked, by server
    val shown = mutableStateMapOf<String, List<Block>>() // lists minus our own rules
    val errors = mutableStateMapOf<String, String>()
    val busy = mutableStateMapOf<String, Boolean>()
    val result = mutableStateMapOf<String, String>() // the outcome of the last try
    /** Our own blocks as read back from each server. */
    val found = mutableStateMapOf<String, List<FoundBlock>>() // no entry = not looked yet

    /** How ZalvoTix says each server blocks, where it has told us. */
    private val lpMethod = mutableStateMapOf<String, BlockMethod>()
    var formFor by mutableStateOf<String?>(null)
    var formAddress by mutableStateOf("")

    var failedFor by mutableStateOf<String?>(null)

    /** Keys of notices already given, so each problem is told once. */
    private val told = HashSet<String>()

    /** The addresses known to be ours: the one the server saw us come from, then
     *  every VPN peer's address. */
    private fun known(s: Server, seenAs: String?): List<String> {
        val mine = listOfNotNull(seenAs)
        val peers = c.settings.vpnDevices.flatMap { d ->
            d.peers.map { it.address.substringBefore('/') }
        }
        return mine + peers
    }

    /** The way a server blocks, from what we know of it. */
    fun method(s: Server): BlockMethod? {
        val it = c.caps.of(s)
        if (it == null) {
            if (!c.caps.isLp(s)) return null
            // Nothing read yet: a ZalvoTix server is taken to block the way it
            // last told us, or through ZalvoTix itself.
            return lpMethod[s.id] ?: BlockMethod.ZALVOTIX
        }
        if (it.lpBlocks) return BlockMethod.ZALVOTIX
        // Otherwise the first method the server offers, if it can act at all.
        return if (it.canAct) it.blockMethods().firstOrNull() else null
    }

    fun canBlock(s: Server) = c.hasSsh(s) && method(s) != null

    /** The gloss the block button carries: how this server blocks an address.
     *  Nothing if we do not know. */
    fun blocksWith(s: Server): String? {
        val m = method(s) ?: return null
        // For ZalvoTix, name the method it reported using where it has told us.
        val eff = if (m == BlockMethod.ZALVOTIX) lpMethod[s.id]?.takeIf { it != BlockMethod.ZALVOTIX } ?: m
                  else m
        return "Blocks with: ${eff.title}"
    }

    /** Whether a block survives a restart of the server. */
    fun comesBack(s: Server): String? {
        val m = method(s) ?: return null
        // Nothing read yet gives no answer, even for a ZalvoTix server.
        val it = c.caps.of(s) ?: return null
        val eff = if (m == BlockMethod.ZALVOTIX) lpMethod[s.id] ?: m else m
        return "Comes back after a restart: " +
            if (BlockEngine.comesBack(eff, it)) "Yes" else "Re-applied by the app"
    }

    /** What the server is blocking, and which of our own blocks are on it. */
    suspend fun load(s: Server) {
        busy[s.id] = true
        errors.remove(s.id)
        try {
            val it = c.caps.of(s)
            // Ask CrowdSec directly only where the server can be read directly;
            // otherwise ask ZalvoTix.
            if (it != null && it.basic) loadPlain(s, it) else loadLp(s)
            lookForMine(s)
        } finally {
            // Cleared in finally so that a failed load never leaves the panel busy.
            busy.remove(s.id)
        }
    }

    /** The ZalvoTix path: ask it for the decisions as JSON, and read from its
     *  answer whether CrowdSec is there. */
    private suspend fun loadLp(s: Server) {
        val r = c.health.lp(s, "crowdsec", "decisions", "--json", timeoutSec = 50)
        // The address the server sees our connection come from.
        val seen = withContext(c.p.io) {
            // SSH_CLIENT holds the client address, client port and server port, separated by
            // spaces.
            c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s", "echo \"\$SSH_CLIENT\"\n", 15_000))
        }.out
        val l = Blocks.parse(r.out)
        when {
            r.out.contains("lp-no-cli") ->
                errors[s.id] = "ZalvoTix isn't on ${s.name}."
            r.exit == 255 ->
                errors[s.id] = "Couldn't reach ${s.name} over SSH."
            l == null ->
                errors[s.id] = if (r.exit == 3) "CrowdSec isn't installed on ${s.name}."
                               else "Needs ZalvoTix 0.10.59 to list the blocked addresses."
            else -> {
                lists[s.id] = l
                // The ZalvoTix answer is set apart by address rather than id.
                shown[s.id] = Blocks.order(l.blocks.filterNot { b -> c.settings.manualBlocks.any { sameAddress(it.address, b.address) } },
                                           known(s, Blocks.clientIp(seen)))
            }
        }
        // Ask which block method ZalvoTix uses, for any ZalvoTix server.
        if (c.caps.isLp(s)) {
            val r2 = c.health.lp(s, "security", "block-method", "--json", timeoutSec = 30)
            // An answer that does not parse keeps the method reported before.
            Blocks.parseMethod(r2.out)?.let { lpMethod[s.id] = it }
        }
    }

    private suspend fun loadPlain(s: Server, it: Capabilities) {
        // The address the server sees our connection come from.
        val seen = c.caps.run(s, "echo \"\$SSH_CLIENT\"\n", 15).out
        // The capability report says whether CrowdSec is there.
        if (!it.crowdsec) {
            // No CrowdSec: nothing is listed, and the panel shows an empty list rather than an
            // error.
            lists.remove(s.id)
            shown[s.id] = emptyList()
            return
        }
        // A plain locale so the JSON parses, and as root (sudo without a password
        // where the login is not root), since CrowdSec's decisions need it.
        val r = c.caps.run(s, """
            |PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
            |if [ "$(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
            |${'$'}S cscli decisions list -o json 2>/dev/null
            |""".trimMargin(), 40)
        val l = Blocks.parseCscli(r.out, c.p.now())
        if (l != null) {
            lists[s.id] = l
            // Our own rules are set apart
            val cs = l.blocks.filterNot { b -> b.id.isNotEmpty() && c.settings.manualBlocks.any { it.id == b.id } }
            shown[s.id] = Blocks.order(cs, known(s, Blocks.clientIp(seen)))
        } else if (r.exit == 255) {
            errors[s.id] = "Couldn't reach ${s.name} over SSH."
        } else {
            errors[s.id] = "Couldn't list the blocked addresses on ${s.name}."
        }
    }

    /** Reads back which of our own blocks this server carries. */
    suspend fun lookForMine(s: Server) {
        val c2 = c.caps.of(s)
        if (c2 != null && c2.basic) {
            // Without the right to act, and sudo known, there is nothing to read with.
            if (!c2.canAct && c.caps.of(s)?.sudo != SudoState.UNKNOWN) {
                found[s.id] = emptyList(); return
            }
            // Read our own rules back, whichever method put them there.
            val r = c.caps.run(s, BlockEngine.listScript(), 40)
            // Stored only when the output reached its end marker, so a cut-off answer never
            // replaces an earlier list with a short one.
            if (r.exit != 255 && r.out.contains("@@end")) found[s.id] = BlockEngine.parseList(r.out)
            return
        }
        // A server that does not block through ZalvoTix cannot be asked.
        if (c2 != null && !c2.lpBlocks) return
        val r = c.health.lp(s, "security", "blocks", "--json", timeoutSec = 30)
        // An answer that does not parse leaves found as it was.
        Blocks.parseMine(r.out)?.let { found[s.id] = it }
    }

    /** Open the server's block panel. */
    fun show(s: Server) { open = s.id; result.remove(s.id) }
    fun close() { open = null }

    /** The active manual blocks that belong on this server, newest first. */
    fun mineFor(s: Server) = c.settings.manualBlocks
        .filter { it.appliesTo(s.id) && it.active(c.p.now()) }
        .sortedByDescending { it.createdAt }

    private fun modeKey(s: Server) = "${s.id}:blocks"

    /** How willing the app is to put this server right when what it should hold is missing. */
    fun mode(s: Server): StepMode {
        val saved = c.settings.stepModes[modeKey(s)]
        // A saved name that is no longer a StepMode falls through to the whole-server setting.
        if (saved != null) StepMode.values().firstOrNull { it.name == saved }?.let { return it }
        // Otherwise the mode set for the whole server, then AUTO.
        val legacy = c.settings.stepModes["${s.id}:*"]
            ?.let { old -> StepMode.values().firstOrNull { it.name == old } }
        return legacy ?: StepMode.AUTO
    }

    fun setMode(s: Server, m: StepMode) {
        val next = c.settings.stepModes.toMutableMap().also { it[modeKey(s)] = m.name }
        c.updateSettings(c.settings.copy(stepModes = next))
    }

    /** Where does this block stand on the server, for the one we are looking at? */
    fun state(s: Server, b: ManualBlock): BlockState = when (present(s, b)) {
        true -> BlockState.DONE
        false -> BlockState.MISSING
        // Not looked at yet.
        null -> BlockState.UNKNOWN
    }

    private fun targetsOf(b: ManualBlock): List<Server> =
        if (b.allServers) c.servers.filter { c.hasSsh(it) && it.paired?.isMember != true }
        else c.servers.filter { it.id in b.servers && c.hasSsh(it) }

    private fun save(b: ManualBlock) {
        // Replaces by id. A block that is not already stored is not added.
        val next = c.settings.manualBlocks.map { if (it.id == b.id) b else it }
        c.updateSettings(c.settings.copy(manualBlocks = next))
    }

    /** Drop the blocks that are done, which is what keeps the list from growing
     *  forever. A block leaves once it has run out or been unblocked AND we have
     *  seen it withdrawn everywhere it was applied: dropping it earlier would let a
     *  server that was unreachable at the time quietly keep blocking forever. */
    private fun forgetEnded() {
        val now = c.p.now()
        val ended = c.settings.manualBlocks
            .filter { b ->
                (b.endedAt > 0L || b.expired(now)) &&
                    targetsOf(b).all { it.id in b.clearedOn }
            }
            .map { it.id }.toSet()
        if (ended.isEmpty()) return
        c.updateSettings(c.settings.copy(manualBlocks = c.settings.manualBlocks.filterNot { it.id in ended }))
    }

    /** Put right what should be present and is not, and take away what should be
     *  gone and is still there. Both directions, from the same list, so that one
     *  does not undo the other.
     *
     *  Only for a server that is online and reachable over SSH. */
    suspend fun reconcile(s: Server) {
        if (!c.hasSsh(s) || c.reach[s.id] != Reach.ONLINE || c.sshMode[s.id] != SshMode.OK) return
        // One pass per server at a time.
        if (!reconciling.add(s.id)) return
        try {
            val now = c.p.now()
            // A block that is no longer active is skipped here only once this server is in its
            // clearedOn. Until then it stays in the list so it can be lifted or marked cleared.
            val mine = c.settings.manualBlocks.filter { b ->
                (b.allServers || s.id in b.servers) &&
                    !(!b.active(now) && s.id in b.clearedOn)
            }
            if (mine.isEmpty()) return

            // A server read directly with nothing to block with has nothing to put right.
            if (method(s) == null) {
                // A server with nothing read yet, or not read directly, goes on to ask
                // ZalvoTix.
                if (c.caps.of(s)?.basic == true) return
            }
            // `present` answers null for a block not looked at, and that is no
            // ground to act on, so look first.
            lookForMine(s)
            // lookForMine leaves found untouched when its read fails, so this stops only when no
            // read has ever succeeded.
            if (found[s.id] == null) return

            for (b in mine) {
                val present = present(s, b) == true
                val ended = b.endedAt > 0L || b.expired(now)
                when {
                     ended && present -> {
                        // An unblocked block is lifted; one that only ran out is
                        // lifted only in AUTO mode.
                        if (b.endedAt > 0L || mode(s) == StepMode.AUTO) {
                            val err = liftOne(s, b)
                            if (err == null) {
                                lookForMine(s)
                                // clearedOn is added to only after a fresh read shows the block
                                // gone. A lift that was not refused but did not take keeps the
                                // block in the list.
                                if (present(s, b) != true) save(b.copy(clearedOn = (b.clearedOn + s.id).distinct()))
                            }
                        }
                    }
                    // Ended and already absent: recorded as cleared without running anything on
                    // the server.
                    ended -> save(b.copy(clearedOn = (b.clearedOn + s.id).distinct()))
                    // Seen present again, so any earlier notice about this block here is
                    // forgotten, and a later loss is told anew.
                    present -> told.removeAll { it.startsWith("${s.id}:${b.id}:") }
                    else -> when (mode(s)) {
                        StepMode.AUTO -> {
                            val err = applyOne(s, b)
                            if (err == null) {
                                c.notices.tell("Put back a block on ${s.name}",
                                    "${b.address} was missing there, so it was blocked again.")
                                lookForMine(s)
                            } else if (told.add("${s.id}:${b.id}:err")) {
                                c.notices.tell("A block is missing on ${s.name}",
                                    "${b.address} isn't blocked there, and putting it back didn't work: $err")
                            }
                        }
                        // Say so once, and put nothing right.
                        StepMode.CHECK -> if (told.add("${s.id}:${b.id}:missing")) {
                            c.notices.tell("A block is missing on ${s.name}",
                                "${b.address} isn't blocked there. Open Blocked to put it back.")
                        }
                        StepMode.MANUAL -> { /* left to the user */ }
                    }
                }
            }
            forgetEnded()
        } finally {
            // Done in finally so that a pass that throws still lets the next one run.
            reconciling.remove(s.id)
        }
    }

    /** Put one block right there and then, and read back what the server holds. */
    suspend fun applyNow(s: Server, b: ManualBlock): String? {
        val err = applyOne(s, b)
        lookForMine(s)
        return err
    }

    /** Servers whose reconcile is running. */
    private val reconciling = HashSet<String>()

    /** Is this one of the blocks we know to be ours on this server? null = we have not looked yet.
     *  Not the address alone: two of our blocks can share an address. */
    fun present(s: Server, b: ManualBlock): Boolean? {
        val f = found[s.id] ?: return null
        // Matched by id, by address where no id was read back, or by address for
        // a CrowdSec block carrying any id.
        return f.any {
            (it.id.isNotEmpty() && it.id == b.id) ||
                (it.id.isEmpty() && sameAddress(it.address, b.address)) ||
                (it.id.isNotEmpty() && sameAddress(it.address, b.address) &&
                    it.method == BlockMethod.CROWDSEC)
        }
    }

    private fun sameAddress(a: String, b: String) =
        IpAddr.clean(a).removeSuffix("/32").removeSuffix("/128") ==
            IpAddr.clean(b).removeSuffix("/32").removeSuffix("/128")

    /** Whether the address looks like the user's own connection, checked before
     *  blocking it. */
    suspend fun guard(s: Server, address: String): String? {
        // Where we came in from; empty if it could not be asked.
        val seen = runCatching {
            withContext(c.p.io) { c.ssh.run(SshCall(SshTo.OfServer(s),
                c.bank.who(s), "sh -s", "echo \"\$SSH_CLIENT\"\n", 15_000)) }.out
        }.getOrElse { "" }
        // Ranges known to be ours: the server's VPN subnet, and the local
        // network of a server at a private address.
        val extra = listOfNotNull(c.status[s.id]?.lp?.vpnSubnet) +
            (if (Commands.isPrivateAddress(s.host))
                listOf(s.host.substringBeforeLast('.') + ".0/24") else emptyList())
        return BlockGuard.looksLikeYou(IpAddr.clean(address), Blocks.clientIp(seen),
            c.settings.vpnDevices.flatMap { d -> d.peers.map { it.address.substringBefore('/') } },
            extra)
    }

    /** Why an address we were typed cannot be blocked, or nothing. */
    fun validate(address: String): String? =
        if (IpAddr.valid(address.trim())) null else
            "That doesn't look like an address. Use something like 203.0.113.5, or a range like 203.0.113.0/24."

    /** Add a block. Stored first so it is never lost if the send fails, then the
     *  server is brought to agree. Returns what to tell the user. */
    suspend fun block(s: Server, address: String, dur: BlockDuration, reason: String,
                      all: Boolean, yesEvenMine: Boolean = false): String {
        validate(address)?.let { return it }
        val now = c.p.now()
        val b = ManualBlock(
            id = newId(), address = IpAddr.clean(address), reason = BlockEngine.safeReason(reason),
            until = dur.seconds?.let { now + it * 1000 },
            servers = if (all) emptyList() else listOf(s.id),
            allServers = all, createdBy = c.enroll.deviceName(), createdAt = now,
        )
        // Saved before any server is tried, so reconcile can put the block in place later on a
        // server that fails now.
        c.updateSettings(c.settings.copy(manualBlocks = c.settings.manualBlocks + b))

        val targets = if (all) targetsOf(b) else listOf(s)
        val ok = mutableListOf<String>(); val failed = mutableListOf<Pair<String, String>>()
        for (t in targets) {
            // The yes-even-mine override reaches only the server the user acted from.
            val err = applyOne(t, b, yesEvenMine && t.id == s.id)
            if (err == null) ok.add(t.name) else failed.add(t.name to err)
        }
        for (t in targets) lookForMine(t)
        c.users.log(s, "Blocked ${b.address}${if (b.reason.isNotBlank()) " (${b.reason})" else ""} for ${dur.title.lowercase()}${if (all) " on all servers" else ""}")
        c.security.refresh(s)
        val msg = when {
            failed.isEmpty() && ok.size == 1 -> "Blocked ${b.address} on ${ok[0]}."
            failed.isEmpty() -> "Blocked ${b.address} on ${ok.size} servers."
            // When every target failed, the first failure alone is shown.
            ok.isEmpty() -> failed.first().second
            else -> "Blocked ${b.address} on ${ok.joinToString()}. Not yet on ${failed.joinToString { it.first }}: it is added when they answer."
        }
        result[s.id] = msg
        return msg
    }

    /** Put one block on one server's firewall. Returns null on success. */
    suspend fun applyOne(s: Server, b: ManualBlock, yesEvenMine: Boolean = false): String? {
        val it = c.caps.of(s)
        val m = method(s) ?: return it?.sudoNote ?: "${s.name} has nothing the app can block with here."
        val secs = b.secondsLeft(c.p.now())
        // ZalvoTix is told our own id so its list can show ours apart.
        if (m == BlockMethod.ZALVOTIX) {
            val args = buildList {
                add("security"); add("block"); add(b.address)
                // The time left is rounded up to the first duration, in declaration order, that
                // covers it. Anything longer than all of them becomes "30d".
                add("--for"); add(secs?.let { forArgFor(it) } ?: "forever")
                if (b.reason.isNotBlank()) { add("--reason"); add(LpCli.quoted(b.reason)) }
                add("--id"); add(b.id)
                if (yesEvenMine) add("--yes-even-mine")
                add("--json")
            }
            val r = c.health.lp(s, *args.toTypedArray(), timeoutSec = 40)
            val ok = Blocks.parseBlockAnswer(r.out)
            return when {
                r.out.contains("lp-no-cli") -> "ZalvoTix isn't on ${s.name}."
                r.exit == 255 -> "Couldn't reach ${s.name} over SSH."
                r.exit == 3 -> "Nothing on ${s.name} can block an address."
                // Refused: the reason is the last line the server printed.
                r.exit == 4 -> {
                    val say = lastLine("${r.out}\n${r.err}") ?: "${s.name} refused it."
                    "This looks like you: $say"
                }
                // No answer it understands: too old for `security block`.
                ok == null -> "Needs ZalvoTix 0.10.60."
                // A non-empty answer is an error message to show; an empty one means the block was
                // taken.
                ok.isNotEmpty() -> ok
                else -> null
            }
        }
        val r = c.caps.run(s, BlockEngine.apply(m, BlockRequest(b.id, b.address, secs, b.reason)), 40)
        if (r.exit == 255) return "Couldn't reach ${s.name} over SSH."
        // sudo -n prints this instead of asking, so the script fails rather than waiting for a
        // password.
        if ((r.out + r.err).contains("password is required"))
            return it?.sudoNote ?: "This login has no passwordless sudo, so the app can't block here."
        // Success needs both exit 0 and output ending in "ok". Anything else is reported as a
        // failure.
        if (r.exit == 0 && r.out.trimEnd().endsWith("ok")) return null
        // Say why: the last non-blank line of what came back.
        return (r.err + "\n" + r.out).lineSequence()
            .map { it.trim() }.lastOrNull { it.isNotBlank() }?.take(140)
            ?: "${s.name} refused."
    }

    /** Take one block off one server. Returns an error, or null. */
    suspend fun liftOne(s: Server, b: ManualBlock): String? {
        val it = c.caps.of(s)
        // && binds tighter than ||, so this reads as (capabilities known and not blocking through
        // ZalvoTix) or (nothing read and not a ZalvoTix server). Either way the block is
        // removed by BlockEngine scripts rather than the ZalvoTix CLI.
        if (it != null && !it.lpBlocks || it == null && !c.caps.isLp(s)) {
            // Take it back by the methods it was found with, and the server's own.
            val here = (found[s.id] ?: emptyList())
                .filter { it.id == b.id || (it.id.isEmpty() && sameAddress(it.address, b.address)) }
                .map { it.method }
            // ZALVOTIX is never passed to BlockEngine.remove. The server's own method is added,
            // so a block is still removed by that method when nothing matching it was read back.
            val ms = ((here + listOfNotNull(method(s))).distinct()).filter { it != BlockMethod.ZALVOTIX }
            var err: String? = null
            for (m in ms) {
                val r = c.caps.run(s, BlockEngine.remove(m, b.id, b.address), 40)
                if (r.exit == 255) return "Couldn't reach ${s.name} over SSH."
                if ((r.out + r.err).contains("password is required"))
                    // A missing sudo password does not stop the loop; the other methods are still
                    // tried, and only the last such message is returned. Exit 255 returns at once.
                    err = it?.sudoNote ?: "This login has no passwordless sudo, so the app can't unblock here."
            }
            return err
        }
        val r = c.health.lp(s, "security", "unblock", b.address, "--json", timeoutSec = 40)
        // Only an unreachable server counts as failure here. Callers read the server back to learn
        // whether the block is really gone.
        return if (r.exit == 255) "Couldn't reach ${s.name} over SSH." else null
    }

    /** Take back a block that we put. It is marked ended rather than deleted, and
     *  lifted on every server that can be reached; it is forgotten once it is
     *  seen gone everywhere. Returns an error, or null. */
    suspend fun unblockMine(s: Server, b: ManualBlock): String? {
        // The end time is saved before any server is touched, so reconcile keeps lifting it
        // wherever this pass fails or cannot reach.
        val ended = b.copy(endedAt = c.p.now())
        save(ended)
        var lastErr: String? = null
        val waiting = mutableListOf<String>()
        val off = mutableListOf<String>()
        val stillOn = mutableListOf<String>()
        for (t in targetsOf(ended)) {
            // A server that is not online is not added to clearedOn, so forgetEnded keeps the
            // block until that server has been seen clear.
            if (c.reach[t.id] != Reach.ONLINE) { waiting.add(t.name); continue }
            val err = liftOne(t, ended)
            if (err != null) {
                lastErr = lastErr ?: err; stillOn.add(t.name); continue
            }
            // Confirmed withdrawn, not merely not refused.
            lookForMine(t)
            // A server whose blocks have never been read gives null here and is left waiting.
            // The stored copy is re-read, not `ended`, so clearings saved earlier in this loop are
            // kept.
            if (present(t, ended) == false) {
                off.add(t.name)
                // Update the stored copy, which carries the end time and earlier clearings.
                c.settings.manualBlocks.firstOrNull { it.id == b.id }?.let { cur ->
                    save(cur.copy(clearedOn = (cur.clearedOn + t.id).distinct()))
                }
            } else if (present(t, ended) == null) {
                waiting.add(t.name)
            } else {
                stillOn.add(t.name)
            }
        }
        forgetEnded()
        result[s.id] = when {
            stillOn.isEmpty() -> "Unblocked ${b.address}."
            else -> "${b.address} is still blocked on ${stillOn.joinToString()}" +
                (lastErr?.let { " ($it)" } ?: "") +
                "; the app will try again."
        } + when {
            waiting.isNotEmpty() ->
                " ${waiting.joinToString()} will let go of it when ${if (waiting.size == 1) "it answers" else "they answer"}."
            else -> ""
        }
        // Makes the return non-null whenever a block is still on somewhere, even when no lift
        // reported an error.
        if (stillOn.isNotEmpty() && lastErr == null) lastErr = "${b.address} still shows as blocked on ${stillOn.joinToString()}."
        if (stillOn.isEmpty()) c.users.log(s, "Unblocked ${b.address} (blocked by you)")
        c.security.refresh(s)
        return lastErr
    }

    private fun forArgFor(secs: Long): String {
        val d = BlockDuration.values().filter { it.seconds != null }
            .firstOrNull { (it.seconds ?: 0L) >= secs }
        return d?.forArg ?: "30d"
    }

    /** The last non-blank line of an answer, with ANSI colours removed. */
    private fun lastLine(text: String): String? =
        text.lineSequence().map { it.replace(Regex("\u001B\\[[0-9;]*m"), "").trim() }
            .lastOrNull { it.isNotBlank() }?.take(160)

    /**
     * Five random bytes as lowercase hex give a 10-character id; a byte of -1 formats as "ff".
     */
    private fun newId(): String = c.p.crypto.randomBytes(5).joinToString("") { "%02x".format(it) }

    /** Remove a CrowdSec block on the server. Returns the error, or null. */
    suspend fun unblock(s: Server, address: String, allow: Boolean): String? {
        if (!IpAddr.valid(address.trim())) return "That doesn't look like an address."
        val it = c.caps.of(s)
        if (it != null && it.basic) {
            // As root, the same way loadPlain reads the decisions.
            val r = c.caps.run(s, """
            |PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
            |if [ "$(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
            |${'$'}S cscli decisions delete --ip '${IpAddr.clean(address)}' 2>&1
            |""".trimMargin(), 40)
            val err = when {
                r.exit == 255 -> "Couldn't reach ${s.name} over SSH."
                (r.out + r.err).contains("password is required") -> it.sudoNote
                r.exit != 0 -> lastLine("${r.out}\n${r.err}") ?: "${s.name} refused."
                else -> null
            }
            if (err == null) {
                result[s.id] = "Unblocked $address."
                c.users.log(s, "Unblocked $address")
            }
            // Read the list again rather than trusting the answer above.
            load(s); c.security.refresh(s)
            return err
        }
        val args = buildList {
            add("crowdsec"); add("unblock"); add(address)
            if (allow) add("--allow")
            add("--json")
        }
        val r = c.health.lp(s, *args.toTypedArray(), timeoutSec = 60)
        val ok = Blocks.parseUnblock(r.out)
        val err = when {
            r.exit == 255 -> "Couldn't reach ${s.name} over SSH."
            // No answer it can parse means the CLI has no `crowdsec unblock`.
            ok == null -> "Needs ZalvoTix 0.10.59."
            !ok.ok -> ok.error ?: "${s.name} refused."
            else -> null
        }
        if (err == null) {
            // err is null only when ok was parsed, so ok is non-null here.
            result[s.id] = if (ok!!.removed == 0) "$address was not blocked."
                else "Unblocked $address." + if (ok.allowed) " It will not be blocked again." else ""
            c.users.log(s, "Unblocked $address" + if (ok.allowed) " (never block again)" else "")
        }
        load(s)
        c.security.refresh(s)
        return err
    }

    fun openForm(s: Server, address: String = "") { formFor = s.id; formAddress = address }
    fun closeForm() { formFor = null; formAddress = "" }
}
