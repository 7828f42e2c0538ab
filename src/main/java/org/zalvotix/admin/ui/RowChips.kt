package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/**
 * Server-row state → chips / short labels: how a server's needs read in one word.
 */
object RowChips {
    fun short(r: NeedRow): String = when (r.key) {
        "down" -> "Offline"
        "login" -> "Can't sign in"
        "bsfailed", "backup", "extbackup" -> "Backup failed"
        "update" -> "Updates failed"
        else -> r.title.substringBefore(" · ")
    }

    /** Exactly one main chip for the row status, always its headline word:
     *  reds name the problem ("Offline", "Backup failed", "3 failed"); other needs are
     *  counted via needWords, or read "Finish setup" when they are all orange;
     *  [finish] makes an otherwise healthy row read "Finish setup"; else "All good". */
    fun status(reach: Reach, rows: List<NeedRow>, finish: Boolean):
            Pair<String, Color> {
        val red = rows.filter { it.tint == Lp.red }
        val others = rows.filter { it.tint != Lp.red }
        // Only non-red rows add to this total.
        val need = others.sumOf { it.count }
        return when {
            // Unreachable outranks every need row.
            reach == Reach.UNREACHABLE -> "Offline" to Lp.red
            // exactly one red problem: name it; two or more: count them
            red.size == 1 && red.first().count == 1 -> short(red.first()) to Lp.red
            red.isNotEmpty() -> "${red.sumOf { it.count }} failed" to Lp.red
            need > 0 -> when {
                // only setup leftovers: one word instead of a count
                others.all { it.tint == Lp.orange } -> "Finish setup" to Lp.orange
                else -> NeedsCount.needWords(need) to Lp.amber
            }
            // healthy but not fully managed yet
            finish -> "Finish setup" to Lp.muted
            else -> "All good" to Lp.green
        }
    }

    /** Chips for a ROW: the status chip, then in wide rows a "Member" chip or a
     *  "No backups" hint. The status chip only opens when the needs circle has something. */
    fun of(c: Controller, s: Server, wide: Boolean):
            List<ServerRowChip> {
        // a moving server's row shows only its move tag
        c.serverMove.movedTag(s)?.let { tag -> return listOf(ServerRowChip(tag, Lp.muted)) }
        val reach = c.reach[s.id] ?: Reach.UNKNOWN
        val member = s.paired?.isMember == true
        val rows = NeedsYou.rowsFor(c, s)
        // Members get no managed level, so finish stays false for them.
        val level = if (member) null else managedLevel(c, s)
        val finish = level != null && level != ManagedLevel.FULL
        val (text, tint) = status(reach, rows, finish)
        val circle = NeedsYou.circle(c, s).state
        // "Finish setup" opens the server's Setup section; anything else opens its needs circle
        val open: () -> Unit =
            if (text == "Finish setup") ({ c.select(s.id); c.section = ServerSection.SETUP })
            else ({ NeedsYou.openCircle(c, s) })
        // The status chip, "Finish setup" included, is clickable only when the needs circle is not
        // NONE.
        val out = arrayListOf(ServerRowChip(text, tint, if (circle == CircleState.NONE) null else open))
        if (!wide) return out
        // Wide member rows get the "Member" chip and never the backups hint.
        if (member) return out + ServerRowChip("Member", Lp.violet)
        if (out.size == 1) {
            // backups are available but every schedule is off
            val noBackups = c.health.doc(s)?.let { doc ->
                !doc.basic && doc.backupsAvailable && doc.backups.none { b -> b.schedule != "off" }
            } ?: false
            // The hint is skipped when the server already has a backup source.
            if (noBackups && c.backupServers.sourceFor(s) == null)
                out += ServerRowChip("No backups", Lp.muted) {
                    c.openSection(s, ServerSection.BACKUPS) }
        }
        return out
    }
}
