package org.zalvotix.admin.app

import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.model.Server

/** Restarts [thing] on [s] and tells the user; a non-null result from restart is an error message. */
suspend fun autoRestartAndSay(hub: HealthHub, s: Server, thing: String) {
    val result = hub.restart(s, thing)
    // The second argument is true only when restart returned an error message.
    hub.c.say(result ?: "${HealthView.pretty(thing)} restarted on ${s.name}.", result != null)
}
