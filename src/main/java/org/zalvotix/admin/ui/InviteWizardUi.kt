package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/** Whether the invite flow should be offered right now. */
fun inviteAvailable(c: Controller): Boolean =
    !c.memberMode && c.inviteWizard.servers().isNotEmpty()

/**
 * A full-width button that starts the invite wizard with [server].
 */
@Composable
fun InviteSomeoneButton(c: Controller, server: Server? = null, modifier: Modifier = Modifier) {
    // Emits nothing in member mode or when no servers exist, so callers reserve no space for the
    // button.
    if (!inviteAvailable(c)) return
    PillButton(
        label = "Invite someone",
        icon = LpIcons.mail,
        onClick = { c.inviteWizard.start(server) },
        modifier = modifier.fillMaxWidth(),
        style = PillStyle.POSITIVE,
    )
}

/** A 4-step progress bar: the `at`/4 leading segments lit. */
@Composable
private fun FourBar(at: Int) {
    // Merging descendants makes screen readers announce the single "Step N of 4" description
    // instead of four unlabeled boxes.
    Row(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
            contentDescription = "Step $at of 4"
        },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Segment i is lit when i <= at, so at = 2 lights segments 1 and 2 and at = 0 lights none.
        for (i in 1..4) {
            // Equal weights split the width evenly among four segments after the three 5dp gaps.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        if (i <= at) Lp.cyan else Lp.cyan.copy(alpha = 0.22f),
                    ),
            )
        }
    }
}
