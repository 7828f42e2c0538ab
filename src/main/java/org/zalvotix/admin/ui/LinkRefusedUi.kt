package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Refusal
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * Tells the user, in plain language, that a connection was refused, and
 * offers the buttons that mend it: one that opens the company's settings
 * with the user's address on the clipboard, and one that checks again.
 */
@Composable
fun LinkRefusedCard(c: Controller, r: Refusal) {
    val hub = c.domains
    val clip = LocalClipboardManager.current
    // Fetch it so the copy can carry it and the button can offer to copy it.
    LaunchedEffect(r.hostId) { hub.findIp() }
    // When this is null, only the check-again button is offered, and it takes the primary style.
    val url = RefusedWords.settingsUrl(r)
    PageState(
        icon = LpIcons.warn,
        title = RefusedWords.title(r),
        body = RefusedWords.line(r, hub.publicIp),
        tone = Lp.amber,
    ) {
        // Read once per composition, so a click uses the address known when the card last drew.
        val ip = hub.publicIp
        // Opens the exact place to allow the connection, with the user's own
        // address already on the clipboard, because that is the one thing
        // which always needs typing.
        if (r.ipOff && url != null) {
            PillButton(
                "Allow this connection at ${r.company}",
                LpIcons.external,
                {
                    // With no known address, nothing is copied and no message is shown, but the
                    // settings page still opens.
                    if (ip != null) {
                        clip.setText(AnnotatedString(ip))
                        c.say("Your address is copied — paste it under Whitelisted IPs")
                    }
                    c.openUrl(url, false)
                },
                Modifier.fillMaxWidth(),
                PillStyle.PRIMARY,
            )
        }
        // Reads the connection again.
        PillButton(
            "Check again",
            LpIcons.refresh,
            { hub.readAgain() },
            Modifier.fillMaxWidth(),
            if (r.ipOff && url != null) PillStyle.TONAL else PillStyle.PRIMARY,
            busy = hub.listBusy,
            busyLabel = "Checking…",
        )
    }
}

/**
 * Every open refusal as its own page-state, optionally narrowed to one
 * company, matched by its host id or its base id.
 */
@Composable
fun LinkRefusedCards(c: Controller, only: String? = null) {
    // A null filter shows every refusal; otherwise either id must match exactly.
    c.domains.refusals()
        .filter { only == null || it.hostId == only || ProviderCatalogue.baseId(it.hostId) == only }
        .forEach { LinkRefusedCard(c, it) }
}

/**
 * Reads the picture again whenever the window regains focus, and while
 * inventory errors stand, keeps watching the network on its own.
 */
@Composable
fun RefusalWatcher(c: Controller) {
    // Return to the focused window is the cue to read again.
    val focused = LocalWindowInfo.current.isWindowFocused
    // Keyed on focus, so this reruns on every change; losing focus does nothing.
    LaunchedEffect(focused) {
        if (focused) c.domains.onResume()
    }
    // And a standing problem is watched on its own, so a connection that
    // stands corrected looks that way without a glance at the window, and
    // nothing is watched while nothing is wrong. One watch every 30 seconds.
    val standing = c.domains.inventoryErrors.isNotEmpty()
    // Keyed on whether errors stand, so when the list empties the effect is cancelled and the loop
    // ends. The first watch comes 30 seconds after errors appear, not at once.
    LaunchedEffect(standing) {
        if (standing) {
            while (true) {
                delay(30_000)
                c.domains.watchNetwork()
            }
        }
    }
}
