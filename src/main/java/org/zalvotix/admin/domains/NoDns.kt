package org.zalvotix.admin.domains

// A DnsNet that knows no resolvers and gets no answers.
object NoDns : DnsNet {
    /**
     * No resolvers are known, so nothing is ever queried.
     */
    override fun systemResolvers(): List<String> = emptyList()
    /**
     * null stands for no answer.
     */
    override fun exchange(server: String, packet: ByteArray, tcp: Boolean, timeoutMs: Int): ByteArray? = null
    override fun addressesOf(host: String): List<String> = emptyList()
}
