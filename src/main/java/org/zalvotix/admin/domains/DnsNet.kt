package org.zalvotix.admin.domains

/**
 * Платформенная часть DNS: обмен пакетами по сети и резолверы ОС.
 */
interface DnsNet {
    /** Резолверы, которые использует ОС. */
    fun systemResolvers(): List<String>

    /**
     * Один DNS-обмен по UDP, а если [tcp] — по TCP.
     * Вернёт сырые байты ответа, либо null, если ответа нет.
     */
    fun exchange(server: String, packet: ByteArray, tcp: Boolean, timeoutMs: Int): ByteArray?

    /**
     * Адреса хоста (A и AAAA).
     */
    fun addressesOf(host: String): List<String>
}
