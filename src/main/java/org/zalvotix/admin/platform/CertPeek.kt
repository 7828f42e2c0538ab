package org.zalvotix.admin.platform

import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/** The server certificate's SHA-256 pin (hex, no colons), or null. Connects
 *  with a trust manager that accepts everything, so the handshake completes and
 *  the served leaf certificate is captured even if it is self-signed. */
object CertPeek {
    /** The cert's pin, or null on any failure (bad URL, non-HTTPS URL, no host,
     *  no certificate seen). One attempt bounded by [timeoutMs]. */
    fun pin(url: String, timeoutMs: Int = 8_000): String? {
        val u = runCatching { URI(url) }.getOrNull() ?: return null
        // Only HTTPS URLs with a host; anything else returns null without connecting.
        if (!u.scheme.equals("https", ignoreCase = true) || u.host.isNullOrBlank()) return null
        var leaf: X509Certificate? = null
        // Accepts any chain on purpose: only records the leaf certificate.
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(c: Array<out X509Certificate>?, a: String?) {}
            override fun checkServerTrusted(c: Array<out X509Certificate>?, a: String?) {
                // Element 0 of the chain is the leaf the server presented; the chain is never
                // judged.
                leaf = c?.firstOrNull()
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val ctx = SSLContext.getInstance("TLS").also { it.init(null, arrayOf<TrustManager>(tm), SecureRandom()) }
        val hex = { c: X509Certificate ->
            MessageDigest.getInstance("SHA-256").digest(c.encoded).joinToString("") { "%02x".format(it) }
        }
        // Errors are swallowed; if the handshake failed after the chain arrived, the captured leaf
        // is still returned.
        try {
            (ctx.socketFactory.createSocket() as SSLSocket).use { s ->
                s.soTimeout = timeoutMs
                // URI reports -1 when the URL has no port, so 443 is used then.
                s.connect(InetSocketAddress(u.host, if (u.port > 0) u.port else 443), timeoutMs)
                s.startHandshake()
            }
        } catch (_: Exception) {
        }
        // Two hex digits per digest byte, so 0x0a, 0xff becomes "0aff"; a full pin is 64
        // characters.
        return leaf?.let(hex)
    }
}
