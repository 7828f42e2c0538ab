package org.zalvotix.admin.caps

/** The token checks every generated shell line leans on. */
object Plain {
    private val WORD  = Regex("[A-Za-z0-9._:/@+-]+")
    private val IFACE = Regex("[A-Za-z0-9_=+.-]{1,15}")
    /**
     * The first character cannot be '-' or a backslash, and the whole name runs 1 to 100
     * characters.
     */
    private val UNIT  = Regex("[A-Za-z0-9:_.@][A-Za-z0-9:_.@\\\\-]{0,99}")

    /**
     * `matches` must fit the whole string, so any space, quote or semicolon fails the check.
     */
    fun word(w: String): Boolean = w.matches(WORD)
    fun iface(w: String): Boolean = w.matches(IFACE)
    fun unit(w: String): Boolean = w.matches(UNIT)

    /** Added to the front of every generated command. Pins PATH and the locale,
     *  and sets `S` to the sudo prefix: empty for uid 0, `sudo -n` otherwise. */
    const val PREAMBLE =
        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
        "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
        "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n"
}
