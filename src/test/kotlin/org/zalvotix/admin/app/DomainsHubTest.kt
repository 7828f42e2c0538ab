/*
 * Exercises DomainsHub and ProviderHub on a non-demo controller. Its library is a Library holding
 * the given Settings, encoded to JSON in memory. Tests call loadLibrary when the saved settings
 * must take effect. They cover restoring the kept switches after a restart, a refresh made while
 * polling runs, and the step ticks of a record write.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.desktop.loadLibrary
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.Settings
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.provider.ProviderCatalogue

/** Companies and domains on a live (not demo) controller over in-memory parts. */
class DomainsHubTest {
    /**
     * Each call makes a new controller, so a test's settings and domain state never reach another
     * test.
     */
    private fun controller(settings: Settings = Settings()) = Controller(Platform(
        crypto = JvmCrypto, http = DemoHttp, net = DemoNet, secrets = DemoSecrets(),
        storage = DemoStorage(appJson.encodeToString(Library.serializer(), Library(settings = settings))),
        sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()), files = DemoFiles,
        legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
        io = InPlace(), local = DemoLocal, notifier = DemoNotifier,
    ))

    /**
     * ProviderCatalogue.previews is one shared flag that loadLibrary sets from the settings.
     * Resetting it after every test keeps one test's true from leaking into the next.
     */
    @AfterEach
    fun previewsOff() { ProviderCatalogue.previews = false }

    @Test
    fun `a restart brings back the kept preview and Namecheap sandbox switches`() {
        val c = controller(Settings(providerIds = listOf("porkbun"), previewProviders = true, namecheapSandbox = true))
        c.loadLibrary()
        // The preview switch comes back as the global catalogue flag, and the sandbox switch comes
        // back as the namecheap entry in providers.bases.
        assertTrue(ProviderCatalogue.previews)
        assertEquals(ProviderHub.SANDBOX, c.providers.bases["namecheap"])
        // hostIds follows the providerIds saved in the settings.
        assertEquals(listOf("porkbun"), c.domains.hostIds())
    }

    @Test
    fun `once the app has started, reading the domains again asks each linked company`() {
        val c = controller(Settings(providerIds = listOf("desec")))
        c.loadLibrary()
        // The company key is stored under "provider:" plus the company id, which makes that
        // company count as linked.
        c.companyKeys.save("provider:desec", """{"token":"t"}""")
        c.startPolling()
        // The refresh runs between startPolling and stopPolling, so it runs as it would after
        // start-up. The demo HTTP may not answer, so either an inventory entry or an error entry
        // for the company passes.
        c.domains.refresh(true)
        c.stopPolling()
        assertTrue("desec" in c.domains.inventory || "desec" in c.domains.inventoryErrors)
    }

    @Test
    fun `records that fail their check after writing show a failed step`() {
        val c = controller()
        // Ticks are kept per domain. startTicks must come before tickHandler and endTicks, and the
        // handler takes one step name per call.
        c.domains.startTicks("example.org")
        val tick = c.domains.tickHandler("example.org")
        listOf("read", "write", "verify").forEach(tick)
        // false ends the run as failed. The test expects the last step, "verify", to carry state
        // 3.
        c.domains.endTicks("example.org", false)
        assertEquals(3, c.domains.ticks["example.org"]!!.last().state)
    }
}
