/*
 * Tests connecting OVH again while keys already work. A fake Http answers the server-time and
 * credential requests and gives 401 for everything else. The test saves working keys, marks the
 * current credential as validated and sets a minute-long poll interval. It then calls connect,
 * which takes the new pending key, and cancelConnect, which is expected to restore the old one.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.DemoData
import org.zalvotix.admin.demo.DemoFiles
import org.zalvotix.admin.demo.DemoLauncher
import org.zalvotix.admin.demo.DemoLocal
import org.zalvotix.admin.demo.DemoNet
import org.zalvotix.admin.demo.DemoNotifier
import org.zalvotix.admin.demo.DemoSecrets
import org.zalvotix.admin.demo.DemoSshConfig
import org.zalvotix.admin.demo.DemoStorage
import org.zalvotix.admin.demo.InPlace
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.ovh.CredentialInfo
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.MemoryCache
import org.zalvotix.admin.platform.MemoryServerSecrets
import org.zalvotix.admin.platform.Platform

/** Connecting OVH again while connected: a new key is asked for and awaits approval. */
class OvhConnectTest {
    /** OVH hands out a new consumer key and has not approved it yet. */
    private val http = object : Http {
        override fun get(url: String, insecure: Boolean, timeoutMs: Int) = request("GET", url, emptyMap(), "", timeoutMs)
        override fun post(url: String, headers: Map<String, String>, body: String, timeoutMs: Int) =
            request("POST", url, headers, body, timeoutMs)
        override fun request(method: String, url: String, headers: Map<String, String>, body: String, timeoutMs: Int) = when {
            // The server time is the local clock in epoch seconds.
            url.endsWith("/auth/time") -> HttpResult(200, "${System.currentTimeMillis() / 1000}")
            // A new consumer key is handed out, still waiting for approval.
            url.endsWith("/auth/credential") ->
                HttpResult(200, """{"consumerKey":"new-ck","validationUrl":"https://eu.api.ovh.com/auth/?credentialToken=t","state":"pendingValidation"}""")
            else -> HttpResult(401, "")
        }
    }
    private val c = Controller(Platform(
        crypto = JvmCrypto, http = http, net = DemoNet, secrets = DemoSecrets(),
        storage = DemoStorage(DemoData.libraryJson()), sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()),
        files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
        io = InPlace(), local = DemoLocal, notifier = DemoNotifier, cache = MemoryCache(),
        serverSecrets = MemoryServerSecrets(),
    )).also { DemoData.seed(it) }

    @Test
    fun `a second Connect that is cancelled gives back the key that worked`() {
        val a = c.accounts.first { it.type == ProviderType.OVH }
        c.saveAccount(a, OvhKeys("app-key", "app-secret", "old-ck"))
        // The current credential is marked as validated.
        c.ovh.info = CredentialInfo("validated", emptyList(), null, null)
        // The poll interval is set to one minute.
        c.ovh.pollMs = 60_000
        c.ovh.connect()
        // Right after connect, keys() already returns the new, unapproved key.
        assertEquals("new-ck", c.ovh.keys()?.ck)
        c.ovh.cancelConnect()
        // Cancelling brings back the key that worked before.
        assertEquals("old-ck", c.ovh.keys()?.ck)
    }
}
