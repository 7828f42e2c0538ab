/*
 * Shown when OVH gave no answer, while the key is kept. The button asks again at once through
 * h.refresh(true), and it passes h.busy on.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.OvhHub

@Composable
internal fun ColumnScope.OvhNoAnswerCard(h: OvhHub) {
    CardTitle(
        icon = LpIcons.warn,
        title = "OVH didn't answer",
        sub = "The key is kept. OVH is asked again by itself.",
    )
    VSpace(12)
    PillButton(
        text = "Check again",
        icon = LpIcons.refresh,
        onClick = { h.refresh(true) },
        modifier = Modifier.fillMaxWidth(),
        style = PillStyle.OUTLINED,
        busy = h.busy,
    )
}
