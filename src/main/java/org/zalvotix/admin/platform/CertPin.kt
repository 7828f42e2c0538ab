package org.zalvotix.admin.platform

import java.security.MessageDigest

/** Certificate pins as the web views compare them: SHA-256 of the certificate, lowercase hex
 *  without colons. */
object CertPin {
    /** The pin of a DER-encoded certificate. */
    fun sha256Hex(der: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02x".format(it) }

    /** The pin of the certificate [url]'s server presents, read over a fresh connection by
     *  [CertPeek]; null when none could be read. */
    fun presentedHash(url: String): String? = CertPeek.pin(url)
}
