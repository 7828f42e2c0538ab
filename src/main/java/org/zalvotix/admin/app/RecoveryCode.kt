package org.zalvotix.admin.app

/**
 * The human-readable recovery code: [BYTES] random bytes encoded five bits per character
 * and grouped in fours with dashes.
 */
object RecoveryCode {
    /**
     * 20 bytes are 160 bits, exactly 32 characters, so no padding and eight groups of four.
     */
    const val BYTES = 20
    /**
     * 32 symbols, one per 5-bit value; I, O, 0 and 1 are left out.
     */
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** Encode [random] (exactly [BYTES] bytes) as the grouped Base32 recovery code. */
    fun make(random: ByteArray): String {
        require(random.size == BYTES)
        var bits = 0L
        var n = 0
        val sb = StringBuilder()
        for (b in random) {
            bits = (bits shl 8) or (b.toLong() and 0xFF)
            n += 8
            while (n >= 5) {
                sb.append(ALPHABET[((bits shr (n - 5)) and 31L).toInt()])
                n -= 5
            }
            // Keep only the n (under 5) bits not yet written, so the buffer stays small.
            bits = bits and ((1L shl n) - 1L)
        }
        return sb.toString().chunked(4).joinToString("-")
    }
}
