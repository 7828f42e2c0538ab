/*
 * Cuts a JSON report out of command output between two marker lines and turns it into counts and
 * per-check lines. It also picks a headline and a short note from those counts, with failures
 * outranking warnings for both texts.
 */
package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.zalvotix.admin.health.LpCli

class MachineCheck(
    val ok: Boolean, val pass: Int, val warn: Int, val fail: Int,
    val lines: List<MachineLine>,
) {
    val title: String
        get() = when {
            fail > 0 -> "Something stops the install"
            warn > 0 -> "Fit, with ${if (warn == 1) "one thing" else "$warn things"} to know"
            else -> "This machine is ready"
        }

    val line: String
        get() = when {
            fail > 0 -> "Fix what is marked below, then check again. Nothing was changed."
            warn > 0 -> "ZalvoTix can be installed. The notes below are things to know, not blockers."
            else -> "Memory, disk, network and ports all look fine. Nothing was changed."
        }

    companion object {
        const val BEGIN = "---lp-check-begin---"
        const val END = "---lp-check-end---"

        fun parse(out: String): MachineCheck? {
            val a = out.indexOf(BEGIN)
            val b = out.indexOf(END)
            // When either marker is missing or the end marker comes first, the whole output goes
            // to the parser; for example, END at 10 and BEGIN at 40 gives b <= a.
            val body = if (a < 0 || b <= a) out else out.substring(a + BEGIN.length, b)
            val o = LpCli.json(body) ?: return null
            val s = o["summary"] as? JsonObject
            // A count that is absent or not an integer reads as 0.
            fun n(k: String) = (s?.get(k) as? JsonPrimitive)?.intOrNull ?: 0
            val lines = (o["checks"] as? JsonArray)?.mapNotNull { el ->
                (el as? JsonObject)?.let {
                    fun str(k: String) = (it[k] as? JsonPrimitive)?.contentOrNull ?: ""
                    MachineLine(str("id"), str("group"), str("status"), str("title"), str("message"), str("fix"))
                }
            } ?: emptyList()
            // A report with no usable checks yields null, whatever its summary says.
            if (lines.isEmpty()) return null
            // An explicit ok value wins; without one, the check passes only when the fail count is
            // 0.
            val ok = (o["ok"] as? JsonPrimitive)?.booleanOrNull ?: (n("fail") == 0)
            return MachineCheck(ok, n("pass"), n("warn"), n("fail"), lines)
        }
    }
}
