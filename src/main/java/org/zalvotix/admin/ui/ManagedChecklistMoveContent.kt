/*
 * Picks what to show for the DNS move from its phase. A null state or WORKING shows a waiting
 * note. REVIEW with a ready zone shows the review step. FAILED shows the error with a button that
 * asks the hub to review the records again. Any other case shows the message as an amber note.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.DomainsHub
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.provider.ProviderInfo

/** Shows the state of the DNS move: progress, records review, failure with retry, or a note. */
@Composable
internal fun ColumnScope.ManagedChecklistMoveContent(
    move: DnsMoveState?,
    controller: Controller,
    domain: String,
    info: ProviderInfo,
    hub: DomainsHub,
) {
    when {
        // A null move is handled in this first branch, so the later branches can read move.phase
        // and move.message directly.
        move == null || move.phase == MovePhase.WORKING ->
            NoteLine(move?.message ?: "Looking at the records…", Lp.cyan, LpIcons.clock)

        // REVIEW while zoneReady is false falls through to the amber note in the else branch.
        move.phase == MovePhase.REVIEW && move.zoneReady ->
            ReviewStep(controller, domain, move, info.name)

        move.phase == MovePhase.FAILED -> {
            NoteLine(move.message, Lp.red, LpIcons.warn)
            VSpace(8)
            PillButton("Try again", LpIcons.refresh, { hub.reviewRecords(domain, info.id) },
                Modifier.fillMaxWidth(), style = PillStyle.TONAL)
        }

        else -> NoteLine(move.message, Lp.amber, LpIcons.infoCircle)
    }
}
