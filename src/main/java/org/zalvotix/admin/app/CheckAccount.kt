/*
 * Asks Ovh for each server's console URL and stores a status string per server id in checkResults.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Ovh

suspend fun Controller.checkAccount(mine: List<Server>, a: ProviderAccount, keys: OvhKeys) {
    // The finally clears checking even when the loop fails or is cancelled.
    try {
        for (s in mine) {
            // Ovh.Failure records its code, other exceptions record no answer, and cancellation
            // propagates.
            checkResults[s.id] = try {
                withContext(p.io) { Ovh.consoleUrl(p.crypto, p.http, a.endpoint, keys, s.provider.serviceName!!) }; "OK"
            } catch (f: Ovh.Failure) { "Failed (${f.code})" } catch (c: CancellationException) { throw c } catch (e: Exception) { "Failed (no answer)" }
        }
    } finally { checking = false }
}
