/*
 * Draws the fold-out body of one person in the people card from a given device list and two shared
 * state holders. Tapping a device stores it in asking, and tapping Remove stores the person in
 * removing; this class makes no hub calls itself, leaving that to whatever reads those states.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.BsDevice
import org.zalvotix.admin.health.BsPerson
import org.zalvotix.admin.model.Server

/** A person's devices and their Remove control, the part that folds out when the person is opened. */
private class BsPeopleCardPersonFold(private val mine: List<BsDevice>, private val controller: Controller, private val server: Server, private val person: BsPerson, private val asking: MutableState<BsDevice?>, private val removing: MutableState<BsPerson?>) {
    @Composable
    fun invoke(personFold: ColumnScope) {
        // With an empty list only this hint shows and the loop below draws nothing.
        if (mine.isEmpty()) {
            Text("No devices yet", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        // Each box's tap writes its device into asking, replacing any device chosen before.
        mine.forEach { dev ->
            BsDeviceBox(controller, server, dev, { asking.value = dev })
        }
        // Only people other than the owner get a Remove control.
        if (!person.isOwner) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                QuietAction("Remove ${person.name}", LpIcons.trash, { removing.value = person })
            }
        }
    }
}
