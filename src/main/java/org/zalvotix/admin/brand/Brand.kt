/*
 * Gives the rest of the program one place to read brand settings: every property and function
 * forwards to a single BrandData instance taken from BrandValues.data. Nothing here parses or
 * stores values of its own, so callers see whatever BrandData holds, and scope, action and
 * appAction pass their argument straight through to the matching BrandData methods.
 */
package org.zalvotix.admin.brand

/** Read-only facade over [BrandValues.data] used across the codebase. */
object Brand {
    /**
     * This holds the same instance as BrandValues.data, not a copy, and first access to Brand
     * initializes BrandValues, so the map is built before any getter below runs.
     */
    val data: BrandData = BrandValues.data

    /**
     * Each property is a custom getter with no backing field, so it reads through data on every
     * access rather than caching.
     */
    val name: String get() = data.name
    val webview: Boolean get() = data.webview
    val shortName: String get() = data.shortName
    val vendor: String get() = data.vendor
    val id: String get() = data.id
    val packageId: String get() = data.packageId
    val previewSuffix: String get() = data.previewSuffix
    val demoSuffix: String get() = data.demoSuffix
    val scheme: String get() = data.scheme
    val linkStart: String get() = data.linkStart
    val actionPrefix: String get() = data.actionPrefix
    val certSha256: Set<String> get() = data.certSha256
    val partners: List<BrandPartner> get() = data.partners
    val vpnPackage: String get() = data.vpnPackage
    val website: String get() = data.website
    val supportUrl: String get() = data.supportUrl
    val sourceUrl: String get() = data.sourceUrl
    val updateUrl: String get() = data.updateUrl
    val updateHost: String get() = data.updateHost
    val updatesOn: Boolean get() = data.updatesOn
    val linuxPackage: String get() = data.linuxPackage
    val installDir: String get() = data.installDir
    val cliName: String get() = data.cliName
    val windowClass: String get() = data.windowClass
    val appDir: String get() = data.appDir
    val oldAppDir: String get() = data.oldAppDir
    val libsecretApp: String get() = data.libsecretApp
    val helperName: String get() = data.helperName
    val socketPath: String get() = data.socketPath
    val socketEnv: String get() = data.socketEnv
    val polkitAction: String get() = data.polkitAction
    val winAppDir: String get() = data.winAppDir
    val winPipe: String get() = data.winPipe
    val isStock: Boolean get() = data.isStock

    /** Brand-scoped key for a local name. */
    fun scope(local: String): String = data.scope(local)

    /** Brand action for a verb. */
    fun action(name: String): String = data.action(name)

    /** Brand app action for a name. */
    fun appAction(name: String): String = data.appAction(name)
}
