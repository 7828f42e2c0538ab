package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/**
 * Tracks joining a server's LibreVault and Vaultwarden: the status each server reports, the offer
 * shown to the member, and the one join that may be running at a time.
 */
class VaultJoinHub(private val c: Controller) {
    var run by mutableStateOf<VaultJoinRun?>(null)

    val busy get() = run?.running == true

    // Latest vault join status, by server id.
    val status = mutableStateMapOf<String, VaultJoinStatus>()

    // Servers already asked for their status, by server id.
    private val asked = HashSet<String>()

    // Supplies the operations used to ask and to run a join.
    var opsFor: () -> VaultJoinOps = { RealVaultJoinOps(c) }

    // When learnAccount last asked each server, by server id; a server is asked at most once a minute.
    private val triedAt = HashMap<String, Long>()

    /**
     * Unlike canAskAccount, running a join also needs vaultwarden listed.
     */
    fun applies(s: Server) = c.hasSsh(s)
        && s.paired?.isMember != true
        && (s.apps ?: emptyList()).contains("librevault")
        && (s.apps ?: emptyList()).contains("vaultwarden")

    fun canAskAccount(s: Server) = c.hasSsh(s) && s.paired?.isMember != true &&
        (s.apps ?: emptyList()).contains("librevault")

    // The server whose join offer is being shown, if any.
    var asking by mutableStateOf<Server?>(null)

    /**
     * No offer is shown while any join is running.
     */
    fun offered(s: Server) = status[s.id]?.offer == true && !busy

    fun emailFor(s: Server): String =
        status[s.id]?.takeIf { it.joined }?.email.orEmpty()

    // The account the status reports; if it has none, the e-mail of the joined vault.
    fun accountFor(s: Server): String {
        if (!canAskAccount(s)) return ""
        val cached = status[s.id] ?: return ""
        return if (cached.account.isBlank()) {
            if (cached.joined) cached.email else ""
        } else cached.account
    }

    // Asks an online server for its vault status, at most once a minute per server.
    fun learnAccount(s: Server) {
        if (status[s.id] != null) return
        if (!canAskAccount(s) || c.reach[s.id] != Reach.ONLINE) return
        val now = c.p.now()
        synchronized(triedAt) {
            // Halving MIN_VALUE keeps the subtraction from overflowing, so a server never asked
            // always passes: now=5000 gives 5000 - (MIN_VALUE/2), a large positive gap.
            if (now - (triedAt[s.id] ?: (Long.MIN_VALUE / 2)) < 60_000) return
            triedAt[s.id] = now
        }
        c.scope.launch { check(s) }
    }

    /** [force] asks again even when this server was already asked. */
    suspend fun check(s: Server, force: Boolean = false) {
        if (!canAskAccount(s)) return
        // A forced check runs even if already asked, yet still marks the server asked.
        if (!force && !asked.add(s.id)) return
        if (force) asked.add(s.id)
        val (code, json, quiet) = try {
            opsFor().status(s)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Not answering is not an answer. Let it be asked again, rather than recording a
            // verdict we only lacked an answer to.
            asked.remove(s.id)
            c.p.log("vault join ${s.name}: status not asked: ${e.javaClass.simpleName} ${e.message.orEmpty().take(160)}")
            return
        }
        val st = VaultJoinCli.status(json)
        c.p.log("vault join ${s.name}: status exit=$code quiet=$quiet state=${st?.state ?: json.lines().lastOrNull { it.isNotBlank() }.orEmpty().take(160).let { "unread ($it)" }}")
        // An unreadable answer counts as no answer: the server may be asked again and no stale
        // status remains.
        if (st == null) { asked.remove(s.id); status.remove(s.id) } else status[s.id] = st
    }

    fun ask(s: Server) { if (!busy && offered(s)) asking = s }
    fun dismiss() { asking = null }

    fun start(s: Server) {
        asking = null
        if (busy || !applies(s)) return
        val before = status[s.id]
        // Marked running before it is published, so busy is already true when run becomes visible.
        val r = VaultJoinRun(s.id, s.name).also { it.running = true; run = it }
        c.apps.close()
        c.go(Screen.VaultJoin(s.id))
        c.scope.launch {
            val (code, json, quiet) = try {
                c.deliberately(s) { opsFor().run(s) { chunk -> r.feed(chunk) } }
            } catch (e: CancellationException) { throw e } catch (e: Exception) { Triple(1, "", true) }
            r.finish(json, code, quiet)
            if (r.ok) {
                // Recorded before re-reading, so a failed re-read leaves the join on screen. Only
                // the verdict is replaced; the account details known before the run are kept.
                status[s.id] = VaultJoinStatus("joined", "The two vaults are already joined.",
                    before?.email.orEmpty(), before?.vaultwardenAccounts, before?.vaultwardenItems)
                check(s, force = true)
                // The re-read can report no e-mail; then the e-mail known before the run is put
                // back.
                if (status[s.id]?.email.isNullOrBlank() && before != null) {
                    status[s.id] = status[s.id]?.let { VaultJoinStatus(it.state, it.reason, before.email,
                        it.vaultwardenAccounts, it.vaultwardenItems, it.account, it.accountSource) }
                        ?: VaultJoinStatus("joined", "", before.email,
                            before.vaultwardenAccounts, before.vaultwardenItems)
                }
            }
            c.activity.appTaskEnded(s, "Join your two vaults", r.ok)
        }
    }

    /**
     * A run still in progress is kept, so its progress survives leaving the screen.
     */
    fun leave() { if (run?.running != true) run = null }
}
