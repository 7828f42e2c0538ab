package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.Screen

// Shown when a domain move has finished: offers to turn on DNSSEC or return to the domain.
@Composable
private fun DoneCard(c: Controller, d: String, to: String) {
    PageState(
        LpIcons.Check,
        "Moved to $to",
        "$to now answers for $d. DNSSEC can be turned on next.",
        Lp.Green,
    ) {
        // DNSSEC opens the domain's dnssec part directly instead of going back.
        ButtonRow(
            listOf(
                Btn(
                    "Turn on DNSSEC",
                    LpIcons.Shield,
                    PillStyle.POSITIVE,
                ) { c.screen = Screen.DomainPart(d, "dnssec") },
                Btn("Back to the domain", LpIcons.ArrowLeft, PillStyle.PRIMARY) { c.goBack() },
            ),
        )
    }
}

// Shown when a domain move has stopped: either asks for the domain at the target or
// offers to retry the move or return to the domain.
@Composable
private fun FailedCard(
    c: Controller,
    d: String,
    m: DnsMoveState,
    toId: String,
) {
    // A failure that needs the domain at the target gets its own card; the early return keeps the
    // retry page from drawing under it.
    if (m.needsDomain) {
        NeedsDomainCard(c, d, toId, m.said)
        return
    }
    PageState(LpIcons.Warn, "The move stopped", m.message, Lp.Red) {
        // Try again is given whether runningMove() is null, tying a retry to no other move being
        // under way.
        ButtonRow(
            listOf(
                Btn(
                    "Try again",
                    LpIcons.Refresh,
                    PillStyle.PRIMARY,
                    c.domains.runningMove() == null,
                ) { c.domains.startMove(d, toId) },
                Btn("Back to the domain", LpIcons.ArrowLeft, PillStyle.TONAL) { c.goBack() },
            ),
        )
    }
}
