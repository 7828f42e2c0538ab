package org.zalvotix.admin.demo

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.domains.NoDns
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.MemoryCache
import org.zalvotix.admin.platform.MemoryServerSecrets
import org.zalvotix.admin.platform.NoTerminals
import org.zalvotix.admin.platform.Platform

/**
 * Builds a [Controller] that runs entirely in memory against one invented library, with
 * no server and no network. It is the same [Controller] as a live one, only with demo
 * adapters plugged into its [Platform] and seeded with [DemoData].
 */
object DemoPlatform {

    /** Whether a demo run was asked for: the `--demo` argument, or the `LP_DEMO` flag
     *  set to anything but empty/0/false/no. */
    fun requested(args: Array<String> = emptyArray()): Boolean {
        // With LP_DEMO unset, only the --demo argument counts; a set value is trimmed and
        // lowercased first, so " FALSE " counts as off.
        val flag = System.getenv("LP_DEMO")?.trim()?.lowercase() ?: return "--demo" in args
        // --demo wins over the flag, and any other flag value, even "off", turns demo on.
        return "--demo" in args || (flag.isNotEmpty() && flag != "0" && flag != "false" && flag != "no")
    }

    /**
     * @param partnerApps the partner packages the demo treats as installed
     *   (see [DemoLauncher]).
     */
    fun controller(
        crypto: Crypto,
        device: Device,
        locale: String = "en_GB",
        partnerApps: Set<String> = emptySet(),
    ): Controller {
        // The demo's clock starts at this fixed instant and then runs in real time.
        val epoch = 1_793_978_400_000L
        // Taken once, so the clock starts at the epoch and advances with real time: 5000 ms later
        // it reads epoch + 5000.
        val started = System.currentTimeMillis()
        val gate = InPlace()
        val platform = Platform(
            crypto = crypto, http = DemoHttp, net = DemoNet, secrets = DemoSecrets(),
            storage = DemoStorage(DemoData.libraryJson()),
            sshConfig = DemoSshConfig, launcher = DemoLauncher(partnerApps),
            files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
            // Runs coroutines in place until the demo data has been seeded.
            io = gate, local = DemoLocal, notifier = DemoNotifier,
            // The fixed epoch, moved on by the real time elapsed since this call.
            now = { epoch + (System.currentTimeMillis() - started) },
            terminals = NoTerminals, serverSecrets = MemoryServerSecrets(),
            cache = MemoryCache(), locale = locale,
            dns = NoDns,
            ssh = DemoSsh,          // signs in and runs nothing
            device = device,
            networks = DemoNetEngine(device.kind),
        )
        val controller = Controller(platform)
        // Set before seeding, so the controller is already in demo mode while DemoData.seed runs.
        controller.demo = true
        // The gate still runs coroutines in place here, so those started on this dispatcher begin
        // on this thread rather than a worker.
        DemoData.seed(controller)
        // Seeding is done; later coroutines go to the shared worker again.
        gate.inPlace = false
        return controller
    }
}
