package org.zalvotix.admin.app

import org.zalvotix.admin.platform.Crypto

/** Generates a fresh random login password. */
object Passwords {

    /** Letters and digits without look-alikes, plus a few symbols. */
    private const val CHARS =
        "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789-_.+=@%"

    /**
     * A random [length]-character password from [crypto], retried until it has a lowercase letter,
     * an uppercase letter, a digit and a symbol.
     */
    fun generate(crypto: Crypto, length: Int = 24): String {
        // The alphabet is 25 lowercase, 24 uppercase, 8 digits and 7 symbols, 64 in all, so byte %
        // 64 picks each character exactly 4 times in 256.
        while (true) {
            val sb = StringBuilder()
            while (sb.length < length) {
                for (b in crypto.randomBytes(length * 2)) {
                    val v = b.toInt() and 0xFF
                    if (v < 256) sb.append(CHARS[v % CHARS.length])
                    if (sb.length == length) break
                }
            }
            val s = sb.toString()
            // Draws are retried until all four kinds appear, so length must be at least 4 or this
            // never returns. Symbols are any non-letter, non-digit character.
            if (s.any { it.isLowerCase() } && s.any { it.isUpperCase() } && s.any { it.isDigit() } &&
                s.any { !it.isLetterOrDigit() }) return s
        }
    }
}
