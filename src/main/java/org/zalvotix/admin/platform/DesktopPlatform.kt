/*
 * Builds the single Platform used by the Linux desktop app by constructing one adapter per
 * capability and passing them all to the Platform constructor. Startup order matters: legacy file
 * moves run first, and only then is the config directory resolved and handed to the adapters that
 * read from it.
 */
package org.zalvotix.admin.platform

import java.io.File
import java.util.Locale
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.update.DesktopUpdates

/** Desktop assembly: wires every Linux adapter into one [Platform]. */
object DesktopPlatform {
    /**
     * Each call constructs fresh adapter instances, including a new DesktopLog whose write method
     * becomes the platform's log function.
     */
    fun create(): Platform {
        // One-shot file moves from old install names, before anything reads
        // config/cache. Guarded: a failing move must never kill startup.
        runCatching { LegacyMove.run() }
        // Resolved once, after the legacy move, so secrets, servers.json storage and the update
        // watcher all share one directory.
        val config = configDir()
        // When the default locale prints as an empty string, as the root locale does, "en_GB" is
        // used instead; selfUpdate stays null unless updates are enabled and the package name
        // matches exactly.
        return Platform(
            crypto = JvmCrypto,
            http = JvmHttp,
            net = JvmNet,
            secrets = AutoSecretStore(config),
            storage = FileStorage(File(config, "servers.json")),
            sshConfig = SshConfigFiles(),
            launcher = DesktopLauncher(),
            appLogins = DesktopAppLogins(),
            files = SwingFiles(),
            legacy = LegacyOvhKeys(),
            io = Dispatchers.IO,
            local = ProcessLocal(),
            notifier = DesktopNotifier(),
            terminals = JediTerminals(),
            webTabs = KcefWebTabs(),
            ovhSignIn = KcefOvhSignIn(),
            alphaVpsWindows = KcefAlphaVpsWindows(),
            cache = FileCache(cacheDir()),
            now = System::currentTimeMillis,
            sleep = { Thread.sleep(it) },
            locale = Locale.getDefault().toString().ifBlank { "en_GB" },
            dns = JvmDnsNet,
            networks = LibreVpnEngine(),
            serverSecrets = LibreVaultSecrets(DesktopVaultTransport(),
                now = System::currentTimeMillis,
            ).also { it.onUiThread = SwingUtilities::isEventDispatchThread },
            log = DesktopLog()::write,
            ui = Dispatchers.Main,
            // Only the stock desktop package checks for updates itself
            selfUpdate = if (Brand.updatesOn && Brand.linuxPackage == "zalvotix-desktop")
                DesktopUpdates.watcher(
                    config, Brand.linuxPackage, "ZalvoTix", "zalvotix",
                    "0.41.61", listOf(Brand.cliName))
            else null,
        )
    }
}
