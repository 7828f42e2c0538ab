/*
 * Fetches a console address for the server's provider service in the IO context and passes it,
 * with the browser choice, to openConsoleUrl. An Ovh.Failure gets its own message with a reason,
 * and any other exception ends in one generic message, so nothing propagates to the caller.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Ovh

/**
 * Asks OVH for a console link and opens it; any failure is reported to the user.
 */
private suspend fun CoroutineScope.consoleOpen(
    controller: Controller,
    s: Server,
    inBrowser: Boolean?,
    acc: ProviderAccount,
    keys: OvhKeys,
    pr: Provider,
) {
    val p = controller.p
    try {
        // A null service name is sent as an empty string rather than stopping the request.
        val url: String = withContext(p.io) {
            Ovh.consoleUrl(
                p.crypto, p.http, acc.endpoint, keys,
                pr.serviceName.orEmpty(),
            )
        }
        controller.openConsoleUrl(s, url, inBrowser)
    } catch (e: Ovh.Failure) {
        // A positive code is shown as its number, for example 403; zero or below means no answer.
        val why: String =
            if (e.code > 0) e.code.toString()
            else "no answer"
        controller.say(
            "OVH didn't give a console link (" + why + "). If the key expired, make a new one in Settings.",
            true,
        )
    } catch (e: Exception) {
        controller.say("Couldn't reach OVH.", true)
    }
}
