package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Boot the machine into OVH's temporary system.
 */
internal suspend fun OvhHub.rescueOn(s: Server) {
    val name = s.provider.serviceName!!
    provider.rescue(name, on = true)
    // Rescue mode only takes effect on a restart. When OVH will not restart
    // the machine, rescue mode is switched off again if possible, and the
    // answer says whether it still is on.
    try {
        provider.restart(name)
    } catch (e: Exception) {
        // A failure to switch rescue mode off is swallowed. It only decides which message is
        // shown.
        val cancelled = runCatching { provider.rescue(name, on = false) }.isSuccess
        // "HTTP 500: Busy" gives "Busy". A message lacking ": " gives "no answer".
        val why = e.message?.substringAfter(": ", "")?.take(100).orEmpty().ifBlank { "no answer" }
        throw OvhHub.Said(
            "OVH would not restart ${s.name} ($why). " +
                if (cancelled) "Rescue mode was switched off again, so nothing changed."
                else "Rescue mode is STILL ON: the next time ${s.name} restarts " +
                    "it boots into the temporary system. Switch it off here or in OVH's panel."
        )
    }
}
