package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.app.Screen

/**
 * Where the move stands in the four-step plan, as a 1-based step counter. Drives
 * [moveStepLine]'s "Step N of 4" line (5 is the terminal "done", not a fifth step):
 *
 *  1. "Link the company" — the company keeping the records isn't linked yet.
 *  2. "Check the records" — linked; the records are being checked.
 *  3. "Move" — the move itself, up to the name-server change.
 *  4. "The internet catches up" — name servers changed.
 *  5. Done.
 *
 * [handSet] marks the name servers as already changed by hand, so the
 * SET_NAMESERVERS phase counts as step 4.
 */
fun moveStep(c: Controller, d: String, m: DnsMoveState?, handSet: Boolean = false): Int {
    val hub = c.domains
    if (m == null) return 1
    val confirmed = hub.moveConfirmed[d] == true
    return when (m.phase) {
        MovePhase.DONE -> 5
        MovePhase.CONFIRM_ORDER, MovePhase.NEEDS_COMPANY_PAGE -> 3
        // The name servers count as changed when either the registrar finished or they were set by
        // hand.
        MovePhase.SET_NAMESERVERS -> if (m.registrarDone || handSet) 4 else 3
        // Once the move is confirmed it shows as step 3.
        MovePhase.WORKING -> when {
            confirmed -> 3
            // Not confirmed, but the records source is linked, so the records are being checked.
            hub.recordsSourceLinked(d, m.hostId) -> 2
            else -> 1
        }
        MovePhase.NEEDS_LINK -> 1
        MovePhase.REVIEW -> 2
        // A failed move that was already confirmed stays on step 3; otherwise it drops back to
        // step 1.
        MovePhase.FAILED -> if (confirmed) 3 else 1
    }
}

/**
 * The "Step N of 4 · Plain label" line. 1-based so the counter matches
 * [moveStep]; the final step collapses to "Done".
 */
fun moveStepLine(c: Controller, m: DnsMoveState): String {
    // handSet is left false here, so a SET_NAMESERVERS move whose registrar step isn't done reads
    // as step 3, even if the name servers were changed by hand.
    val n = moveStep(c, m.domain, m)
    // Only 1 to 4 reach the label below, so its else branch means step 4.
    return if (n >= 5) "Done" else {
        val label = when (n) {
            1 -> "Link the company that keeps the records"
            2 -> "Check the records"
            3 -> "Move"
            else -> "The internet catches up"
        }
        "Step $n of 4 · $label"
    }
}

/**
 * Row for an in-flight (or finished) DNS move of domain [d]. Shows the move's
 * progress, or a green check-circle once it is DONE, and opens
 * [Screen.DomainMove] on tap. Renders nothing when the domain has no move.
 */
@Composable
internal fun MoveRow(c: Controller, d: String) {
    val m = c.domains.moves[d] ?: return
    val to = c.providers.displayName(m.hostId)
    val done = m.phase == MovePhase.DONE
    val icon = if (done) LpIcons.checkCircle else LpIcons.bothWays
    val title = if (done) "$d moved to $to" else "Moving $d to $to"
    val subtitle = if (done) "$to answers for it now" else moveStepLine(c, m)
    // Green when done, amber when failed, orange while in progress.
    val tone = when {
        done -> TileTone.GREEN
        m.phase == MovePhase.FAILED -> TileTone.AMBER
        else -> TileTone.ORANGE
    }
    PageRow(
        icon = icon,
        title = title,
        subtitle = subtitle,
        tone = tone,
        showChevron = true,
        onClick = { c.go(Screen.DomainMove(d, m.hostId)) },
    )
}
