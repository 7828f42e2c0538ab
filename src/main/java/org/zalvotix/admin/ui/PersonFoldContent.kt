/*
 * Fills an expanded person fold with their device rows, then their open invite rows, or a hint
 * when both are empty. Shared state links rows to the parent: busyDevice and openDevice hold a
 * device name, inviteMenu the invite whose menu was tapped.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server

/** Expanded body of a person fold: their devices, then their open invites. */
private class PersonFoldContent(
    private val devs: List<DevRow>,
    private val mine: List<People.OpenInvite>,
    private val controller: Controller,
    private val server: Server,
    private val person: People.Person,
    private val now: Long,
    private val busyDevice: MutableState<String?>,
    private val openDevice: MutableState<String?>,
    private val inviteMenu: MutableState<People.OpenInvite?>,
) {
        @Composable
        fun ColumnScope.Content() {
            // The hint shows only with neither devices nor invites, so a pending invite alone
            // hides it.
            if (devs.isEmpty() && mine.isEmpty()) {
                Text("No devices yet. Add device makes a one-time invite for one.",
                    color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
            for (d in devs) {
                // Unlike the ownerless device rows, these carry the person's name as owner.
                FoldDevice(controller, server, d, person.name, busyDevice.value == d.name, now, open = { openDevice.value = d.name })
            }
            for (inv in mine) FoldInvite(inv, now, menu = { inviteMenu.value = inv })
    }
}
