package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One run of joining the two vaults on a server into the LibreVault server.
 *  Progress lines are fed in as they arrive, and the final output decides
 *  the outcome and the message shown for it. */
class VaultJoinRun(val serverId: String, val serverName: String) {

    enum class Outcome { NONE, DONE, ALREADY, ROLLED_BACK, REFUSED, UNKNOWN, OLD }

    /** One checkpoint of the join, numbered as the server reports it. */
    class Step(val n: Int, val label: String)

    val steps = mutableStateListOf<Step>()
    var total by mutableStateOf(0)
    var running by mutableStateOf(false)
    var outcome by mutableStateOf(Outcome.NONE)
    var message by mutableStateOf("")
    var accounts by mutableStateOf<Int?>(null)
    var items by mutableStateOf<Int?>(null)
    var keptData by mutableStateOf<String?>(null)

    /**
     * Only true once running is false and finish() has set an outcome other than NONE.
     */
    val finished: Boolean get() = !running && outcome != Outcome.NONE
    val ok: Boolean get() = outcome == Outcome.DONE || outcome == Outcome.ALREADY

    private var pending = StringBuilder()

    private fun take(line: String) {
        val (n, of, label) = VaultMoveCli.step(line) ?: return
        // finish() reads the whole output again after feed() has taken the same lines, so a step
        // number already listed is skipped rather than added twice.
        if (steps.none { it.n == n }) steps.add(Step(n, label))
        // The last reported total wins, even if an earlier line gave another.
        total = of
    }

    /** Output can arrive in pieces, so text is gathered until a whole line
     *  is there. */
    fun feed(chunk: String) {
        pending.append(chunk)
        // A trailing piece with no newline stays in pending; finish() still sees it because it
        // rereads the full output.
        while (true) {
            val i = pending.indexOf("\n")
            if (i < 0) return
            val line = pending.substring(0, i)
            pending.delete(0, i + 1)
            take(line)
        }
    }

    /** The stream is over. All of the output is read again for its steps
     *  and then for the answer. */
    fun finish(out: String, exit: Int, unreachable: Boolean) {
        running = false
        out.lineSequence().forEach { take(it) }
        val a = VaultJoinCli.answer(out)
        // With no answer, the earlier accounts, items and keptData values are left as they were.
        if (a == null) {
            when {
                // The server is too old to run the join.
                VaultMoveCli.tooOld(out) -> {
                    outcome = Outcome.OLD
                    message = "$serverName needs a newer ZalvoTix for this. Update it, then try again."
                }

                // The link went away, so the join may well have finished.
                unreachable -> {
                    outcome = Outcome.UNKNOWN
                    message = "$serverName stopped answering. The join is all or nothing, so it either finished or put everything back. Open Vaultwarden and LibreVault server to check."
                }

                else -> {
                    outcome = Outcome.UNKNOWN
                    message = "$serverName didn't give a clear answer. The join is all or nothing. Open Vaultwarden and LibreVault server to see where they stand."
                }
            }
            return
        }
        // Counts are set before the outcome so that count() can use them in the DONE message.
        accounts = finishNum(a, "accounts")
        items = finishNum(a, "items")
        // A blank kept_data becomes null.
        keptData = MoveCli.str(a, "kept_data").takeIf { it.isNotBlank() }
        val err = MoveCli.str(a, "error")
        when {
            // Both cases carry ok, so already_done must be checked before plain ok.
            MoveCli.bool(a, "ok") && MoveCli.bool(a, "already_done") -> {
                outcome = Outcome.ALREADY
                message = "The two vaults on $serverName were already joined. Nothing was changed."
            }

            MoveCli.bool(a, "ok") -> {
                outcome = Outcome.DONE
                message = "${count()} are now in the LibreVault server on $serverName. Vaultwarden's address still works. Nothing was deleted."
            }

            MoveCli.bool(a, "rolled_back") -> {
                outcome = Outcome.ROLLED_BACK
                message = "${plain(err)} Everything was put back; Vaultwarden and the LibreVault server run as before."
            }

            else -> {
                outcome = Outcome.REFUSED
                message = "${plain(err)} Nothing was changed."
            }
        }
    }

    private fun count(): String {
        val a = accounts
        val i = items
        // For example, 1 account and 5 items gives "1 account and 5 items". If either count is
        // missing, the generic phrase is used.
        return if (a != null && i != null) {
            "$a ${if (a == 1) "account" else "accounts"} and $i ${if (i == 1) "item" else "items"}"
        } else {
            "All the passwords"
        }
    }

    private fun plain(e: String): String {
        if (e.isBlank()) return "It didn't finish."
        // For example, " disk full" becomes "Disk full."
        val s = e.trim().replaceFirstChar { it.uppercase() }
        return if (s.endsWith(".")) s else "$s."
    }

    private fun finishNum(a: JsonObject, k: String): Int? {
        val v = a[k] as? JsonPrimitive ?: return null
        // Only JSON numbers count. A quoted "12" or a fraction like 3.5 gives null.
        if (v.isString) return null
        return v.content.toIntOrNull()
    }
}
