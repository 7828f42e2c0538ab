package org.zalvotix.admin.update

import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers

/**
 * Wires the update check for a Linux app whose helper lives at `/usr/lib/<pkg>/self-update`.
 *
 * The caller supplies `startCmd`, the command that starts the app again after an update.
 */
object DesktopUpdates {
    fun watcher(
        configDir: File,
        pkg: String,
        name: String,
        app: String,
        installed: String,
        startCmd: List<String>,
        raise: () -> Unit = {},
        notify: ((title: String, body: String, open: () -> Unit) -> Boolean)? = null,
    ): UpdateWatcher {
        // pkg goes into the path as given, so "foo" gives /usr/lib/foo/self-update.
        val helper = "/usr/lib/$pkg/self-update"
        val host = DesktopUpdateHost(
            configDir = configDir,
            helper = helper,
            relaunch = { DesktopUpdateHost.relaunchLater(startCmd) },
            // Exits later, on the Swing event dispatch thread.
            quit = { SwingUtilities.invokeLater { System.exit(0) } },
            notify = notify ?: { title, body, open -> UpdateNotifySend.send(name, title, body, open) },
            raise = raise,
        )
        // install can block for up to 20 minutes and fetch waits on the network, so the watcher
        // gets the IO dispatcher.
        return UpdateWatcher(UpdateSpec.linux(app, name, installed), host, Dispatchers.IO)
    }
}
