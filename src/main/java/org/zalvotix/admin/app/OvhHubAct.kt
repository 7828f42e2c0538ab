package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Ovh

/** Run one operation, say the outcome, then bring that one server back up to date. */
internal suspend fun OvhHub.act(call: suspend () -> Unit, done: String, s: Server) = try {
    call()
    c.say(done)
} catch (e: Ovh.Failure) {
    // Keeps only the text after the first ": ", cut to 120 chars; it is empty when there is none,
    // and trim drops the trailing space.
    val why = e.message?.substringAfter(": ", "")?.take(120).orEmpty()
    c.say("OVH said no (${if (e.code > 0) e.code else "no answer"}). $why".trim(), true)
    c.forgetExpectedOffline(s.id)
} catch (e: OvhHub.Said) {
    c.say(e.message.orEmpty(), true)
    c.forgetExpectedOffline(s.id)
} catch (e: Exception) {
    c.say("Couldn't reach OVH.", true)
    c.forgetExpectedOffline(s.id)
} finally {
    // Cleared on every path, success or failure, before the wait and reload.
    acting.remove(s.id)
    delay(2_000)
    loadOne(s)                          // real state again, no full refresh
}
