package org.zalvotix.admin.fabric.focus

import androidx.compose.ui.focus.FocusRequester

/** One focus requester per dock of the window, made on the first ask and kept, so every part of a
 *  dock that asks by the same id moves the focus to the same place. */
object Focus {
    private val hubs = HashMap<String, FocusRequester>()

    fun hub(id: String): FocusRequester = synchronized(hubs) { hubs.getOrPut(id) { FocusRequester() } }
}
