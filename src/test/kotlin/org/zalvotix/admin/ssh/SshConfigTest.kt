/*
 * Writes an ssh config with an include into a JUnit temp dir and checks SshConfig.parse,
 * candidates and resolve on it. SshConfigFiles supplies the main file and resolves the Include
 * pattern, which here matches only b.conf.
 */
package org.zalvotix.admin.ssh

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalvotix.admin.platform.SshConfigFiles
import java.io.File

class SshConfigTest {
    @TempDir lateinit var dir: File

    @Test
    fun `hosts in the ssh config and its includes become one choice per server, with its unlock route`() {
        File(dir, "conf.d").mkdirs()
        File(dir, "config").writeText(
            """
            Include conf.d/*.conf
            Host *
              User nobody
            Host web web-alias # the web server
              HostName 192.0.2.10
              Port=2222
              User admin
              User ignored
            Host web-unlock
              HostName 192.0.2.10
              Port 2223
              User root
            Host jump
              ProxyJump none
            """.trimIndent(),
        )
        File(dir, "conf.d/b.conf").writeText("Host backup\n  HostName 192.0.2.20\n  ProxyJump jump\n")
        File(dir, "conf.d/skip.txt").writeText("Host skipped\n")
        val files = SshConfigFiles(dir)
        val hosts = SshConfig.parse(files.main()!!, files::include)
        // Included hosts come first, where the Include line stands; Host * gives no entry, and
        // web-alias shares web's entry.
        assertEquals(listOf("backup", "web", "web-unlock", "jump"), hosts.map { it.primary })
        val web = hosts[1]
        // Port=2222 reads like Port 2222, and web keeps its own first User over Host * and the
        // later User.
        assertEquals(Triple("192.0.2.10", 2222, "admin"), Triple(web.address, web.sshPort, web.user))
        // ProxyJump none reads as no jump.
        assertEquals(null, hosts[3].proxyJump)
        val choices = SshConfig.candidates(hosts)
        // web-unlock is no choice of its own; its port 2223 becomes web's unlock route.
        assertEquals(listOf("backup", "web", "jump"), choices.map { it.alias })
        assertEquals(2223, choices[1].unlock!!.sshPort)
        // Any alias on a Host line resolves to that host.
        assertEquals(web, SshConfig.resolve(hosts, "web-alias"))
    }
}
