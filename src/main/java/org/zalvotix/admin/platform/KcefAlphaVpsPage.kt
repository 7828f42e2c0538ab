/*
 * Wraps a PanelSession as an AlphaVpsView whose script calls and navigation are gated by a closed
 * flag and AlphaVps.trustedHost. Links the page hands off open in the system browser. Closing
 * refuses all later gated calls, then tears down the session and deletes AlphaVPS cookies.
 */
package org.zalvotix.admin.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.util.Locale
import javax.swing.SwingUtilities
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.cef.network.CefCookieManager
import org.zalvotix.admin.alphavps.AlphaVps
import org.zalvotix.admin.alphavps.AlphaVpsView

/**
 * One AlphaVPS panel page shown in a kiosk window. Scripts only run while the page is
 * open and on a trusted host; closing it also drops the AlphaVPS cookies.
 */
internal class KcefAlphaVpsPage(
    url: String,
) : AlphaVpsView {
    /**
     * Volatile so a close on one thread is seen by calls checking it on others.
     */
    @Volatile
    private var closed = false
    private val page =
        PanelSession(
            o =
                WebOpen(
                    "AlphaVPS",
                    url,
                    null,
                    kiosk = true,
                    log = { alphaLog.write("alphavps window: $it") },
                ),
            openExternal = { u ->
                runCatching {
                    val command =
                        if (isWindows()) {
                            listOf("rundll32", "url.dll,FileProtocolHandler", u)
                        } else {
                            listOf("xdg-open", u)
                        }
                    // A launch failure is swallowed by runCatching and the link is simply not
                    // opened.
                    ProcessBuilder(command).start()
                }
            },
        )

    private fun trusted(): Boolean = AlphaVps.trustedHost(page.address)

    override val address: String? get() = page.address
    override val loading: Boolean get() = page.loading

    // Runs only while open and on a trusted host; results are normalized by KcefJs.
    override fun runForResult(
        js: String,
        then: (String?) -> Unit,
    ): Boolean = !closed && trusted() && page.runForResult(js) { then(KcefJs.norm(it)) }

    override fun load(url: String) {
        if (closed || !url.startsWith("https://") || !AlphaVps.trustedHost(url)) return
        val q = Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(url))
        page.runForResult("location.assign($q);'ok'") {}
    }

    override fun back(): Boolean = page.back()

    override fun reload() = page.reload()

    override fun close() {
        if (closed) return
        closed = true
        alphaLog.write("alphavps window: closed")
        // The nested invokeLater defers the session close until the Swing events already queued,
        // and any they post, have run.
        SwingUtilities.invokeLater { SwingUtilities.invokeLater { page.close() } }
        runCatching {
            CefCookieManager.getGlobalManager()?.visitAllCookies { cookie, _, _, delete ->
                val domain = cookie.domain.trimStart('.').lowercase(Locale.ROOT)
                // The leading dot is trimmed first, so ".panel.alphavps.com" matches but
                // "notalphavps.com" does not; returning true continues the visit.
                if (domain == "alphavps.com" || domain.endsWith(".alphavps.com")) delete.set(true)
                true
            }
        }
    }

    @Composable
    override fun Content(
        modifier: Modifier,
        scale: Float,
    ) {
        page.Content(modifier, scale)
    }
}
