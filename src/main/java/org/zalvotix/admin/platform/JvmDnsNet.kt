/*
 * Supplies the system DNS resolvers for the JVM desktop by reading nameserver lines from
 * /etc/resolv.conf, on top of JvmDnsBase.
 */
package org.zalvotix.admin.platform

import java.io.File

/**
 * JVM 桌面网络层 —— 系统解析器取自 /etc/resolv.conf 的 nameserver 行（最多 3 个）。
 */
object JvmDnsNet : JvmDnsBase() {
    override fun systemResolvers(): List<String> =
        runCatching {
            File("/etc/resolv.conf").readLines()
                .map { it.trim() }
                .filter { it.startsWith("nameserver ") }
                .map { it.removePrefix("nameserver ").trim().substringBefore('%') }
                .filter { it.isNotEmpty() }.take(3)
        }.getOrDefault(emptyList())
}
