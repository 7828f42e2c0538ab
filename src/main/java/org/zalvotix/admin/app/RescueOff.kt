package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Return the machine to its operating system.
 */
internal suspend fun OvhHub.rescueOff(s: Server) {
    // Throws NullPointerException when the server has no OVH service name, before anything is sent
    // to OVH.
    val name = s.provider.serviceName!!
    provider.rescue(name, on = false)
    // Leaving rescue mode takes a restart. If OVH will not restart the machine,
    // rescue mode is still off, so the answer says what happens next.
    try {
        provider.restart(name)
    } catch (e: Exception) {
        // Keeps up to 100 characters after the first ": ". A message without ": " or with nothing
        // after it reads "no answer".
        val because = e.message?.substringAfter(": ", "")?.take(100).orEmpty().ifBlank { "no answer" }
        throw OvhHub.Said(
            "Rescue mode is off, but OVH would not restart ${s.name} ($because). " +
                "It boots into its own system the next time it restarts."
        )
    }
}
