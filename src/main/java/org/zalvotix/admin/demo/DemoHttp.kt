package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult

/**
 * The Http in demo mode: no sockets leave the program. Every request answers
 * 404 at once, so web fetches look merely offline.
 */
object DemoHttp : Http {
    /**
     * Status 404 with an empty body, returned at once, so timeoutMs and insecure are ignored.
     */
    override fun get(url: String, insecure: Boolean, timeoutMs: Int) = HttpResult(404, "")

    override fun post(url: String, headers: Map<String, String>, body: String, timeoutMs: Int) =
        HttpResult(404, "")

    /**
     * Every method, header set and body gets the same 404.
     */
    override fun request(method: String, url: String, headers: Map<String, String>, body: String, timeoutMs: Int) =
        HttpResult(404, "")
}
