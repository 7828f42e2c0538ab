package org.zalvotix.admin.app

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.web.WebPolicy

class Controller(
    private val p: Platform,
    private val scope: CoroutineScope,
) {
    enum class IntroStage { NONE, WELCOME, PERMISSIONS, APPS, LOOK }

    // Web view
    class CertAsk(
        val serverId: String,
        val origin: String,
        val fingerprint: String,
        val changed: Boolean,
    )

    private class Ret(val from: Spot, val to: Spot)

    private class Redo(
        var tries: Int = 0,
        var at: Long = 0L,
        var running: Boolean = false,
        var netUp: Boolean = false,
    )

    // In-flight background job: who asked, on which server, what it's doing.
    class RunningTask(val key: String, val serverId: String, val title: String, val step: String)

    class Spot(
        val screen: Screen,
        val opened: String?,
        val selected: String?,
        val section: ServerSection,
        // The server-detail tab open when you left, or null for the default.
        val extTab: String? = null,
    ) {
        /**
         * Compares all five fields, including extTab, one by one; this check is needed because
         * Spot is a plain class, where == would only test whether two values are the same
         * instance.
         */
        fun same(o: Spot) =
            screen == o.screen && opened == o.opened && selected == o.selected &&
                section == o.section && extTab == o.extTab
    }

    private enum class Wait { ONLINE, STILL_LOCKED, TIMEOUT, CLOSED }

    // A certificate the web view met: asks the user, marking it as changed when
    // the origin already has a pinned fingerprint.
    private fun askCert(s: Server, origin: String, fp: String) {
        // When both maps pin the same origin, the entry from paired wins because the right-hand
        // map overwrites. For example, {a→x} plus {a→y} gives {a→y}.
        val pins = s.webPins + (s.paired?.pins ?: emptyMap())
        // Changed is true whenever the origin has any pin, even one equal to fp.
        certAsk = CertAsk(s.id, origin, fp, pins[origin] != null)
    }

    // A panel page navigated: name the tab after the page and remember its path.
    private fun webPageChanged(tab: TermTab?, panel: Boolean, url: String, u: String) {
        // Null tabs and non-panel tabs return with nothing updated.
        val t = tab?.takeIf { panel } ?: return
        val pth = ("/" + u.substringAfter("://").substringAfter('/', ""))
            .takeIf { !it.contains("/lp/app/v1/") }
        if (pth != null) {
            val named = placeOf(pth)
            t.place = named
            // The last segment, stripped of query, fragment and trailing slashes, is tested:
            // "/x/42/?a" yields "42".
            if (idLike(pth.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/'))) {
                // The late result replaces the name only if no later navigation has changed place
                // since.
                headingName(t) { n -> if (t.place == named) t.place = n }
            }
        }
        // Runs even for skipped paths, but only when panelPath returns non-null.
        WebPolicy.panelPath(url, u)?.let { t.lastPath = it }
    }

    // Plain web tabs take the page title, cut to 80 characters.
    private fun webTitleChanged(panel: Boolean, backup: Boolean, tab: TermTab?, t: String) {
        if (!panel && !backup) {
            val h = tab ?: return
            // A blank title keeps the previous one.
            if (t.isNotBlank()) h.title = t.take(80)
        }
    }

    // A phone run ended: mark the tab, flag it unseen if it isn't the one shown.
    private fun phoneRunExited(tab: TermTab, s: Server, title: String, onDone: (Int) -> Unit, code: Int) {
        tab.ended = true
        tab.status = if (code == 0) TabStatus.OK else TabStatus.FAILED
        val away = termPage !== tab
        if (away) tab.unseen = true
        // onDone runs in a new coroutine on scope, after the tab's fields are already set.
        scope.launch { onDone(code) }
    }

    /**
     * Uses the root locale so the result does not depend on the device language; only the first
     * character changes.
     */
    private fun titleWord(it: String): CharSequence = it.replaceFirstChar { c -> c.uppercase(Locale.ROOT) }

    companion object {
        fun looksLikeZalvoTix(body: String): Boolean =
            try {
                val o = Json.parseToJsonElement(body).jsonObject
                o.containsKey("etag") || o.containsKey("hostedWith") || o.containsKey("accent")
            } catch (e: Exception) {
                // Both unparsable text and JSON that is not an object land here.
                false
            }
    }
}
