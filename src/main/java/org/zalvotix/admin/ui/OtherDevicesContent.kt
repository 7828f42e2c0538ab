/*
 * Lists devices that have no owning person, drawing each as a fold row with a null owner.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/** Expanded body of the fold for devices without a person: one row per device. */
private class OtherDevicesContent(
    private val others: ArrayList<DevRow>,
    private val controller: Controller,
    private val server: Server,
    private val now: Long,
    private val busyDevice: MutableState<String?>,
    private val openDevice: MutableState<String?>,
) {
        @Composable
        fun ColumnScope.Content() {
            for (d in others)
                // Rows are matched by name: a row reads busy when busyDevice holds its name, and
                // tapping stores that name in openDevice, so same-named devices share both states.
                FoldDevice(controller, server, d, owner = null, busy = busyDevice.value == d.name, now = now,
                    open = { openDevice.value = d.name })
    }
}
