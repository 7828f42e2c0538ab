package org.zalvotix.admin.app

/**
 * Opens an SSH terminal tab on the saved device [given] names: by its name, its SSH alias or one
 * of its addresses. Null opens it on the server shown. A name no saved device answers to is said,
 * and nothing opens.
 */
fun Controller.openSsh(given: String?) {
    val g = given?.trim()
    val s = if (g == null) selectedServer ?: pageServer
    else servers.firstOrNull { it.name.equals(g, ignoreCase = true) || it.sshAlias == g || it.host == g || it.privateHost == g }
    if (s == null) {
        say(if (g == null) "Pick a server first." else "No saved device is called $g.", true)
        return
    }
    // As the new-tab menu's Terminal: a tab on the wide layout, the terminal page on a phone.
    if (wide) openTerminal(s) else phoneTerminal(s, true)
}
