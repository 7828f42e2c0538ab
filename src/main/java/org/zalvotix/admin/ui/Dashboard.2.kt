package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

@Composable
fun Dashboard(
    c: Controller,
    s: Server,
    blocks: List<DashBlock>,
    reveal: BringIntoViewRequester,
    stale: Boolean,
) {
    // With no blocks nothing is drawn, not even the edit note or the spacer.
    if (blocks.isEmpty()) return

    val editing = c.dashEditing == s.id
    // Requesters are kept per key for as long as this composable stays in the composition.
    val reqs = remember { HashMap<String, BringIntoViewRequester>() }
    val drag = remember { DashDrag() }
    val byKey = blocks.associateBy { it.key }

    Column(
        modifier = Modifier.fillMaxWidth().then(if (stale) Modifier.alpha(0.5f) else Modifier),
        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
    ) {
        if (editing) EditNote()

        LookBoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val wide = maxWidth >= twoColumnsFrom

            // Layout plan for the current keys and the saved settings.
            val plan = Dash.plan(blocks.map { it.key }, c.settings)

            // Persist only when the new plan differs from the current one.
            fun change(p: DashPlan) {
                if (p.order != plan.order || p.cols != plan.cols) saveDash(c, p)
            }

            // One bring-into-view requester per key, kept across recompositions;
            // the move handlers are remembered per key.
            @Composable fun card(key: String) {
                // A plan key with no matching block is skipped.
                val block = byKey[key] ?: return
                val req = reqs.getOrPut(key) { BringIntoViewRequester() }
                // A key with no column assignment goes to column 0.
                val col = plan.cols[key] ?: 0
                // Handlers are rebuilt whenever the plan changes, because each one captures the
                // plan it steps from.
                val onUp = remember(plan, c, key, wide) { { change(plan.step(key, -1, wide)) } }
                val onDown = remember(plan, c, key, wide) { { change(plan.step(key, 1, wide)) } }
                // Switching column does not depend on width, so wide is not one of its keys.
                val onOtherColumn = remember(plan, c, key) { { change(plan.otherColumn(key)) } }
                val onMove = remember(plan, c, key, wide) {
                    { target: String, after: Boolean -> change(plan.moveOnto(key, target, after, wide)) }
                }
                DashBlockCard(
                    c, block, editing, wide, col, drag,
                    Modifier.bringIntoViewRequester(req)
                        .then(if (key == "apps") Modifier.bringIntoViewRequester(reveal) else Modifier),
                    onUp, onDown, onOtherColumn, onMove,
                )
            }

            if (wide) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (col in 0 until 2) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                        ) {
                            // key(k) ties each card's remembered handlers to its block key, so a
                            // card that moves keeps its own handlers instead of taking those of
                            // its old position.
                            for (k in plan.column(col)) key(k) { card(k) }
                        }
                    }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                    for (k in plan.order) key(k) { card(k) }
                }
            }
        }

        // Extra bottom space while editing.
        if (editing) Spacer(Modifier.height(96.dp))
    }
}
