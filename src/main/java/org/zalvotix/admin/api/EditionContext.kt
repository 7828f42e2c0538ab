package org.zalvotix.admin.api

/** What the runtime hands an edition: the app's state and the ways to act on it. */
interface EditionContext {
    /** The brand's visible name. */
    val brandName: String
    /** Every saved server. */
    val servers: List<EditionServer>
    /** The server a screen's callback is acting on. Null when no server is in play. */
    val server: EditionServer?
    /** What the screen was opened with, if anything. */
    val arg: String?
    /** The brand's colors. */
    val colors: EditionColors

    /** A probe's cached result for this server, or null if none was read. */
    fun probeResult(probeId: String, server: EditionServer): ProbeReading?

    /** The same probe, read now; null means nothing was read. */
    suspend fun runProbe(probeId: String, server: EditionServer): ProbeReading?

    /** Runs an edition's action on a server. */
    fun runAction(actionId: String, server: EditionServer)

    /** Where this device holds the edition's account secret. NOT_INSTALLED by default. */
    val vault: EditionVault get() = EditionVault.NOT_INSTALLED

    /** The vault as the settings page reads it. */
    val vaultStatus: EditionVaultStatus get() = EditionVaultStatus.of(vault, brandName)

    /** Connects the vault; a no-op by default. */
    fun connectVault() {}
    /** The secrets an action may need. None by default. */
    val secrets: EditionSecrets get() = EditionSecrets.None

    /** Reports a success or a failure of what ran. */
    fun say(text: String, error: Boolean = false)

    /** Raises a notification. */
    fun notify(title: String, body: String)

    /** Opens a URL the edition names. */
    fun openUrl(url: String)

    /** Opens a server's page, optionally to one of its tabs. */
    fun openServer(serverId: String, tab: String? = null)

    /** Opens the Settings page, optionally to one of its rows. */
    fun openSettings(page: String? = null)

    /** Opens the page registered under [id]. [arg] is passed to that page. */
    fun openPage(id: String, arg: String? = null)

    /** Goes to the app's home. */
    fun goHome()
}
