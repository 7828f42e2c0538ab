package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.install.KeyHygieneStep
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Server

// Reports the measured size of an access tile to TileProbe.
internal fun Modifier.accessProbe(name: String) =
    onSizeChanged { s -> TileProbe.seen("access:" + name, s.width, s.height) }

/**
 * True when one of the key's places belongs to this device, i.e. starts with
 * "pc:<deviceId>:".
 */
fun onThisPc(c: Controller, r: KeyRecord?): Boolean {
    // The trailing colon keeps one device id from matching another that merely starts with it; "==
    // true" turns a null record or null places into false.
    return r?.places?.any { it.startsWith("pc:${c.enroll.deviceId()}:") } == true
}

// Marks the screen busy, clears the last error and scans the server's keys on the controller scope.
private fun sshKeysScanClick(c: Controller, s: Server, busy: MutableState<Boolean>, error: MutableState<String?>) {
    busy.value = true
    error.value = null
    // This function never clears busy itself; scan resets it through the callback.
    c.scope.launch { scanSshKeys(c, s, error, busy) }
}

// The disk password part opens its own save flow; every other part is fixed in the background.
private fun sshKeysFixClick(c: Controller, s: Server, a: AccessPart) {
    if (a.key == "diskpw") c.diskUnlock.openSave(s)
    else c.scope.launch { fixSshKey(c, s, a) }
}

private fun sshKeysModeChange(x: StepCtx, step: KeyHygieneStep, mode: StepMode) { x.setMode(step.id, mode) }

// A null result means the key was added and the sheet can close; otherwise it is the error to show.
private fun addKeyDone(close: () -> Unit, busy: MutableState<Boolean>, error: MutableState<String?>, r: String?) {
    // Busy is cleared on both outcomes, so a failed add leaves the sheet usable for a retry.
    busy.value = false
    if (r == null) close()
    else error.value = r
}
