package org.zalvotix.admin.platform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sun.net.httpserver.HttpServer
import dev.datlag.kcef.KCEF
import dev.datlag.kcef.KCEFBrowser
import dev.datlag.kcef.KCEFBuilder
import dev.datlag.kcef.KCEFClient
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefRendering
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.network.CefRequest
import org.zalvotix.admin.web.WebPolicy

/**
 * One Chromium (KCEF) engine for the whole app: downloaded and started once, with the
 * state, download percentage and failure text exposed for Compose to observe.
 */
object KcefEngine {

    /**
     * The usual path is IDLE, DOWNLOADING, STARTING, then READY or FAILED. No shown code leaves
     * FAILED.
     */
    enum class State { IDLE, DOWNLOADING, STARTING, READY, FAILED }

    var state by mutableStateOf(State.IDLE)
        private set
    var percent by mutableFloatStateOf(0f)
        private set
    var failure by mutableStateOf<String?>(null)
        private set

    private var client: KCEFClient? = null

    val engineDir: File get() = File(dataDir(), "webview-engine")
    val profileDir: File get() = File(configDir(), "webview-profile")
    /**
     * The marker text must match the string written at the end of initialization and checked in
     * ensure.
     */
    fun installed(): Boolean {
        val marker = File(engineDir.parentFile, "webview-engine.version")
        return engineDir.isDirectory && marker.isFile && marker.readText().trim() == "kcef-2025.03.23"
    }

    private val waiting = ArrayList<() -> Unit>()

    /** Download/initialize once; [then] runs as soon as the engine is usable (now, if it is). */
    @Synchronized
    fun ensure(then: () -> Unit) {
        // Only IDLE falls through to start the setup thread. Every other state returns, so setup
        // runs at most once per process, and FAILED never goes back to IDLE here.
        when (state) {
            // FAILED also runs [then] immediately, so callers must check [state] themselves rather
            // than assume the engine is usable.
            State.READY, State.FAILED -> {
                then(); return
            }

            State.IDLE -> {
                waiting.add(then)
            }

            else -> {
                waiting.add(then); return
            }
        }
        state = State.DOWNLOADING

        Thread {
            // This runs before the version checks below. Its failure is ignored and does not stop
            // setup.
            runCatching { LegacyMove.run() }

            runCatching {
                // An engine directory without this version's marker is removed and installed again.
                val versionFile = File(engineDir.parentFile, "webview-engine.version")
                if (engineDir.isDirectory && (!versionFile.isFile || versionFile.readText().trim() != "kcef-2025.03.23")) {
                    runCatching { engineDir.deleteRecursively() }
                }
                // A profile from another engine version is removed, its sessions with it.
                val profileVersionFile = File(profileDir.parentFile, "webview-profile.version")
                if (profileDir.isDirectory && (!profileVersionFile.isFile || profileVersionFile.readText().trim() != "kcef-2025.03.23")) {
                    runCatching { profileDir.deleteRecursively() }
                }
                engineDir.mkdirs()
                // Persistent profile: cookies and cache survive restarts.
                profileDir.mkdirs()
                // The profile marker is written before initialization, but the engine marker only
                // once the engine has started. An interrupted download therefore leaves an engine
                // directory without a marker, and the next start wipes it.
                runCatching { profileVersionFile.writeText("kcef-2025.03.23") }

                KCEF.initBlocking({
                    installDir(engineDir)
                    // Chromium switches: background requests off, GPU off without a DRI device,
                    // optional file log.
                    appHandler(KCEF.AppHandler(
                        arrayOf(*offSwitches(), *noGpuSwitches(), *netLogSwitch())
                    ))

                    progress {
                        onDownloading { p ->
                            percent = p.coerceIn(0f, 100f); state = State.DOWNLOADING
                        }
                        onExtracting { state = State.STARTING }
                        onInstall { state = State.STARTING }
                        onInitializing { state = State.STARTING }
                        onInitialized {
                            state = State.READY
                            runCatching {
                                File(engineDir.parentFile, "webview-engine.version").writeText("kcef-2025.03.23")
                            }
                        }
                    }
                    settings {
                        cachePath = profileDir.absolutePath  // persistent: cookies outlive the process
                        // Helper binary in the engine directory.
                        browserSubProcessPath = File(engineDir, "jcef_helper").absolutePath
                        // Errors only, unless ZALVOTIX_WEBVIEW_NETLOG asks for a verbose log.
                        logSeverity = if (netLogSwitch().isEmpty())
                            KCEFBuilder.Settings.LogSeverity.Error
                        else KCEFBuilder.Settings.LogSeverity.Verbose
                    }
                }, { e ->
                    failure = e?.message ?: "The browser engine could not start."
                    state = State.FAILED
                }, {
                    // Some platforms need the app relaunched once after the first engine install.
                    failure = "The browser engine needs the app to be restarted once."
                    state = State.FAILED
                })
                // initBlocking can return without onInitialized having fired. READY is set here
                // unless one of the error callbacks already set FAILED, and the engine marker with it.
                if (state != State.FAILED) {
                    state = State.READY
                    runCatching { versionFile.writeText("kcef-2025.03.23") }
                }
            }.onFailure {
                failure = it.message ?: it::class.simpleName
                state = State.FAILED
            }

            // The waiting list is copied and cleared under the same lock as ensure, and the
            // callbacks run after it is released. A callback that calls ensure again then sees
            // READY or FAILED and runs at once, and none of them waits on this monitor.
            val resume = synchronized(this) { waiting.toList().also { waiting.clear() } }
            resume.forEach { runCatching { it() } }
        }.apply { isDaemon = true; name = "kcef-setup" }.start()
    }

    /**
     * Loads [url]. With a [script], a bootstrap page on the same origin loads first, the
     * script runs there, and then [url] loads. [script] null loads [url] directly.
     */
    fun navigate(
        cl: KCEFClient,
        url: String,
        script: String?,
        rendering: CefRendering = CefRendering.DEFAULT,
        log: (String) -> Unit = {},
        loads: CefLoadHandler? = null,
    ): KCEFBrowser {
        if (script == null) {
            log("loading ${shortUrl(url)} with no session script")
            loads?.let { cl.addLoadHandler(it) }
            return cl.createBrowser(url, rendering, false)
        }
        val origin = WebPolicy.origin(url)
            ?: "${url.substringBefore("://")}://${url.substringAfter("://").substringBefore('/')}"
        // This is captured by the handler, so the legacy fallback is tried once per navigate call,
        // not once per load.
        var tried404 = false
        var created: KCEFBrowser? = null
        cl.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadingStateChange(b: CefBrowser?, l: Boolean, fb: Boolean, ff: Boolean) =
                loads?.onLoadingStateChange(b, l, fb, ff) ?: Unit
            override fun onLoadStart(b: CefBrowser?, f: CefFrame?, t: CefRequest.TransitionType?) =
                loads?.onLoadStart(b, f, t) ?: Unit
            override fun onLoadEnd(b: CefBrowser?, f: CefFrame?, code: Int) {
                loads?.onLoadEnd(b, f, code)
                // Subframe loads are passed to [loads] but never drive the bootstrap.
                if (f == null || !f.isMain) return
                if (!WebPolicy.isBootstrap(f.url, origin)) {
                    log("page ${shortUrl(f.url)} loaded, status $code")
                    return
                }
                log("bootstrap ${shortUrl(f.url)} loaded, status $code")
                // A server without the blank page answers 404: fall back to the legacy
                // bootstrap page, once.
                if (code == 404 && !tried404 && !WebPolicy.isLegacyBootstrap(f.url)) {
                    tried404 = true
                    log("no /blank on this server, using the older page")
                    SwingUtilities.invokeLater {
                        b?.loadURL(WebPolicy.legacyBootstrapUrl(origin))
                    }
                    return
                }
                // This flag is shared by the read-back callback, the catch path and the 3 s timer,
                // so [url] loads at most once per bootstrap load, whichever of them comes first.
                var going = false
                fun go(why: String) {
                    if (going) return
                    going = true
                    log("session script $why; loading ${shortUrl(url)}")
                    SwingUtilities.invokeLater { b?.loadURL(url) }
                }
                // Run the script, then read the session key back from the page to log
                // whether it landed.
                val br = created
                // created is still null when onLoadEnd fires before createBrowser has returned and
                // been assigned below. In that case the script is sent without a read-back.
                if (br == null) {
                    b?.executeJavaScript(script, f.url, 0)
                    go("sent (no read-back)")
                    return
                }
                try {
                    // The script runs inside a function, and its sessionStorage value comes back
                    // as the result. An exception while reading storage yields '' instead of
                    // failing the probe.
                    val probe = "(function(){$script;return (function(){try{return sessionStorage.getItem('lp_session')||''}catch(e){return ''}})()})()"
                    br.evaluateJavaScript(probe) { r ->
                        val ok = WebPolicy.token(r) != null
                        go("ran on ${WebPolicy.origin(f.url)}, session ${if (ok) "is in place" else "is NOT in place"}")
                    }
                } catch (e: Throwable) {
                    // No read-back possible: send the script as is.
                    b?.executeJavaScript(script, f.url, 0)
                    go("sent (${e::class.simpleName})")
                }
                // Deadline for the read-back, so a lost callback still moves on to the page.
                Thread {
                    runCatching { Thread.sleep(3000) }
                    go("no answer in 3 s")
                }.apply { isDaemon = true }.start()
            }
            override fun onLoadError(b: CefBrowser?, f: CefFrame?, code: CefLoadHandler.ErrorCode?, text: String?, u: String?) {
                loads?.onLoadError(b, f, code, text, u)
                if (f != null && f.isMain) {
                    log("load of ${shortUrl(u ?: "")} failed: ${text ?: "$code"}")
                }
            }
        })
        val boot = WebPolicy.bootstrapUrl(origin)
        log("loading the bootstrap page ${shortUrl(boot)} first")
        // The load handler above reads this browser for the read-back.
        val loading = cl.createBrowser(boot, rendering, false)
        created = loading
        return loading
    }

    fun shortUrl(u: String): String =
        u.substringBefore('?').substringBefore('#').take(120)

    /** GPU off when there is no DRI device to render on. */
    fun noGpuSwitches(): Array<String> {
        // list() is null when /dev/dri is missing or unreadable, which counts as no device and
        // turns the GPU off.
        val hasDri = File("/dev/dri").list()?.any {
            it.startsWith("renderD") || it.startsWith("card")
        } == true
        return if (hasDri) arrayOf() else arrayOf(
            "--disable-gpu", "--disable-gpu-compositing"
        )
    }

    /** Switches that turn off Chromium's own background requests: updates, crash reports,
     *  sync, pings, Safe Browsing, translation, spell checking and similar services. */
    fun offSwitches(): Array<String> = arrayOf(
        // Updates and crash reporting.
        "--disable-breakpad",
        "--disable-crash-reporter",
        "--disable-background-networking",
        "--disable-component-update",
        // Sync, pings and first-run behaviour.
        "--disable-sync",
        "--no-pings",
        "--disable-domain-reliability",
        "--no-default-browser-check",
        "--no-first-run",
        "--disable-client-side-phishing-detection",
        "--disable-default-apps",
        "--disable-field-trial-config",
        "--variations-server-url=",
        "--disable-translate",
        "--disable-spell-checking",
        "--safebrowsing-disable-auto-update",
        "--disable-features=SafeBrowsing,SpellCheck,SpellCheckService,OptimizationHints," +
            "OptimizationGuideModelDownloading,Translate,AutofillServerCommunication," +
            "MediaRouter,DnsOverHttps,DialMediaRouteProvider," +
            "CertificateTransparencyComponentUpdater,PrivacySandboxSettings4," +
            "InterestFeedContentSuggestions,UserAgentClientHint,NetworkTimeServiceQuerying",
        // Sign-in requests go to a closed local port.
        "--gaia-url=http://127.0.0.1:9")

    /** Verbose Chromium file log at the path in ZALVOTIX_WEBVIEW_NETLOG, when it is set. */
    fun netLogSwitch(): Array<String> {
        val env = System.getenv("ZALVOTIX_WEBVIEW_NETLOG")
        // A blank value counts as unset. logSeverity uses the same empty result to choose Error
        // over Verbose.
        return if (env.isNullOrBlank()) arrayOf()
        else arrayOf("--enable-logging=file", "--log-file=$env", "--v=1")
    }

    @Synchronized
    fun newClient(): KCEFClient? = runCatching { KCEF.newClientOrNullBlocking() }.getOrNull()

    /** The single shared client, created on first use; call only when [state] is [State.READY]. */
    @Synchronized
    fun client(): KCEFClient? =
        client ?: runCatching { KCEF.newClientOrNullBlocking() }.getOrNull().also { client = it }

    /**
     * Headless self-test: the engine downloads and starts, a local page loads offscreen after
     * the session script, and the page reports whether it saw the session. Returns 0 on
     * success, 2 if the page loaded without the session, 1 on failure.
     */
    fun selfTest(): Int {
        val seen = CompletableFuture<String>()
        // Port 0 picks a free port, bound to loopback only.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // One local server: the bootstrap page, the panel page and the panel's report endpoint.
        server.createContext("/") { x ->
            when {
                // The bootstrap path is matched by suffix, so any prefix before it also serves the
                // blank page.
                x.requestURI.path.endsWith("/lp/app/v1/blank") -> {
                    // The bootstrap page.
                    val body = "<!doctype html><title></title>".toByteArray()
                    x.responseHeaders.add("Content-Type", "text/html")
                    x.sendResponseHeaders(200, body.size.toLong())
                    x.responseBody.use { it.write(body) }
                }

                // The query arrives raw, e.g. "v=selftest-token". Only the first report completes
                // the future, and later ones are ignored.
                x.requestURI.path == "/seen" -> {
                    // The read-back probe: the page reports what sessionStorage holds.
                    seen.complete(x.requestURI.rawQuery ?: "")
                    // A length of -1 sends 204 with no body.
                    x.sendResponseHeaders(204, -1)
                    x.close()
                }

                else -> {
                    val body = ("<html><body>panel" +
                        "<script>fetch('/seen?v='+encodeURIComponent(sessionStorage.getItem('lp_session')||'NONE'))</script>" +
                        "</body></html>").toByteArray()
                    x.responseHeaders.add("Content-Type", "text/html")
                    x.sendResponseHeaders(200, body.size.toLong())
                    x.responseBody.use { it.write(body) }
                }
            }
        }
        server.start()

        return try {
            val ready = CompletableFuture<Unit>()
            ensure { ready.complete(Unit) }
            var lastPct = -1
            // This allows up to 15 minutes for the download. If it runs out, state is still not
            // READY and the test fails below.
            val deadline = System.currentTimeMillis() + 15 * 60_000
            while (!ready.isDone && System.currentTimeMillis() < deadline) {
                // A line is printed only when the whole percentage changes and lands on a multiple
                // of 10. For example, 9.8 followed by 10.3 prints "downloading 10%", and a jump
                // from 19 to 21 prints nothing.
                if (percent.toInt() != lastPct && state == State.DOWNLOADING) {
                    lastPct = percent.toInt()
                    if (lastPct % 10 == 0) println("downloading $lastPct%")
                }
                Thread.sleep(500)
            }
            if (state != State.READY) {
                println("FAILED: ${failure ?: "the engine is not ready"}")
                return 1
            }
            val client = client() ?: run {
                println("FAILED: no browser client")
                return 1
            }

            // Offscreen: no native window is created, so this works headless.
            val panelUrl = "http://127.0.0.1:${server.address.port}/"
            val browser = navigate(
                client, panelUrl, "try{sessionStorage.setItem('lp_session','selftest-token')}catch(e){}",
                CefRendering.OFFSCREEN
            )
            // An offscreen browser has no component whose display would create it, so it is
            // created here explicitly.
            browser.createImmediately()
            val saw: String? = try {
                // This waits up to 60 s for the page's report. A timeout or error leaves saw null.
                seen.get(60, TimeUnit.SECONDS)
            } catch (e: Exception) {
                null
            }

            // Optional extra pages to load offscreen (space-separated URLs).
            System.getenv("ZALVOTIX_WEBVIEW_SELFTEST_URLS")?.split(' ')
                ?.filter { it.startsWith("http") }
                ?.forEach { panel ->
                    val b = navigate(
                        client, panel, null,
                        CefRendering.OFFSCREEN
                    )
                    b.createImmediately()
                    // Give the page time to load.
                    Thread.sleep(8_000)
                    runCatching { b.dispose() }
                }
            // When a net log is requested, the engine keeps running 20 s longer before teardown.
            if (System.getenv("ZALVOTIX_WEBVIEW_NETLOG") != null) Thread.sleep(20_000)
            runCatching { browser.dispose() }

            when {
                saw == null -> {
                    println("FAILED: the page never reported back")
                    1
                }

                // The token has no characters that encodeURIComponent changes, so it matches
                // literally. The page reports "NONE" when the session is missing.
                saw == "v=selftest-token" -> {
                    println("OK: the embedded browser loaded the page and it saw the session")
                    0
                }

                else -> {
                    println("PARTLY: the page loaded but saw: $saw (the session was set too late; a panel tab reloads once)")
                    2
                }
            }
        } catch (t: Throwable) {
            val line = "FAILED: ${t::class.simpleName}: ${t.message}"
            println(line)
            1
        } finally {
            // This runs on every return, including the early returns inside try, and disposes the
            // engine and stops the server.
            runCatching { KCEF.disposeBlocking() }
            server.stop(0)
        }
    }
}
