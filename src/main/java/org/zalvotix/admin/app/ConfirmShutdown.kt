package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult

/**
 * Sends a poweroff to the server, then polls it until it stops answering or
 * the grace window runs out. Exit code 255 on a server that was answering
 * before is taken as the connection dropping while it went down; if it was
 * not answering before, nothing was sent.
 */
internal suspend fun CoroutineScope.confirmShutdown(controller: Controller, s: Server) {
    val p = controller.p
    // Probe before sending, so that a later exit code 255 can be told apart: a dropped connection
    // from a server that was online, or a server that was unreachable all along.
    val before: Reach = withContext(p.io) { controller.probe(s) }
    val (r: RunResult?, err: String?) = withContext(p.io) {
        controller.loginRun(s, Commands.power("poweroff"), null, 30_000)
    }
    val out: String = (r?.out).orEmpty()
    val er: String = (r?.err).orEmpty()
    // Both streams are joined and lowercased so the sudo messages match wherever and however they
    // are printed.
    val text: String = (out + er).lowercase()

    if (err != null) {
        controller.say(err, true)
        return
    }
    if (text.contains("password is required") || text.contains("not in the sudoers")) {
        controller.say("This login can't shut the server down without a password.", true)
        return
    }
    // 255 is left out here because the connection can drop while the server goes down.
    if (r != null && r.exit != 0 && r.exit != 255) {
        controller.say("The server refused to shut down.", true)
        return
    }
    if (r != null && r.exit == 255 && before != Reach.ONLINE) {
        controller.say(
            "Couldn't connect to ${s.name}, so nothing was sent. It was not answering before either.",
            true,
        )
        return
    }

    // The server is expected to go offline while we wait for it to stop answering.
    controller.expectedOffline.add(s.id)
    var waited = 0L
    var gone = false
    // Uses <=, so one more probe is made than grace/poll. For example, a 60000 ms grace with a
    // 5000 ms poll gives up to 13 probes.
    while (waited <= controller.restartGraceMs) {
        val now = withContext(p.io) { controller.probe(s) }
        // CHECKING still counts as answering; only a definite other state ends the wait.
        if (now != Reach.ONLINE && now != Reach.CHECKING) {
            gone = true
            controller.reach[s.id] = now
            break
        }
        delay(controller.restartPollMs)
        waited += controller.restartPollMs
    }
    if (!gone) {
        // Still answering after the grace window: stop expecting it offline and warn.
        controller.expectedOffline.remove(s.id)
        p.log("shutdown ${s.name}: still answering after ${waited / 1000} s")
        controller.say(
            "Shutdown was sent to ${s.name}, but it is still answering. " +
                "It may not have turned off; look at it before relying on it.",
            true,
        )
        return
    }
    controller.say(s.name + " has turned off. " +
        if (controller.ovh.canAct(s)) "You can turn it on again from its page."
        else "Turn it back on from your provider's website.",
    )
}
