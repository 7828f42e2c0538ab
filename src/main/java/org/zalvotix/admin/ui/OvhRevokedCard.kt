/*
 * Shown when OVH no longer accepts the key. The filled button starts a new link through
 * h.connect() and passes h.busy to the button.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.OvhHub

@Composable
internal fun ColumnScope.OvhRevokedCard(h: OvhHub) {
    CardTitle(
        icon = LpIcons.alert,
        title = "OVH no longer accepts the key",
        sub = "It ran out, or was deleted",
    )
    VSpace(12)
    PillButton(
        text = "Connect again",
        icon = LpIcons.link,
        onClick = { h.connect() },
        modifier = Modifier.fillMaxWidth(),
        style = PillStyle.FILLED,
        busy = h.busy,
    )
}
