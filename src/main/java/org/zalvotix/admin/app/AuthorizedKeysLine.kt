package org.zalvotix.admin.app

import kotlin.io.encoding.Base64

// Build the `authorized_keys` line for a key blob: "<type> <base64>". The type
// name is read from the blob's own SSH framing.
object AuthorizedKeysLine {
    fun of(blob: ByteArray): String? {
        if (blob.size < 4) return null
        // Big-endian length. Masking with 0xff stops sign extension, so 00 00 00 0B gives 11.
        val len = ((blob[0].toInt() and 0xff) shl 24) or
                ((blob[1].toInt() and 0xff) shl 16) or
                ((blob[2].toInt() and 0xff) shl 8) or
                (blob[3].toInt() and 0xff)
        // Checked against size - 4 so that 4 + len can't overflow.
        if (len <= 0 || len > blob.size - 4) return null
        val type = blob.copyOfRange(4, 4 + len).decodeToString()
        return type + " " + Base64.encode(blob)
    }
}
