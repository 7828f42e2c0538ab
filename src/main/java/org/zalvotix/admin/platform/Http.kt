package org.zalvotix.admin.platform

/**
 * Only get and post are required. request throws for any verb but POST, pinned always throws, and
 * certificatePin returns null unless overridden. Default timeouts are 8 s for get, 20 s for post
 * and 60 s for getLarge, which never passes insecure.
 */
public interface Http {
    /** An HTTP GET. */
    public fun get(url: String, insecure: Boolean = false, timeoutMs: Int = 8000): HttpResult

    /** An HTTP POST of a body, with extra headers. */
    public fun post(
        url: String,
        headers: Map<String, String>,
        body: String,
        timeoutMs: Int = 20000,
    ): HttpResult

    /** A request with any verb; by default only POST is supported. */
    public fun request(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String,
        timeoutMs: Int = 20000,
    ): HttpResult = if (method == "POST") post(url, headers, body, timeoutMs)
    else throw UnsupportedOperationException(method)

    /** A request that pins its peer's certificate to the SHA-256 [pinHex]; unsupported by
     *  default. */
    public fun pinned(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String,
        pinHex: String,
        timeoutMs: Int = 20000,
    ): HttpResult = throw UnsupportedOperationException("pinned")

    /** The SHA-256 pin of [url]'s certificate, or null where not implemented. */
    public fun certificatePin(url: String, timeoutMs: Int = 8000): String? = null

    /** A GET with a longer timeout, for large downloads. */
    public fun getLarge(url: String, timeoutMs: Int = 60_000): HttpResult = get(url, false, timeoutMs)
}
