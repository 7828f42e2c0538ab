package org.zalvotix.admin.provider

import org.zalvotix.admin.alphavps.AlphaVpsSession

/**
 * What a module can ask the shell for.
 */
interface AvHost {

    /**
     * Run [block] with an [AlphaVpsSession] provided by the host.
     *
     * [what] is the plain-words reason for the request.
     */
    fun <T> use(what: String, show: Boolean = false, block: (AlphaVpsSession) -> T): T

    /**
     * Hands something to show the person over to the host. Words, not markup.
     */
    fun handover(words: String?)

    /**
     * The module is finished; the host takes the flow back.
     */
    fun close()
}
