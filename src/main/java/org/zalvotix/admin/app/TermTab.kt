/*
 * Holds the live state of one open tab for a server. The fields declared with mutableStateOf
 * (title, url, ended, status, unseen, place) make Compose redraw when they change. Plain fields
 * such as session, filler and gate hold attached objects without causing a redraw.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.web.WebFiller

class TermTab(val id: String, val serverId: String, title: String,
    val task: Boolean = false, val kind: TabKind = TabKind.TERMINAL) {
    /**
     * Taken from the companion's counter when the tab is built, so each later tab gets a larger
     * number, which gives the order tabs were created in.
     */
    val seq: Long = nextSeq++
    var opener: TermTab? = null
    var title by mutableStateOf(title)
    var session: TerminalSession? = null
    var filler: WebFiller? = null
    var gate: GateSignIn? = null
    var url: String? by mutableStateOf(null)
    var panel = false
    var site: String? = null
    var backup = false
    var guide: List<String>? = null
    var ended by mutableStateOf(false)
    /** The exit code of the tab's session, once it has ended; null before. */
    var code: Int? = null
    var status by mutableStateOf(if (task) TabStatus.RUNNING else TabStatus.IDLE)
    var unseen by mutableStateOf(false)
    var place: String? by mutableStateOf(null)
    var lastPath: String? = null
    var resigning = false
    var resignToasted = false
    var dashboard: String? = null
    var start = false
    companion object { private var nextSeq = 0L }
}
