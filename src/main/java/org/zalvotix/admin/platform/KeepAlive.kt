package org.zalvotix.admin.platform

/**
 * Holds that keep a titled status line alive until they are closed.
 */
interface KeepAlive {

    /**
     * Every call returns its own Hold, and its line stays until that hold is closed.
     */
    fun hold(title: String, text: String): Hold

    /** A held line: [update] its text, [close] to release it. */
    interface Hold {
        fun update(text: String)
        fun close()
    }
}
