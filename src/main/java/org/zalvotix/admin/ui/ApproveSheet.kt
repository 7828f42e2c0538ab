package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A bottom sheet asking whether [app] may use the local sign-in on [server]. [onAllow] approves,
 *  [onNotNow] dismisses; while [busy] the allow button shows progress and "Not now" is disabled. */
@Composable
fun ApproveSheet(
    app: String,
    server: String,
    address: String,
    busy: Boolean,
    error: String?,
    /** Who said this app may ask, shown as a note; null when there is no such note. */
    addedBy: String?,
    onAllow: () -> Unit,
    onNotNow: () -> Unit,
) {
    // Full-screen scrim at 0x99 alpha, about 60% black (153 of 255), with the sheet pinned to the
    // bottom centre.
    Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.BottomCenter) {
        // The 560 dp cap precedes fillMaxWidth, so wide screens get a centred sheet at that width
        // rather than a stretched one.
        Column(
            modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            LpCard {
                CardTitle(LpIcons.signIn, "Allow $app", sub = address)
                VSpace(10)
                Text("$app wants to use your sign-in on $server. It gets its own key for this server.",
                    style = MaterialTheme.typography.bodyMedium)
                if (addedBy != null) {
                    VSpace(8)
                    NoteLine("$addedBy says this app may ask.", Lp.cyan, LpIcons.infoCircle)
                }
                // Any error note comes after the added-by note, just above the buttons.
                if (error != null) { VSpace(8); NoteLine(error, Lp.red, LpIcons.warn) }
                VSpace(14)
                PillButton("Allow", LpIcons.check, onClick = onAllow, modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.FILLED, busy = busy, busyLabel = "Allowing…")
                VSpace(8)
                // While busy, the sheet cannot be dismissed mid-approval, and Allow shows its
                // working label instead.
                PillButton("Not now", null, onClick = onNotNow, enabled = !busy, modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.OUTLINED)
            }
        }
    }
}
