package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.InviteFlow
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server

/** A chip for everyone the server already knows, plus "Someone new" when the server has SSH, which
 *  finishes the flow, closes the sheet and goes on to create a person. Taps are ignored while busy. */
@OptIn(ExperimentalLayoutApi::class)
private class InviteSomeoneSheetChips(
    private val people: List<People.Person>,
    private val flow: InviteFlow,
    private val busy: Boolean,
    private val controller: Controller,
    private val server: Server,
    private val close: () -> Unit,
    private val newPerson: () -> Unit,
) {
    /**
     * Laid out as a FlowRow with 8dp gaps both ways, so chips wrap onto new lines when they run
     * past the sheet's width.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            maxItemsInEachRow = Int.MAX_VALUE,
        ) {
            // A chip counts as selected by matching flow.person against the username, not the
            // shown name, so two people with the same name stay distinct.
            people.forEach { p ->
                ChoiceChip(
                    label = p.name,
                    icon = LpIcons.user,
                    selected = flow.person == p.username,
                    onClick = { if (!busy) flow.pick(p.username) },
                )
            }
            // This SSH check runs on each composition, so the chip appears or vanishes as the
            // server's SSH state changes.
            if (controller.hasSsh(server)) {
                // Never drawn as selected, since tapping it leaves the flow.
                ChoiceChip(
                    label = "Someone new",
                    icon = LpIcons.plus,
                    selected = false,
                    onClick = { if (!busy) { flow.finish(); close(); newPerson() } },
                )
            }
        }
    }
}
