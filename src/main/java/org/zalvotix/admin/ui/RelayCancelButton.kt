/*
 * Draws a compact tonal Cancel pill for one relay code; clicking it only stores that code in
 * cancelState, so the actual cancel happens wherever that state is read.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.RelayCode

@Composable
private fun RelayCancelButton(
    busy: Boolean,
    k: RelayCode,
    cancelState: MutableState<RelayCode?>,
) {
    PillButton(
        "Cancel",
        LpIcons.trash,
        { cancelState.value = k },
        modifier = Modifier,
        style = PillStyle.TONAL,
        enabled = !busy,
        compact = true,
    )
}
