package org.zalvotix.admin.platform

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Cross-platform launch contract. Terminal and browser selections cross the
 * boundary as plain string identifiers ("auto" or an id), never enums.
 */
interface Launcher {
    /** Terminal emulators available on this host. */
    fun terminals(): List<String>

    /** Browsers available on this host. */
    fun browsers(): List<String>

    /**
     * Open a terminal window titled [title] running [argv], using the chosen
     * terminal [pref] ("auto" or a terminal id). [env] variables are injected.
     */
    fun terminal(title: String, argv: List<String>, pref: String, env: Map<String, String> = emptyMap()): LaunchResult

    /**
     * Open [url]; [appWindow] requests a chrome-less app window, else a tab.
     * [pref] selects the browser ("auto" or a browser id).
     */
    fun openUrl(url: String, appWindow: Boolean, pref: String): LaunchResult

    /** Path to an existing Bitwarden socket, or null if absent. */
    fun bitwardenSocket(): String?

    /** Path of the ssh known_hosts file opened by the "Unlock known_hosts" action. */
    fun knownHostsUnlockPath(): String

    // The members below default to no-op values; platforms that support them override.

    /** Open the system share sheet with [title] and [text]. True if a sheet was opened. */
    fun share(title: String, text: String): Boolean = false

    /** True if the app with id [pkg] is present. */
    fun installed(pkg: String): Boolean = false

    /** Icon of app [pkg], or null if unavailable. */
    fun appIcon(pkg: String): ImageBitmap? = null

    /** Try to bring up installed app [pkg]; false if that isn't possible. */
    fun openApp(pkg: String): Boolean = false

    /** Open [uri] in app [pkg]; false if that isn't possible. */
    fun openAppLink(pkg: String, uri: String): Boolean = false

    /**
     * Hand the artifact [name] ([mime], content [text]) to another app, optionally
     * targeting [pkg]. False if no surface could be opened.
     */
    fun handOff(name: String, mime: String, text: String, pkg: String? = null): Boolean = false

    /** True if the Sync app is installed or available to run. */
    fun syncInstalled(): Boolean = false

    /** Open the Sync app. False if Sync isn't present. */
    fun openSync(): Boolean = false

    /** Open the screen-lock settings surface. False if it could not be opened. */
    fun openScreenLockSettings(): Boolean = false
}
