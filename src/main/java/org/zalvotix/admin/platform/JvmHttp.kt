package org.zalvotix.admin.platform

import java.io.IOException
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedTrustManager

/**
 * [Http] on the JDK's java.net.http client.
 *
 * A failed connection throws (an [IOException]); any answer, whatever its status, comes back as
 * an [HttpResult]. A [pinned] call trusts exactly the certificate whose SHA-256 it is given, the
 * hash of the whole certificate or of its public key (SPKI), and throws [SecurityException] when
 * the server presents another one. An empty pin is no pin: that call goes as a plain [request].
 */
object JvmHttp : Http {
    /** Headers the JDK client sets itself and refuses to take from a caller. */
    private val restricted = setOf("connection", "content-length", "expect", "host", "upgrade")

    /** Clients by kind and connect timeout; a pinned client only ever talks to its pin. */
    private val clients = ConcurrentHashMap<String, HttpClient>()

    private fun client(key: String, timeoutMs: Int, trust: X509ExtendedTrustManager?, redirects: HttpClient.Redirect) =
        clients.getOrPut("$key:$timeoutMs") {
            HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(redirects)
                .connectTimeout(Duration.ofMillis(timeoutMs.toLong()))
                .apply {
                    if (trust != null) sslContext(SSLContext.getInstance("TLS").also {
                        it.init(null, arrayOf<TrustManager>(trust), null)
                    })
                }
                .build()
        }

    private fun send(
        c: HttpClient, method: String, url: String, headers: Map<String, String>, body: String, timeoutMs: Int,
    ): HttpResult {
        val b = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofMillis(timeoutMs.toLong()))
        for ((k, v) in headers) if (k.lowercase() !in restricted) b.header(k, v)
        val publisher = if (body.isEmpty() && method in setOf("GET", "HEAD", "DELETE", "OPTIONS"))
            HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body)
        val r = c.send(b.method(method, publisher).build(), HttpResponse.BodyHandlers.ofString())
        return HttpResult(r.statusCode(), r.body() ?: "")
    }

    override fun get(url: String, insecure: Boolean, timeoutMs: Int): HttpResult =
        if (insecure) send(client("insecure", timeoutMs, TrustAll, HttpClient.Redirect.NORMAL), "GET", url, emptyMap(), "", timeoutMs)
        else request("GET", url, emptyMap(), "", timeoutMs)

    override fun post(url: String, headers: Map<String, String>, body: String, timeoutMs: Int): HttpResult =
        request("POST", url, headers, body, timeoutMs)

    override fun request(
        method: String, url: String, headers: Map<String, String>, body: String, timeoutMs: Int,
    ): HttpResult = send(client("plain", timeoutMs, null, HttpClient.Redirect.NORMAL), method, url, headers, body, timeoutMs)

    override fun pinned(
        method: String, url: String, headers: Map<String, String>, body: String, pinHex: String, timeoutMs: Int,
    ): HttpResult {
        // An empty pin is no pin (an origin that has none): the call goes as a plain request.
        if (pinHex.isEmpty()) return request(method, url, headers, body, timeoutMs)
        // Without TLS there is no certificate to hold to the pin, so nothing is sent.
        if (!url.startsWith("https://", ignoreCase = true)) throw SecurityException("A pinned call needs https: $url")
        val pin = pinHex.replace(":", "").lowercase()
        // Redirects are not followed: the pin belongs to this address only.
        val c = client("pin:$pin", timeoutMs, PinTrust(pin), HttpClient.Redirect.NEVER)
        return try {
            send(c, method, url, headers, body, timeoutMs)
        } catch (e: IOException) {
            if (generateSequence<Throwable>(e) { it.cause }.any { it is PinMismatch }) {
                throw SecurityException("The certificate of $url does not match its pin.", e)
            }
            throw e
        }
    }

    /** The SHA-256 of [url]'s certificate, read by [CertPeek]. */
    override fun certificatePin(url: String, timeoutMs: Int): String? = CertPeek.pin(url, timeoutMs)

    private class PinMismatch(msg: String) : CertificateException(msg)

    /**
     * Trusts the leaf certificate when its SHA-256, or that of its public key, is [pin]. The
     * chain and host name are not judged: the pin stands in for both. Being an extended trust
     * manager, the JDK leaves the host name check to it.
     */
    private class PinTrust(private val pin: String) : X509ExtendedTrustManager() {
        private fun check(chain: Array<out X509Certificate>?) {
            val leaf = chain?.firstOrNull() ?: throw PinMismatch("no certificate")
            if (CertPin.sha256Hex(leaf.encoded) != pin && CertPin.sha256Hex(leaf.publicKey.encoded) != pin) {
                throw PinMismatch("certificate does not match the pin")
            }
        }
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = check(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = check(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = check(chain)
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = throw CertificateException("no client certificates")
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = throw CertificateException("no client certificates")
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = throw CertificateException("no client certificates")
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    /** For [get] with `insecure`: any certificate, any host name. */
    private object TrustAll : X509ExtendedTrustManager() {
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {}
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = throw CertificateException("no client certificates")
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = throw CertificateException("no client certificates")
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = throw CertificateException("no client certificates")
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
}
