package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.provider.ProviderCatalogue

/** Screen that moves the DNS of domain [d] to the provider [toId], step by step. */
@Composable
fun DomainMoveScreen(c: Controller, d: String, toId: String) {
    val hub = c.domains
    c.secretsRev // read so the screen recomposes when stored secrets change
    val m = hub.moves[d]
    val info = ProviderCatalogue.byId(toId)
    val to = info?.name ?: c.providers.displayName(toId)
    // Reset per domain; set once the user reports the manual change.
    var handSet by remember(d) { mutableStateOf(false) }
    val step = moveStep(c, d, m, handSet)
    // Keyed on d, so this runs once per domain rather than on every recomposition; it starts a
    // move only when d has none and no other move is running.
    LaunchedEffect(d) { if (hub.moves[d] == null && hub.runningMove() == null) hub.startMove(d, toId) }
    // Self-close 6s after Done.
    val doneAtOpen = remember(d) { m?.phase == MovePhase.DONE }
    // A move that was already Done when the screen opened never self-closes; only a change to Done
    // while open does.
    if (m?.phase == MovePhase.DONE && !doneAtOpen) {
        // Goes back only if this screen is still showing, so a user who already left is not sent
        // back a further screen.
        LaunchedEffect(d) { delay(6000); if (c.screen is Screen.DomainMove) c.goBack() }
    }
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(
                "Move DNS to $to",
                d + (if (step in 2..4) " · Step $step of 4" else ""),
                { c.goBack() },
            )

            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                val failed = m?.phase == MovePhase.FAILED
                // Done and Failed are checked before the step number, so they win whatever step
                // reports.
                when {
                    m?.phase == MovePhase.DONE -> {
                        DoneCard(c, d, to)
                    }
                    failed -> {
                        FailedCard(c, d, m!!, toId)
                    }
                    // Step 1 — link the provider, inline.
                    step == 1 -> {
                        StepsCard(c, d, m, to, step)
                        LinkStep(c, d, m, toId)
                    }
                    // Step 2 — review the move.
                    step == 2 -> ReviewStep(c, d, m!!, to)
                    // Later steps — move in progress.
                    else -> MovingStep(c, d, m!!, to, step) { handSet = true }
                }
            }
        }
    }
}
