/*
 * Checks that UpCloudProvider.startHelper, when the helper cannot be made, restarts the server it
 * stopped. The Http object answers from a table keyed by method and the path after the API
 * version. Stop and start flip the shared state that the server GET reports, and any other request
 * gets a 409 with a limit error. Of the Platform parts, only the Http handed to UpCloudApi shapes
 * this run.
 */
package org.zalvotix.admin.provider

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.upcloud.UpCloudApi

class UpCloudProviderTest {
    @Test
    fun `a helper that cannot be made leaves the server running again`() {
        // Shared across requests: stop sets it to stopped, start back to started, and the server
        // GET reports it, so its last value shows whether the server was started again.
        var state = "started"
        val http = object : Http {
            override fun get(url: String, insecure: Boolean, timeoutMs: Int) = request("GET", url, emptyMap(), "")
            override fun post(url: String, headers: Map<String, String>, body: String, timeoutMs: Int) =
                request("POST", url, headers, body)
            override fun request(method: String, url: String, headers: Map<String, String>, body: String, timeoutMs: Int) =
                when ("$method ${url.substringAfter("1.3").substringBefore('?')}") {
                    "GET /server/s1" -> HttpResult(200, """{"server":{"uuid":"s1","state":"$state","zone":"de-fra1",
                        "storage_devices":{"storage_device":[{"address":"virtio:0","storage":"d1","type":"disk","boot_disk":"1"}]}}}""")
                    "GET /plan" -> HttpResult(200, """{"plans":{"plan":[{"name":"2xCPU-4GB","core_number":2,"memory_amount":4096,"storage_size":80}]}}""")
                    "GET /storage/template" -> HttpResult(200, """{"storages":{"storage":[{"uuid":"t1","title":"Debian GNU/Linux 12","state":"online"}]}}""")
                    "POST /server/s1/stop" -> HttpResult(202, "{}").also { state = "stopped" }
                    "POST /server/s1/start" -> HttpResult(202, "{}").also { state = "started" }
                    else -> HttpResult(409, """{"error":{"error_code":"SERVERS_LIMIT_REACHED","error_message":"limit"}}""")
                }
        }
        val p = Platform(
            crypto = JvmCrypto, http = DemoHttp, net = DemoNet, secrets = DemoSecrets(), storage = DemoStorage(null),
            sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()), files = DemoFiles,
            legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
            io = InPlace(), local = DemoLocal, notifier = DemoNotifier,
        )
        // sleep = {} makes the API's waits return at once.
        val up = UpCloudProvider(p) { UpCloudApi(http, "t", sleep = {}) }
        // startHelper must throw HostFailure, and the next check shows the server left started.
        assertThrows<HostFailure> { up.startHelper("s1", "ssh-ed25519 AAAA", {}, 1000, 1) }
        assertEquals("started", state)
    }
}
