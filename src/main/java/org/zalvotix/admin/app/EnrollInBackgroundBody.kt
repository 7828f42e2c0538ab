package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** The work of [EnrollHub.enrolInBackground]: enrols one machine with the
 *  same step [EnrollHub.enrolOne] uses, then reports the outcome through the
 *  controller. */
suspend fun EnrollHub.enrollInBackgroundBody(server: Server, then: () -> Unit) {
    // A throw becomes a message naming its class, so it reaches the user like a returned error.
    val err = runCatching { enrolOne(server) }.fold(
        onSuccess = { it },
        onFailure = { "Stopped (${it::class.simpleName})." },
    )
    if (err == null) {
        c.say("This device's key now logs in to ${server.name}.")
    } else {
        c.say(err, true)
    }
    then()
}
