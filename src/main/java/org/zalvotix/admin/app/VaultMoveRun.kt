/*
 * Turns one move run into Compose-observable state, so a screen reading these fields redraws as
 * they change. While the run is going, feed collects streamed output and records each new progress
 * step once a full line arrives. Then finish is called once: it scans the whole output again,
 * reads the server's answer object and sets an Outcome, the counts and a ready-to-show message.
 * finished turns true only after finish has cleared running and set an outcome other than NONE.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 1回の移動の流れ（進捗の蓄積 → 結果の割り当て → 表示用の判定）を、画面に依らない
 * ただの値にしたもの。
 */
class VaultMoveRun(
    val serverId: String,
    val serverName: String,
    val d: MoveDirection,
) {
    /** 1回の実行の終着。 */
    enum class Outcome {
        /** まだ動いている／結果未着。 */
        NONE,

        /** 成功。その文言は方向から引く。 */
        DONE,

        /** もう同じ中身。何も変えていない。 */
        ALREADY,

        /** 失敗したので元に戻した。 */
        ROLLED_BACK,

        /** 失敗したが、何も変えていない。 */
        REFUSED,

        /** 返事が取れず、運べたかの答えを持たない。 */
        UNKNOWN,

        /** このサーバーの ZalvoTix が古く、この機能を持たない。 */
        OLD,
    }

    /**
     * A progress stage; n is the key used to skip duplicate stages.
     */
    class Step(val n: Int, val label: String)

    val steps: SnapshotStateList<Step> = mutableStateListOf<Step>()
    /**
     * Stage count taken from the most recently parsed step line, so it can change between lines.
     */
    var total by mutableStateOf(0)
    var running by mutableStateOf(false)
    var outcome by mutableStateOf(Outcome.NONE)

    /** 画面に出す済みの文言。 */
    var message by mutableStateOf("")
    var accounts by mutableStateOf<Int?>(null)
    var items by mutableStateOf<Int?>(null)
    /** サーバーが返した kept_data。空なら null。 */
    var keptData by mutableStateOf<String?>(null)

    /** サーバーが返した installed_target。 */
    var installedTarget by mutableStateOf(false)

    /** 実行が止まり、結果が決まっているか。 */
    val finished: Boolean
        get() = !running && outcome != Outcome.NONE

    /**
     * Holds text after the last newline until a later chunk completes the line.
     */
    private val pending = StringBuilder()

    /** 受け取った断片をためて、改行までそろった行ごとに進捗の段を拾う。 */
    fun feed(chunk: String) {
        pending.append(chunk)
        while (true) {
            // For example, feed("a\nb") handles "a" and keeps "b"; a later feed("c\n") handles
            // "bc".
            val i = pending.indexOf("\n")
            if (i < 0) break
            val line = pending.substring(0, i)
            pending.delete(0, i + 1)
            VaultMoveCli.step(line)?.let { (n, total, label) ->
                // 同じ番号の段は一度だけ足す。
                if (steps.none { it.n == n }) steps.add(Step(n, label))
                this.total = total
            }
        }
    }

    /**
     * running is cleared first so finished can turn true. unreachable matters only when no answer
     * object is found, and in that case the counts, keptData and installedTarget keep their
     * earlier values.
     */
    fun finish(out: String, exit: Int, unreachable: Boolean) {
        running = false
        // 出力全体を行ごとに見直し、取りこぼした段を拾う。
        out.lineSequence().mapNotNull { VaultMoveCli.step(it) }.forEach { (n, total, label) ->
            if (steps.none { it.n == n }) steps.add(Step(n, label))
            this.total = total
        }
        val a = VaultMoveCli.answer(out)
        if (a == null) {
            when {
                VaultMoveCli.tooOld(out) -> {
                    outcome = Outcome.OLD
                    message = "$serverName needs a newer ZalvoTix for this. Update it, then try again."
                }
                // 返事が取れなかったときは失敗とは言わず、結果不明として扱う。
                unreachable -> {
                    outcome = Outcome.UNKNOWN
                    message = "$serverName stopped answering. The move on the server is all-or-nothing, " +
                        "so it either finished or put everything back; open ${d.fromName} to check."
                }
                else -> {
                    outcome = Outcome.UNKNOWN
                    message = "$serverName didn't give a clear answer. The move is all-or-nothing; " +
                        "open ${d.fromName} and ${d.toName} to see where they stand."
                }
            }
            return
        }
        accounts = num(a, "accounts")
        items = num(a, "items")
        keptData = MoveCli.str(a, "kept_data").ifBlank { null }
        installedTarget = MoveCli.bool(a, "installed_target")
        val err = MoveCli.str(a, "error")
        when {
            // The already_done flag counts only together with ok, so it wins over plain success.
            // rolled_back is checked only when ok is false.
            MoveCli.bool(a, "ok") && MoveCli.bool(a, "already_done") -> {
                outcome = Outcome.ALREADY
                message = "${d.toName} already holds the same accounts and items. Nothing was changed."
            }
            MoveCli.bool(a, "ok") -> {
                outcome = Outcome.DONE
                // count() depends on accounts and items, which are set above, so those assignments
                // must come first.
                message = "${count()} now in ${d.toName} on $serverName. " +
                    "${d.fromName} is stopped with its data kept; nothing was deleted on either side."
            }
            MoveCli.bool(a, "rolled_back") -> {
                outcome = Outcome.ROLLED_BACK
                message = "${plainError(err)} Everything was put back; ${d.fromName} is running as before."
            }
            else -> {
                outcome = Outcome.REFUSED
                message = "${plainError(err)} Nothing was changed."
            }
        }
    }

    /** エラー文を整え、先頭を大文字にして句点で終える。空なら既定の文。 */
    private fun plainError(e: String): String =
        if (e.isBlank()) "It didn't finish."
        else e.trim().replaceFirstChar { it.uppercase() }
            .let { if (it.endsWith(".")) it else "$it." }

    /** 件数がそろえば件数の文、なければ既定の文。 */
    private fun count(): String {
        val a = accounts
        val i = items
        // If either count is missing, the message falls back to generic wording instead of showing
        // a partial number.
        if (a == null || i == null) return "The passwords"
        return "$a ${if (a == 1) "account" else "accounts"} and $i ${if (i == 1) "item" else "items"}"
    }

    /**
     * Accepts only non-string primitives that parse as Int: 3 gives 3, while "3", 2.5 and null all
     * give null.
     */
    private fun num(a: JsonObject, k: String): Int? =
        (a[k] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toIntOrNull()
}
