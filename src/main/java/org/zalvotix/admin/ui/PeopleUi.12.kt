package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.AppPerson
import org.zalvotix.admin.oneapp.LeftBehind

// Confirm callbacks of the people screen: each closes its dialog, then does its work in the scope.
private fun confirmWipeLeft(
    scope: CoroutineScope,
    wipingLeft: MutableState<LeftBehind?>,
    c: Controller,
    s: Server,
    l: LeftBehind,
    error: MutableState<String?>
) {
    // The dialog state is cleared before launching, so the dialog closes at once instead of
    // staying open while the server call runs.
    wipingLeft.value = null
    scope.launch {
        // A non-null result is an error message and is shown. Null means success and leaves any
        // earlier error in place.
        c.wipeLeftBehind(s, l)?.let { error.value = it }
    }
}

private fun confirmRemovePerson(
    scope: CoroutineScope,
    removing: MutableState<People.Person?>,
    hub: PeopleHub,
    s: Server,
    p: People.Person,
    error: MutableState<String?>
) {
    removing.value = null
    scope.launch {
        hub.removePerson(s, p)?.let { error.value = it }
    }
}

private fun sayError(error: MutableState<String?>): (String) -> Unit = { error.value = it }

private fun confirmResetVault(
    scope: CoroutineScope,
    resettingVault: MutableState<AppPerson?>,
    c: Controller,
    s: Server,
    ap: AppPerson,
    error: MutableState<String?>
) {
    resettingVault.value = null
    scope.launch {
        c.resetVault(s, ap)?.let { error.value = it }
    }
}

private fun confirmRemoveApp(
    d: DevRow,
    scope: CoroutineScope,
    removingApp: MutableState<DevRow?>,
    busyDevice: MutableState<String?>,
    hub: PeopleHub,
    s: Server,
    error: MutableState<String?>
) {
    removingApp.value = null
    // Only one device can be marked busy at a time, because a newer name replaces the older one.
    busyDevice.value = d.name
    scope.launch {
        hub.removeApp(s, d)?.let { error.value = it }
        // This runs after the call returns, whether or not it reported an error.
        busyDevice.value = null
    }
}

private fun confirmRemoveDevice(
    name: String,
    scope: CoroutineScope,
    removingDevice: MutableState<String?>,
    busyDevice: MutableState<String?>,
    hub: PeopleHub,
    s: Server,
    error: MutableState<String?>
) {
    removingDevice.value = null
    busyDevice.value = name
    scope.launch {
        hub.removeDevice(s, name)?.let { error.value = it }
        busyDevice.value = null
    }
}

// Marks the device busy while the given work runs.
private fun runOnDevice(
    d: DevRow,
    scope: CoroutineScope,
    busyDevice: MutableState<String?>,
    hub: PeopleHub,
    s: Server,
    error: MutableState<String?>,
    block: suspend () -> String?
) {
    busyDevice.value = d.name
    scope.launch {
        block()?.let { error.value = it }
        // The list is refreshed even when the block reported an error, so the row shows the
        // server's actual state.
        hub.refresh(s)
        busyDevice.value = null
    }
}

private fun confirmCancelInvite(
    scope: CoroutineScope,
    askCancel: MutableState<Boolean>,
    c: Controller,
    s: Server,
    inv: People.Invite
) {
    askCancel.value = false
    scope.launch {
        c.cancelInvite(s, inv)
    }
}

// Dashed outline drawn behind the secure device row.
private val dashedOutline: DrawScope.() -> Unit = {
    drawRoundRect(
        color = Color.White.copy(alpha = 0.35f),
        cornerRadius = CornerRadius(14.dp.toPx()),
        style = Stroke(
            width = 1.5.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f))
        )
    )
}

private fun confirmRemoveOldCopies(
    c: Controller,
    s: Server,
    asking: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    said: MutableState<String?>
) {
    asking.value = false
    busy.value = true
    // The callback reports a count and an error.
    c.pair.removeOldCopies(s) { n: Int, err: String? ->
        busy.value = false
        // A null error clears any earlier message.
        said.value = err
        if (err == null) {
            // For example, n = 1 says "Removed 1 old copy." if plural picks the singular for one.
            c.say("Removed " + plural(n, "old copy", "old copies") + ".")
        }
    }
}
