/*
 * Renders one relay server's controls as two compact tonal pills: a pause/resume toggle that calls
 * the hub immediately, and a Remove pill that only stores the server in removeState.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.RelayHub
import org.zalvotix.admin.app.RelayServer
import org.zalvotix.admin.model.Server

@Composable
private fun RelayServerRow(
    r: RelayServer,
    scope: CoroutineScope,
    hub: RelayHub,
    s: Server,
    busy: Boolean,
    removeState: MutableState<RelayServer?>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Label, icon and action all derive from r.state: only the exact value "paused" gives
        // Resume, and any other state, including unknown ones, offers Pause.
        PillButton(
            if (r.state == "paused") "Resume" else "Pause",
            if (r.state == "paused") LpIcons.refresh else LpIcons.pause,
            {
                scope.launch {
                    val err = hub.serverAction(
                        s,
                        r.id,
                        if (r.state == "paused") "resume" else "pause"
                    )
                    // Errors surface through the hub's shared message, and success leaves any
                    // earlier message as it is.
                    if (err != null) {
                        hub.message = err
                        hub.messageBad = true
                    }
                }
            },
            modifier = Modifier,
            style = PillStyle.TONAL,
            compact = true,
            busy = busy,
        )
        // The toggle hands busy to the pill's busy argument, while this pill is instead disabled
        // through enabled.
        PillButton(
            "Remove",
            LpIcons.trash,
            { removeState.value = r },
            modifier = Modifier,
            style = PillStyle.TONAL,
            enabled = !busy,
            compact = true,
        )
    }
}
