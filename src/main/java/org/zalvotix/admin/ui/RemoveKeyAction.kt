package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

private class RemoveKeyAction(
    private val c: Controller, private val s: Server, private val k: KeyLine,
    private val error: MutableState<String?>, private val busy: MutableState<Boolean>
) {
    /**
     * Null result clears any earlier error; busy resets whether or not removal failed.
     */
    suspend fun remove() {
        val o: String? = c.bank.removeKey(s, k.fp)
        error.value = o
        busy.value = false
    }
}
