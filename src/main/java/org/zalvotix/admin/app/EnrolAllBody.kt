package org.zalvotix.admin.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** The body of [EnrollHub.enrolAll]: every machine one after another so a
 *  failure never stops the rest. After enrolling, the device is added to the
 *  network with the machines that joined, or, if it is already there, the
 *  machines it is still missing are added to it. */
suspend fun EnrollHub.enrolAllBody(then: () -> Unit) {
    try {
        val vpnOn = ArrayList<String>()
        for (row in rows) {
            val server = c.servers.firstOrNull { it.id == row.serverId }
                ?: continue
            row.state = RowState.WORKING
            // enrolOne gives null on success or a message; a throw other than cancellation also
            // becomes a message, so one machine's failure never skips the rest.
            val err = runCatching { enrolOne(server) }.fold(
                onSuccess = { it },
                onFailure = { if (it is CancellationException) throw it; "Stopped (${it::class.simpleName})." },
            )
            row.state = if (err == null) RowState.DONE else RowState.FAILED
            row.message = err ?: "This device's key works"
            // Enrolled machines that have a VPN peer entry go on the device's network.
            if (err == null && c.settings.vpnPeers[server.id] != null) vpnOn.add(server.id)
        }
        val name = deviceName()
        val mine = c.networks.me()
        // No device record is created unless at least one machine joined.
        if (vpnOn.isNotEmpty() && mine == null) {
            c.devices.add(name, p.device.kind, vpnOn)
        } else if (mine != null) {
            // Already on the network: join only the machines not already there,
            // waiting on each one in turn.
            for (id in EnrollHub.missingPeers(mine, vpnOn)) {
                val done = CompletableDeferred<String?>()
                // The latest record of this device by id, falling back to [mine].
                val device = c.devices.devices.firstOrNull { it.id == mine.id } ?: mine
                c.devices.addServer(device, id) { done.complete(it) }
                // Waits at most 120 s per machine; on timeout the loop moves on to the next.
                withTimeoutOrNull(120_000) { done.await() }
            }
        }
    } finally {
        // In finally so the phase ends and then() runs even when a step throws.
        phase = EnrollHub.Phase.DONE
        then()
    }
}
