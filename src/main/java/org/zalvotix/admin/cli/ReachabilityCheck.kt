package org.zalvotix.admin.cli

import java.net.URI
import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * True when an HTTPS HEAD request to the site gets any response code,
 * false when it fails or cannot be made.
 */
suspend fun reachabilityCheck(d: String): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val c = URI("https://$d/").toURL().openConnection() as HttpsURLConnection
        // Any status, even an error status, counts as reachable; refused connections and timeouts
        // throw and give false.
        c.connectTimeout = 8000; c.readTimeout = 8000; c.requestMethod = "HEAD"
        c.responseCode > 0
    }.getOrDefault(false)
}
