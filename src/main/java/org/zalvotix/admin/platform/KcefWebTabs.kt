package org.zalvotix.admin.platform

import org.zalvotix.admin.brand.Brand

/**
 * Desktop [WebTabs]: in-app web pages on the embedded chromium engine (KCEF). Available only on
 * x86_64 Linux, when `ZALVOTIX_NO_WEBVIEW` is not `1` and [Brand.webview] allows it.
 */
class KcefWebTabs(
    /** Opens a URL outside the app, in the system's default handler. */
    private val openExternal: (String) -> Unit = { url ->
        runCatching {
            ProcessBuilder(if (isWindows()) listOf("rundll32", "url.dll,FileProtocolHandler", url)
                else listOf("xdg-open", url)).start()
        }
    },
) : WebTabs {

    init {
        // Fetch the engine in the background, after a delay, so it is ready when first needed.
        if (available && !KcefEngine.installed()) {
            Thread({
                // An interrupted sleep is ignored, and the fetch still goes ahead.
                runCatching { Thread.sleep(20_000) }
                KcefEngine.ensure {}
            }, "kcef-prefetch").apply { isDaemon = true }.start()
        }
    }

    // Three gates, all required: Linux on x86_64, no ZALVOTIX_NO_WEBVIEW=1, and a brand that
    // allows the webview.
    override val available: Boolean get() =
        System.getProperty("os.name").lowercase().contains("linux") &&
            System.getProperty("os.arch") in setOf("amd64", "x86_64") &&
            System.getenv("ZALVOTIX_NO_WEBVIEW") != "1" && Brand.webview

    // Links open in app tabs whenever the engine is there.
    override val linksInTabs: Boolean get() = available

    override fun open(title: String, url: String, beforeLoad: String?): TerminalSession? =
        if (available) PanelSession(
            WebOpen(title, url, beforeLoad = beforeLoad),
            openExternal,
        ) else null

    // Uses the handler carried by the WebOpen itself, not openExternal.
    override fun open(o: WebOpen): TerminalSession? =
        if (available) PanelSession(o, o.openOutside) else null
}
