package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.DeviceRow

// Card listing old copies of this device, with its removal button and confirm dialog.
@Composable
fun OldCopiesCard(c: Controller, s: Server, old: List<DeviceRow>) {
    var asking by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Null hides the note; any text shows as an amber warning below the button.
    var said by remember { mutableStateOf<String?>(null) }
    // Any device kind other than "android" is called a computer.
    val me = if (c.p.device.kind == "android") "phone" else "computer"

    LpCard {
        CardTitle(
            LpIcons.phone,
            "Old copies of this $me",
            "${plural(old.size, "copy", "copies")}",
        ) {
            oldCopiesSubtitle(me, s)
        }
        // Only the first entry is marked first.
        old.forEachIndexed { i, d ->
            EntryBox(first = i == 0) {
                entryContent(d, c)
            }
        }
        VSpace(10)
        PillButton(
            "Remove these copies",
            LpIcons.trash,
            { asking = true },
            Modifier.fillMaxWidth(),
            PillStyle.OUTLINED,
            busy = busy,
            busyLabel = "Removing…",
        )
        said?.let {
            VSpace(8)
            NoteLine(it, Lp.amber, LpIcons.warn)
        }
    }

    if (asking) {
        // The confirm step gets setters rather than values, so it can close the dialog, toggle the
        // busy label and post a note after it runs.
        ConfirmDialog(
            title = "Remove old copies?",
            body = "${plural(old.size, "older copy", "older copies")} of this $me will be signed out of ${s.name}. " +
                "The one in use stays.",
            confirm = "Remove", onConfirm = { confirmCopiesRemoval(c, s, asking = { asking = it }, busy = { busy = it }, said = { said = it }) },
            onDismiss = { asking = false },
        )
    }
}
