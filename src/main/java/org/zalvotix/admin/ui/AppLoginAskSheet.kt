package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.AppLoginDoor
import org.zalvotix.admin.app.Controller

/**
 * LibreSync asking whether it may use this app's saved sign-in. Allow answers yes through the
 * door; Not now answers no, unless an answer is already under way.
 */
@Composable fun AppLoginAskSheet(c: Controller, ask: AppLoginDoor.Ask) {
    AppLoginAskBody(ask, onAllow = { c.appLoginDoor.answer(ask, true) },
        onNotNow = { if (!ask.busy) c.appLoginDoor.answer(ask, false) })
}

/** The prompt's face, without the door: the caller supplies what each answer does. */
@Composable fun AppLoginAskBody(ask: AppLoginDoor.Ask, onAllow: () -> Unit, onNotNow: () -> Unit) {
    LpSheet(
        title = "Let LibreSync use your sign-in?",
        sub = if (ask.person.isBlank()) ask.server else ask.person + " on " + ask.server,
        onClose = onNotNow,
        icon = LpIcons.signIn,
    ) {
        Fact("LibreSync on this computer will keep your shared folders in step. "
                + "It never sees your password.", LpIcons.lock)
        PillButton("Allow", LpIcons.check, onAllow, Modifier.fillMaxWidth(),
            style = PillStyle.FILLED, busy = ask.busy, busyLabel = "Allowing…")
        // Disabled while busy; the busy check in AppLoginAskSheet also covers closing, which has
        // no enabled flag.
        PillButton("Not now", LpIcons.x, onNotNow, Modifier.fillMaxWidth(),
            style = PillStyle.TONAL, enabled = !ask.busy)
    }
}
