/*
 * Shows one web page in an embedded Chromium browser and reports its address, title, load state
 * and certificate problems back to the host through the callbacks in `o`. Construction asks
 * `KcefEngine` to get ready, and only once it is ready and the session is still open does it build
 * a dedicated client. It then attaches handlers for popups, window close, address and title,
 * downloads, navigation, certificates, keys and the context menu, and calls `navigate` to create
 * the browser. The browser, address and busy flag are Compose state, so `Content` switches from a
 * placeholder card to the live panel when the browser appears. Browser calls go through the
 * nullable field, so they do nothing or return false before the browser exists and after `close`.
 */
package org.zalvotix.admin.platform

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.unit.dp
import dev.datlag.kcef.KCEFBrowser
import dev.datlag.kcef.KCEFClient
import javax.swing.SwingUtilities
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefBeforeDownloadCallback
import org.cef.callback.CefCallback
import org.cef.callback.CefContextMenuParams
import org.cef.callback.CefDownloadItem
import org.cef.callback.CefDownloadItemCallback
import org.cef.callback.CefMenuModel
import org.cef.handler.CefContextMenuHandlerAdapter
import org.cef.handler.CefDisplayHandlerAdapter
import org.cef.handler.CefDownloadHandler
import org.cef.handler.CefKeyboardHandler
import org.cef.handler.CefKeyboardHandlerAdapter
import org.cef.handler.CefLifeSpanHandlerAdapter
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.misc.BoolRef
import org.cef.network.CefRequest
import org.cef.security.CefSSLInfo
import org.zalvotix.admin.ui.WebViewerCard
import org.zalvotix.admin.web.WebPolicy

/**
 * A page shown in its own `KCEFBrowser` and `KCEFClient`. Closing the session disposes both.
 */
internal class PanelSession(val o: WebOpen, val openExternal: (String) -> Unit) : TerminalSession {
    /**
     * Assigning this in the ready callback and clearing it in `close` is what makes `Content` swap
     * between the card and the browser panel.
     */
    private var browser: KCEFBrowser? by mutableStateOf(null)
    /**
     * Kept only so `close` can dispose it; the UI never reads it, so it is not Compose state.
     */
    private var client: KCEFClient? = null
    /** The page shown, mirrored from the browser's address. */
    private var shown: String? by mutableStateOf(null)
    /**
     * Both the ready callback and `doClose` read this flag: a session closed before the engine is
     * ready never builds a client, and during `close` the browser's own window close is allowed
     * through.
     */
    private var closed = false

    override val address: String? get() = shown
    /** Load spinner, mirrored from the browser like [shown]. */
    private var busy by mutableStateOf(false)
    override val loading: Boolean get() = busy

    init {
        // Once the engine is ready, the session gets its own client with its handlers and opens the page.
        KcefEngine.ensure {
            // The engine may have failed or the session may have been closed while waiting; in
            // either case nothing is built and `Content` keeps showing the card.
            if (closed || KcefEngine.state != KcefEngine.State.READY) return@ensure
            // A null client leaves `browser` null, so the session stays on the card.
            val fresh = KcefEngine.newClient() ?: return@ensure
            client = fresh
            // A page opening a new window opens as a tab if the host offers one, else in the OS browser.
            fresh.addLifeSpanHandler(object : CefLifeSpanHandlerAdapter() {
                override fun onBeforePopup(b: CefBrowser?, frame: CefFrame?, targetUrl: String?, targetFrameName: String?): Boolean {
                    // A popup with no target URL is still suppressed, because the method returns
                    // true.
                    val u = targetUrl ?: return true
                    // The host callback runs later on the Swing event thread rather than inside
                    // the engine's callback, as in the other handlers.
                    o.openTab?.let { t -> SwingUtilities.invokeLater { t(u) } }
                        ?: SwingUtilities.invokeLater { outside(u) }
                    return true // either way, never a second OS-native CEF window
                }
                // A page closing its own window is ignored while the session is open;
                // during our own close the browser closes normally.
                override fun doClose(b: CefBrowser?): Boolean {
                    // During `close` the browser's own `doClose` decides; with no browser the
                    // answer is true.
                    if (closed) return b?.doClose() ?: true
                    o.log("page asked to close its window; ignored")
                    return true
                }
            })
            fresh.addDisplayHandler(object : CefDisplayHandlerAdapter() {
                override fun onAddressChange(b: CefBrowser?, frame: CefFrame?, url: String?) {
                    // Only main-frame changes move the address, so an iframe navigating does not
                    // replace `shown`; a null frame counts as the main frame.
                    if (url != null && (frame == null || frame.isMain)) { shown = url; o.moved(url) }
                }
                override fun onTitleChange(b: CefBrowser?, title: String?) { title?.let { o.retitle(it) } }
            })
            val loads = object : CefLoadHandlerAdapter() {
                override fun onLoadingStateChange(
                    b: CefBrowser?, isLoading: Boolean, canGoBack: Boolean, canGoForward: Boolean,
                ) {
                    // This handler is passed to `navigate` rather than added here; it feeds
                    // `busy`, and through it `loading`.
                    busy = isLoading
                }
            }
            // Downloads are handed to the OS browser; the engine's own download is cancelled.
            fresh.addDownloadHandler(object : CefDownloadHandler {
                override fun onBeforeDownload(
                    b: CefBrowser?,
                    item: CefDownloadItem?,
                    suggestedName: String?,
                    callback: CefBeforeDownloadCallback?,
                ) {
                    // With no URL nothing opens, and `onDownloadUpdated` still cancels the
                    // download.
                    val url = item?.url ?: return
                    SwingUtilities.invokeLater { outside(url) }
                }
                override fun onDownloadUpdated(b: CefBrowser?, item: CefDownloadItem?, callback: CefDownloadItemCallback?) {
                    // Every progress update cancels, so the engine never finishes a download
                    // itself.
                    callback?.cancel()
                }
            })
            // `mailto:` links are handed to the system.
            // A certificate error is let through when the pins trust the presented hash
            // (see [WebPolicy.pinTrusts]); an untrusted certificate of the page's own origin is reported.
            fresh.addRequestHandler(object : CefRequestHandlerAdapter() {
                override fun onBeforeBrowse(
                    b: CefBrowser?, frame: CefFrame?, request: CefRequest?, userGesture: Boolean, isRedirect: Boolean,
                ): Boolean {
                    val url = request?.url ?: return false
                    // Returning true cancels the navigation in this browser; every other URL
                    // returns false and loads normally.
                    if (url.startsWith("mailto:")) {
                        SwingUtilities.invokeLater { outside(url) }
                        return true
                    }
                    return false
                }
                override fun onCertificateError(
                    b: CefBrowser?, certError: CefLoadHandler.ErrorCode?, requestUrl: String?,
                    sslInfo: CefSSLInfo?, callback: CefCallback?,
                ): Boolean {
                    val url = requestUrl ?: return false
                    // Reading the certificate may throw; a failure or a missing certificate falls
                    // back to `CertPin.presentedHash(url)`, which may also yield null.
                    val der = runCatching { sslInfo?.certificate?.subjectCertificate?.encoded }.getOrNull()
                    val presented = der?.let { CertPin.sha256Hex(it) } ?: CertPin.presentedHash(url)
                    // Calling `Continue` accepts the certificate for this request, and returning
                    // true tells the engine the callback was used.
                    if (WebPolicy.pinTrusts(url, o.pins, presented)) {
                        callback?.Continue()
                        return true
                    }
                    // The host is told only when the failing URL has the same origin as `o.url`
                    // and a hash is known, so errors from other origins stay silent; returning
                    // false lets the load fail.
                    WebPolicy.origin(url)?.let { origin ->
                        if (presented != null && origin == WebPolicy.origin(o.url))
                            SwingUtilities.invokeLater { o.untrusted(origin, presented) }
                    }
                    return false
                }
            })
            // Ctrl+V and Shift+Insert paste through [WebPaste].
            fresh.addKeyboardHandler(object : CefKeyboardHandlerAdapter() {
                override fun onPreKeyEvent(
                    b: CefBrowser?, e: CefKeyboardHandler.CefKeyEvent?, shortcut: BoolRef?,
                ): Boolean {
                    val browser = b ?: return false
                    val key = e ?: return false
                    if (key.type != CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN) return false
                    // `ctrl`, `shift` and `alt` are read as bits of the engine's modifier mask.
                    // Only raw key-down events are checked, so one press pastes once.
                    val ctrl = key.modifiers and 4 != 0
                    val shift = key.modifiers and 2 != 0
                    val alt = key.modifiers and 8 != 0
                    // Returning true consumes the key so the page does not handle it too; every
                    // other key returns false and passes through.
                    val paste = (ctrl && !alt && key.windows_key_code == 0x56) ||
                        (shift && !ctrl && key.windows_key_code == 0x2D)
                    if (paste) WebPaste.paste(browser, null)
                    return paste
                }
            })
            // The engine's menu is cleared and [WebMenu] shows its own.
            fresh.addContextMenuHandler(object : CefContextMenuHandlerAdapter() {
                override fun onBeforeContextMenu(
                    b: CefBrowser?, frame: CefFrame?, params: CefContextMenuParams?, model: CefMenuModel?,
                ) {
                    // The values are read from `params` before `invokeLater`, so the deferred
                    // block uses only plain values plus `b` and `frame`.
                    model?.clear()
                    // A blank link URL becomes null, the same as having no link.
                    val link = params?.linkUrl?.takeIf(String::isNotBlank)
                    val editable = params?.isEditable ?: false
                    val selection = params?.selectionText?.isNotBlank() == true
                    SwingUtilities.invokeLater {
                        b?.let { WebMenu.show(it, frame, link, editable, selection, o.openTab, ::outside) }
                    }
                }
            })
            // `navigate` returns the browser, and assigning it to the state field switches
            // `Content` to the live panel.
            browser = KcefEngine.navigate(fresh, o.url, o.beforeLoad, log = o.log, loads = loads)
        }
    }

    /** Hands a page to [openExternal]. */
    private fun outside(url: String) = openExternal(url)

    /**
     * `closed` is set before disposing so that `doClose` lets the browser close. Each dispose sits
     * in `runCatching`, so a failing browser dispose still lets the client be disposed and both
     * fields be cleared.
     */
    override fun close() {
        closed = true
        runCatching { browser?.dispose() }
        browser = null
        runCatching { client?.dispose() }
        client = null
    }

    /**
     * Returns false when there is no browser or no history to go back to.
     */
    override fun back(): Boolean = browser?.let { if (it.canGoBack()) { it.goBack(); true } else false } ?: false
    override fun reload() { browser?.reload() }

    /**
     * Returns false when there is no browser, the session is closed, or `evaluateJavaScript`
     * throws. True only means the wrapped script was submitted; `then` receives the result later.
     */
    override fun runForResult(js: String, then: (String?) -> Unit): Boolean {
        val b = browser ?: return false
        if (closed) return false
        return runCatching { b.evaluateJavaScript(KcefJs.body(js)) { r -> then(r) } }.isSuccess
    }

    @Composable
    override fun Content(modifier: Modifier, scale: Float) {
        // The state is read once, so the null check and the factory use the same browser.
        val b = browser
        if (b != null) SwingPanel(factory = { b.uiComponent }, modifier = modifier)
        else Box(modifier = modifier.padding(24.dp), contentAlignment = Alignment.TopCenter) {
            // Until the browser exists: the engine's download progress or failure,
            // with a line that opens the page outside.
            WebViewerCard(
                failed = KcefEngine.state == KcefEngine.State.FAILED,
                downloading = KcefEngine.state == KcefEngine.State.DOWNLOADING,
                percent = KcefEngine.percent,
                message = KcefEngine.failure,
                onBrowser = { outside(o.url) },
            )
        }
    }
}
