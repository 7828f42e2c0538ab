package org.zalvotix.admin.platform

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import javax.swing.SwingUtilities
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.zalvotix.admin.web.PasteJs

/**
 * Paste into an embedded browser: the clipboard's text is typed into the page by a script
 * rather than relying on the browser's own paste.
 */
object WebPaste {
    /**
     * The app's text clipboard into [frame] — or, without one, into the focused frame, then the main frame.
     */
    fun paste(b: CefBrowser, frame: CefFrame?) {
        // Runs later on the Swing event thread, so paste returns before anything is typed.
        SwingUtilities.invokeLater {
            // A busy clipboard, or one without a string, gives null rather than an exception.
            val text = runCatching {
                Toolkit.getDefaultToolkit().systemClipboard
                    .getData(DataFlavor.stringFlavor) as? String
            }.getOrNull()

            // Only the length is logged, never the clipboard text.
            pasteLog.write(
                "web paste: " + when {
                    text.isNullOrEmpty() -> "the clipboard had no text for the app"
                    else -> "${text.length} characters typed in"
                },
            )

            // If neither frame can be had, the script goes to the browser itself.
            val target = frame
                ?: runCatching { b.focusedFrame }.getOrNull()
                ?: runCatching { b.mainFrame }.getOrNull()

            if (text.isNullOrEmpty()) {
                // No text to type in, so fall back to the frame's own paste.
                target?.paste()
                return@invokeLater
            }

            val js = script(text)
            if (target != null) target.executeJavaScript(js, target.url ?: "", 0)
            else b.executeJavaScript(js, b.url ?: "", 0)
        }
    }

    /** The script that types [text] into the page. */
    fun script(text: String): String = PasteJs.script(text)
}
