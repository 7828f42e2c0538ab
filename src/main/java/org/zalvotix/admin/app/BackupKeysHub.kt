package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlin.io.encoding.Base64
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.vpn.Wg

/**
 * Keeping the keys a server's backups open with.
 *
 * Each eligible server is asked whether its backup keys are all copied. When they are not, the
 * server exports them sealed to a key this device generated for the one transfer, they are opened
 * here and saved in LibreVault, read back, and only then is the server told (ack) that they are kept.
 */
class BackupKeysHub(private val c: Controller) {

    /** Whether each server's keys are kept, for the row's line. Absent until first looked at. */
    val state = mutableStateMapOf<String, KeptState>()

    private val busy = HashSet<String>()
    private val last = HashMap<String, Long>()

    /** Read again at this interval once the keys are kept. */
    var keptEveryMs: Long = 30 * 60_000L

    /** Read again at this interval while they are not. */
    var missingEveryMs: Long = 10 * 60_000L

    /** Nothing left to ask about once its row is forgotten. Its kept keys stay. */
    fun forget(id: String) { state.remove(id); last.remove(id) }

    private fun eligible(s: Server): Boolean {
        if (!c.hasSsh(s)) return false
        if (c.reach[s.id] != Reach.ONLINE) return false
        if (c.sshMode[s.id] != SshMode.OK) return false
        // An explicit false excludes the server even when its capabilities report lp. Null falls
        // through to the capability check.
        if (s.runsZalvoTix == false) return false
        if (s.paired?.isMember == true) return false
        if (c.backupServers.isBackupServer(s)) return false
        return s.runsZalvoTix == true || c.caps.of(s)?.lp == true
    }

    // --- What is kept ------------------------------------------------------------------------

    /** The copy kept in LibreVault for one server, or null when there is none or it can't be read. */
    fun read(serverId: String): KeptKeys? {
        // Without LibreVault this returns null, the same as when no copy is kept.
        if (!c.secretsAvailable) return null
        val s = c.secrets.get(SecretKind.COMPANY_KEY, vaultId(serverId)) ?: return null
        return decode(s)
    }

    /** The JSON text one server's copy is kept as. */
    fun encode(s: Server, at: Long, items: List<EscrowItem>): String = buildJsonObject {
        put("v", 1)
        put("server", s.id)
        put("name", s.name)
        put("at", at)
        put("items", JsonArray(items.map { e ->
            buildJsonObject {
                put("id", e.id)
                put("secret", e.secret)
                put("fields", JsonObject(e.fields.mapValues { JsonPrimitive(it.value) }))
            }
        }))
    }.toString()

    /** Reads back what [encode] wrote. Items with an unknown id are skipped; null when none are left. */
    fun decode(text: String): KeptKeys? {
        // Text that is malformed, or whose root is not an object, gives null rather than throwing.
        val root = runCatching { appJson.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
        val id = (root["server"] as? JsonPrimitive)?.contentOrNull ?: return null
        val items = ((root["items"] as? JsonArray) ?: emptyList()).mapNotNull { e ->
            val x = e as? JsonObject ?: return@mapNotNull null
            // Items whose id fails plainId are dropped here, as copy also refuses them.
            val iid = (x["id"] as? JsonPrimitive)?.contentOrNull?.takeIf { EscrowRead.plainId(it) }
                ?: return@mapNotNull null
            val secret = (x["secret"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            val fields = ((x["fields"] as? JsonObject) ?: emptyMap()).mapNotNull { (k, v) ->
                (v as? JsonPrimitive)?.contentOrNull?.let { k to it }
            }.toMap()
            EscrowItem(iid, secret, fields)
        }
        // A copy left with no items counts as none kept, so read returns null for it.
        if (items.isEmpty()) return null
        // A missing name or time reads as "" and 0 instead of rejecting the copy.
        val name = (root["name"] as? JsonPrimitive)?.contentOrNull ?: ""
        val at = (root["at"] as? JsonPrimitive)?.longOrNull ?: 0L
        return KeptKeys(id, name, at, items)
    }

    // --- Asking, and keeping -----------------------------------------------------------------

    /**
     * Looks at one server's keys, and asks for a copy only when the server says its copies are
     * not all here. Not more often than [keptEveryMs] or [missingEveryMs] unless [force] is set.
     */
    suspend fun poll(s: Server, force: Boolean = false) {
        if (c.demo) return                              // never ask a made-up server anything over SSH
        if (!eligible(s) || busy.contains(s.id)) return
        val now = c.p.now()
        val waitFor = if (state[s.id]?.kind == KeptState.Kind.KEPT) keptEveryMs else missingEveryMs
        // An id never polled counts as last asked at 0, so its first poll always passes this
        // check. Only a KEPT state earns the longer wait.
        if (!force && now - (last[s.id] ?: 0L) < waitFor) return
        // Stamped before any work, so a poll that fails, waits on LibreVault or throws still waits
        // out the full interval before asking again.
        last[s.id] = now

        // Without LibreVault this app has nowhere to keep the keys.
        if (!c.secretsAvailable) {
            state[s.id] = KeptState(KeptState.Kind.NEEDS_VAULT, note = LibreVaultNeeded.waitLine(c))
            return
        }

        // Stops a second poll of the same server from starting while this one is suspended on SSH.
        // The finally block clears it on every return and on exceptions.
        busy.add(s.id)
        try {
            val status = askStatus(s)
            if (status == null) {
                state[s.id] = KeptState(KeptState.Kind.UNAVAILABLE,
                    note = "${s.name} can't copy its backup keys yet. It needs a newer ZalvoTix.")
                return
            }
            // With no backup place, there is nothing to copy, so no export is asked for.
            if (status.items == 0) {
                state[s.id] = KeptState(KeptState.Kind.NOTHING,
                    note = "No backup place is set up on ${s.name} yet.")
                return
            }
            val have = read(s.id)
            when {
                // Kept, and the server agrees: only worth reading again once in a while.
                status.state == "current" && have != null ->
                    state[s.id] = KeptState(KeptState.Kind.KEPT, at = have.at)

                // The server's copies are not current, or a copy is held here, or LibreVault has
                // none for this server: ask for a copy.
                status.state != "current" || have != null ||
                    c.secrets.isAbsent(SecretKind.COMPANY_KEY, vaultId(s.id)) -> {
                    // CHECKING is set only when nothing is shown yet, so a state already on screen
                    // stays there during the copy.
                    if (state[s.id] == null) state[s.id] = KeptState(KeptState.Kind.CHECKING)
                    val err = copy(s)
                    // A failed retry never replaces an earlier KEPT state.
                    if (err != null && state[s.id]?.kind != KeptState.Kind.KEPT)
                        // A failure that comes from LibreVault waiting reads as needing the vault.
                        state[s.id] = if (LibreVaultNeeded.isWaiting(c, err))
                            KeptState(KeptState.Kind.NEEDS_VAULT, note = err)
                        else KeptState(KeptState.Kind.NOT_YET, note = err)
                }

                else -> {
                    // The server says its copy is current, but the one in LibreVault can't be read now.
                    state[s.id] = KeptState(KeptState.Kind.NEEDS_VAULT,
                        note = LibreVaultNeeded.waitLine(c))
                }
            }
        } finally { busy.remove(s.id) }
    }

    /** What to show for one server. Null until it has been looked at. */
    fun lineOf(s: Server): KeptState? = state[s.id]

    private suspend fun askStatus(s: Server): EscrowStatus? {
        // The run's limit is set above the script's (80 against 60), so the script's own limit is
        // reached first.
        val out = c.caps.run(s, LpCli.script(arrayOf("backup", "escrow", "status"), timeoutSec = 60), timeoutSec = 80).out
        return EscrowRead.status(out)
    }

    /**
     * One round trip: ask the server to export sealed to a key this device made for this transfer,
     * open it here, keep it in LibreVault, and ack only once it is kept. Returns what could not be
     * done, put non-technically, or null once the keys are in the store.
     */
    suspend fun copy(s: Server): String? {
        // The keys can only be kept on LibreVault, so without it they are not transferred at all.
        if (!c.secretsAvailable)
            return LibreVaultNeeded.line(c.secrets.status)

        // A fresh key per transfer.
        val keyPair = Wg.generate(c.p.crypto)
        // The public key sent is derived here from the private key that will open the box, so the
        // two always belong together.
        val priv = Base64.decode(keyPair.privateKey)
        val pub = Base64.encode(c.p.crypto.x25519Public(priv))

        // As for the status call, the outer limit (95) is set above the script's (80).
        val r = c.caps.run(s, LpCli.script(arrayOf("backup", "escrow", "export", "--to", pub), timeoutSec = 80), timeoutSec = 95)
        if (r.out.contains("lp-no-cli")) return "ZalvoTix isn't on ${s.name}."

        // A refusal is checked before looking for a sealed copy, so the server's own reason is
        // what gets shown.
        EscrowRead.refusal(r.out)?.let { return it }

        val sealed = EscrowRead.sealedOf(r.out) ?: return "${s.name} did not send its backup keys."
        val copyId = sealed.first
        val box = sealed.second

        val bundle = EscrowRead.open(c.p.crypto, priv, box)
            ?: return "The copy from ${s.name} did not open. Try again."
        val parsed = EscrowRead.bundle(copyId, bundle)
            ?: return "The copy from ${s.name} was not in the shape expected."
        // An empty copy, or one with an id that isn't plain, is not kept.
        if (parsed.items.isEmpty() || parsed.items.any { !EscrowRead.plainId(it.id) })
            return "${s.name} sent a backup key this app doesn't know."

        // Kept first, and acked only once it is certain that it was.
        val at = c.p.now()
        val text = encode(s, at, parsed.items)
        // Order matters: save, read back, and only then ack. The server is never told its keys are
        // kept unless the stored text matched exactly what was written.
        if (!c.secrets.save(SecretKind.COMPANY_KEY, vaultId(s.id), text))
            return if (LibreVaultNeeded.refusedForSure(c))
                LibreVaultNeeded.line(c.secrets.status)
                else LibreVaultNeeded.waitLine(c)

        // Read it back rather than trust that it was stored.
        if (c.secrets.get(SecretKind.COMPANY_KEY, vaultId(s.id)) != text)
            return "LibreVault did not keep the copy. Nothing was marked as copied."

        // The id came from the server, so it is checked before it goes anywhere near a shell.
        if (!copyId.matches(Regex("[0-9a-f]{16}")))
            return "${s.name} sent a copy id this app doesn't know."

        val a = c.caps.run(s, LpCli.script(arrayOf("backup", "escrow", "ack", copyId), timeoutSec = 60), timeoutSec = 80)
        val status = EscrowRead.status(a.out)
        // The ack counts only when the reply parses as a status of "current". Any other reply
        // leaves the server's copy unacked, though it stays saved here.
        if (status?.state != "current") {
            return EscrowRead.refusal(a.out) ?: "${s.name} did not confirm the copy."
        }

        state[s.id] = KeptState(KeptState.Kind.KEPT, at = at)
        return null
    }

    /** Asks now, for the row's button, instead of waiting out the next round. */
    fun keepNow(s: Server) { c.scope.launch {
        // Shown at once when poll will go on to ask. force skips only the interval, not the
        // eligibility and busy checks in poll.
        if (!c.demo && eligible(s) && !busy.contains(s.id)) state[s.id] = KeptState(KeptState.Kind.CHECKING)
        poll(s, force = true)
    } }

    /**
     * What the row leads with: the label and whether it is good (true), not (false) or neither
     * (null). Null shows nothing.
     */
    fun words(s: Server): Pair<String, Boolean?>? = when (state[s.id]?.kind ?: return null) {
        KeptState.Kind.KEPT -> "Backup keys kept in LibreVault" to true
        KeptState.Kind.NOT_YET -> "Backup keys not kept yet" to false
        KeptState.Kind.NEEDS_VAULT -> "Backup keys wait for LibreVault" to null
        KeptState.Kind.UNAVAILABLE -> "Backup keys can't be kept yet" to false
        KeptState.Kind.CHECKING -> "Keeping the backup keys…" to null
        // NOTHING shows no label at all.
        KeptState.Kind.NOTHING -> null
    }

    companion object {
        /** The LibreVault id for one server's copy. */
        fun vaultId(serverId: String) = "backupkeys:$serverId"
    }
}
