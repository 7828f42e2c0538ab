package org.zalvotix.admin.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.util.Timer
import java.util.TimerTask
import javax.swing.SwingUtilities
import org.cef.network.CefCookieManager
import org.zalvotix.admin.ovh.OvhAct
import org.zalvotix.admin.ovh.OvhReport
import org.zalvotix.admin.ovh.OvhSignInFlow

/**
 * Session opened by [KcefOvhSignIn]: an embedded page that drives [OvhSignInFlow]. A timer probes
 * `__lpOvh.probe()` in the page, feeds the report to [OvhSignInFlow.next] and runs the [OvhAct] it
 * returns, handing read keys to [OvhSignInFlow.keys] and page HTML to [OvhSignInFlow.html].
 *
 * Every action requires the loaded page to be on a trusted host ([OvhSignInFlow.trustedHost]).
 */
class KcefOvhPage(
    url: String,
    private val flow: OvhSignInFlow,
) : TerminalSession {

    private val page = PanelSession(
        WebOpen(
            title = "OVHcloud", url = url,
            beforeLoad = null,
            oauth = true,
            log = { ovhLog.write("ovh sign-in: $it") },
        ),
        // Links that leave the page open in the system's default handler.
        openExternal = { u ->
            runCatching {
                ProcessBuilder(if (isWindows()) listOf("rundll32", "url.dll,FileProtocolHandler", u)
                    else listOf("xdg-open", u)).start()
            }
        },
    )

    /**
     * Volatile because the timer thread reads these flags and the Swing thread writes them.
     */
    @Volatile private var closed = false
    // Only one probe in flight at a time, so the flow never gets overlapping reports.
    @Volatile private var inFlight = false

    // The injected creator script, loaded once; empty when the resource is missing.
    private val script: String by lazy {
        KcefOvhPage::class.java.getResourceAsStream("/ovh-createtoken.js")
            ?.use { it.readBytes().decodeToString() } ?: ""
    }

    private fun log(msg: String) = ovhLog.write("ovh sign-in: $msg")

    private fun step() {
        // Each tick does nothing while closed, while a probe or read is pending, once the flow has
        // finished, or when the page has left a trusted host.
        if (closed || inFlight || flow.finished || !OvhSignInFlow.trustedHost(page.address)) return
        inFlight = true
        val fired = page.runForResult(
            "JSON.stringify(typeof __lpOvh==='undefined'?'needs':__lpOvh.probe())",
        ) { raw ->
            SwingUtilities.invokeLater {
                // Cleared before the checks below so that a closed or navigated page cannot leave
                // probing blocked.
                inFlight = false
                // Checked again because the page may have navigated while the probe was running.
                if (closed || !OvhSignInFlow.trustedHost(page.address)) return@invokeLater
                val r = KcefJs.norm(raw)
                // The probe answers "needs" while the helper object is not yet in the page. Inject
                // it and let a later tick probe again.
                if (r == "\"needs\"") {
                    if (script.isNotEmpty()) page.runForResult(script) {}
                    return@invokeLater
                }
                // A report that cannot be parsed is dropped, and the next tick retries.
                val report = OvhReport.parse(r) ?: return@invokeLater
                val before = flow.phase
                val a = flow.next(report)
                if (flow.phase != before) log("page ${report.page}, ${before.name.lowercase()} -> ${flow.phase.name.lowercase()}")
                act(a)
            }
        }
        // When the call is not sent, no callback will ever clear inFlight, so clear it here or
        // probing would stop for good.
        if (!fired) inFlight = false
    }

    private fun act(a: OvhAct) {
        if (closed || !OvhSignInFlow.trustedHost(page.address)) return
        when (a) {
            is OvhAct.Js -> page.runForResult(a.code, {})
            OvhAct.ReadKeys -> {
                // Held until the keys arrive, so the timer does not probe during the read.
                inFlight = true
                val fired = page.runForResult("JSON.stringify(__lpOvh.readKeys())") { raw ->
                    SwingUtilities.invokeLater {
                        inFlight = false
                        val n = flow.keys(KcefJs.norm(raw))
                        log("keys read, ${flow.phase.name.lowercase()}")
                        act(n)
                    }
                }
                if (!fired) inFlight = false
            }
            // The page's full HTML, handed to the flow as one JSON string.
            OvhAct.ReadHtml -> {
                inFlight = true
                val fired = page.runForResult("JSON.stringify(JSON.stringify(document.documentElement.outerHTML))") { raw ->
                    SwingUtilities.invokeLater { inFlight = false; act(flow.html(KcefJs.norm(raw))) }
                }
                if (!fired) inFlight = false
            }
            // Nothing to run. The next timer tick carries the flow on.
            OvhAct.Wait, OvhAct.Stop -> {}
        }
    }

    /**
     * Outside scripts run only while the session is open and on a trusted host. Otherwise this
     * returns false.
     */
    override fun runForResult(js: String, then: (String?) -> Unit): Boolean =
        !closed && OvhSignInFlow.trustedHost(page.address) && page.runForResult(js, then)
    override fun back(): Boolean = page.back()
    override fun reload() = page.reload()

    override fun close() {
        if (closed) return
        closed = true
        log("window closed")
        // No new steps are queued after this. Steps already queued return because closed is set.
        timer.cancel()
        // Close the page only after the UI work already queued has run.
        SwingUtilities.invokeLater { SwingUtilities.invokeLater { page.close() } }
        // Delete the OVH cookies so the sign-in session does not linger in the shared profile.
        runCatching {
            CefCookieManager.getGlobalManager()?.visitAllCookies { c, _, _, d ->
                val host = c.domain.trimStart('.').lowercase()
                // Matches the bare domains and any subdomain. The leading dot is trimmed so
                // ".ovh.com" cookies match too.
                if (host in listOf("ovh.com", "ovhcloud.com", "ovh.net", "ovh.co.uk") ||
                    host.endsWith(".ovh.com") || host.endsWith(".ovhcloud.com") ||
                    host.endsWith(".ovh.net") || host.endsWith(".ovh.co.uk")) d.set(true)
                // Returning true keeps the visit going over the remaining cookies.
                true
            }
        }
    }

    /**
     * A daemon timer, so it never keeps the app alive. It first fires after 900 ms, then every 700
     * ms.
     */
    private val timer = Timer("ovh-signin", true).apply {
        schedule(object : TimerTask() {
            override fun run() {
                // The timer thread only posts work. step always runs on the Swing thread.
                if (closed) cancel() else SwingUtilities.invokeLater { step() }
            }
        }, 900, 700)
    }

    @Composable
    override fun Content(modifier: Modifier, scale: Float) {
        page.Content(modifier, scale)
    }

    override val address: String? get() = page.address
    override val loading: Boolean get() = page.loading
}
