/*
 * Helpers for the devices screen: they paint a QR code on a Compose canvas, label peers by server
 * name, and remove a device while reporting failures through shared state.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.app.DevicesHub
import org.zalvotix.admin.qr.Qr
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.VpnDevice

// Draws the dark modules of the code, leaving a quiet zone of 4 cells on each side.
private fun drawModules(code: Qr.Code, canvas: androidx.compose.ui.graphics.drawscope.DrawScope) {
    val quiet = 4
    val n = code.size + quiet * 2
    // Only the canvas width sets the cell size, so a 21-module code gives n = 29 and a width of
    // 290 gives 10-pixel cells.
    val cell = canvas.size.width / n
    for (y in 0 until code.size) for (x in 0 until code.size) {
        if (code.dark(x, y)) {
            // Each square is half a pixel larger than its cell, so neighbouring dark modules
            // overlap without seams.
            canvas.drawRect(
                color = Color.Black,
                topLeft = androidx.compose.ui.geometry.Offset((x + quiet) * cell, (y + quiet) * cell),
                size = androidx.compose.ui.geometry.Size(cell + 0.5f, cell + 0.5f),
            )
        }
    }
}

/**
 * Falls back to the raw server id when the map has no name for it.
 */
private fun peerName(names: Map<String, String>, it: DevicePeer): CharSequence =
    names[it.serverId] ?: it.serverId

// Closes the confirmation and removes the device, listing the servers that could not be reached.
private fun removeDevice(
    hub: DevicesHub,
    d: VpnDevice,
    confirm: MutableState<Boolean>,
    msg: MutableState<String>,
) {
    confirm.value = false
    // An empty failure list clears the message; otherwise the first item of each failed pair is
    // listed.
    hub.remove(d) { r ->
        msg.value = if (r.failed.isEmpty()) "" else
            "Couldn't reach " + r.failed.joinToString(", ") { it.first } + "."
    }
}
