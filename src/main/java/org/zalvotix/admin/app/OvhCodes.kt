package org.zalvotix.admin.app

/** Shape checks and clipboard parsing for the OVH API codes. */
object OvhCodes {
    const val KEY_LEN = 16     // OVH application key
    const val SECRET_LEN = 32  // OVH application secret
    const val CONSUMER_LEN = 32 // OVH consumer key

    /**
     * Whitespace anywhere is dropped, so codes pasted with line breaks still fit.
     */
    fun clean(s: String): String = s.filter { !it.isWhitespace() }
    private fun alnum(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9'
    private fun fits(s: String, len: Int): Boolean {
        val c = clean(s); return c.length == len && c.all { alnum(it) }
    }
    fun keyOk(s: String) = fits(s, KEY_LEN)
    fun secretOk(s: String) = fits(s, SECRET_LEN)
    fun bothOk(key: String, secret: String) = keyOk(key) && secretOk(secret)
    fun consumerOk(s: String) = fits(s, CONSUMER_LEN)

    /** The three values, each null when not found. */
    class CodeSet(val key: String?, val secret: String?, val consumer: String?) {
        val complete get() = key != null && secret != null && consumer != null
        val found get() = listOfNotNull(key, secret, consumer).size
    }

    /** Labelled codes first; bare 16- and 32-character runs then fill the gaps
     *  in order: key, secret, consumer. */
    fun parseAll(text: String): CodeSet {
        val key = parseAllLabelled(text, "application\\s*key", KEY_LEN)
        val secret = parseAllLabelled(text, "application\\s*secret", SECRET_LEN)
        val consumer = parseAllLabelled(text, "consumer\\s*key", CONSUMER_LEN)
        val used = listOfNotNull(key, secret, consumer)
        // The lookarounds match only whole runs of exactly 16 or 32 letters and digits, so a
        // 20-character run yields nothing.
        val bare = Regex("(?<![A-Za-z0-9])[A-Za-z0-9]{16}(?![A-Za-z0-9])|(?<![A-Za-z0-9])[A-Za-z0-9]{32}(?![A-Za-z0-9])")
            .findAll(text).map { it.value }.filter { it !in used }.toMutableList()
        var k = key; var s = secret; var c = consumer
        // Secret and consumer are both 32 characters, so the first bare 32-character run becomes
        // the secret and the next one the consumer.
        if (k == null) bare.firstOrNull { it.length == KEY_LEN }?.let { k = it; bare.remove(it) }
        if (s == null) bare.firstOrNull { it.length == SECRET_LEN }?.let { s = it; bare.remove(it) }
        if (c == null) bare.firstOrNull { it.length == CONSUMER_LEN }?.let { c = it; bare.remove(it) }
        return CodeSet(k, s, c)
    }

    /**
     * The match ignores case, and up to 12 non-word characters such as ": " may sit between the
     * label and the code.
     */
    private fun parseAllLabelled(text: String, label: String, len: Int): String? =
        Regex("(?i)$label\\W{0,12}([A-Za-z0-9]{$len})(?![A-Za-z0-9])")
            .find(text)?.groupValues?.get(1)

    /** What is wrong with it, in the user's words. Null when it is empty or
     *  already the right shape. */
    fun hint(s: String, len: Int, what: String): String? {
        val c = clean(s)
        if (c.isEmpty() || fits(s, len)) return null
        if (!c.all { alnum(it) }) return "$what is letters and numbers only. Copy it again from OVH."
        return if (c.length < len)
            "$what has $len characters; this has ${c.length}. Copy the whole thing."
        else "$what has $len characters; this has ${c.length}. Copy just the code."
    }
}
