/*
 * Composable UI for the sheet that asks whether a candidate app may use a product. AllowAppSheet
 * dims the whole screen and places a width-capped card at the bottom. The card holds a scrollable
 * column of AllowAppBody followed by an Allow/Not now button row. Button taps go straight to the
 * caller's onAllow and onNotNow lambdas. AllowAppBody shows the app's icon or a shield badge, a
 * title with the app and product names, the detail line, the `can` text and a shortened
 * fingerprint.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.EditionAccess

/**
 * Bottom sheet asking the admin whether the candidate app may use [product],
 * with "Allow" and "Not now" buttons.
 */
@Composable
fun AllowAppSheet(
    who: Candidate,
    product: String,
    can: String,
    icon: ImageBitmap?,
    onAllow: () -> Unit,
    onNotNow: () -> Unit,
) {
    // Fills the screen and aligns its content to BottomCenter, so the scrim covers the page behind
    // while the card sits at the bottom edge.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x99000000)), // ~0.6 scrim over the page behind
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The card spans the full width on phones, but widthIn caps it at 560dp on wide screens.
        // navigationBarsPadding lifts it above the system navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .widthIn(max = 560.dp)
                .navigationBarsPadding()
                .padding(16.dp),
        ) {
            LpCard {
                // Height is capped at 520dp and made scrollable. The buttons sit inside this
                // scroll, so a long `can` text pushes them below the fold rather than off-screen.
                Column(
                    Modifier
                        .heightIn(max = 520.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // No fingerprintLabel is passed, so the body's default "Signature" prefix is
                    // used.
                    AllowAppBody(who, product, can, icon)
                    ButtonRow(
                        listOf(
                            Btn("Allow", LpIcons.check, PillStyle.POSITIVE, true, onAllow),
                            Btn("Not now", LpIcons.x, PillStyle.OUTLINED, true, onNotNow),
                        )
                    )
                }
            }
        }
    }
}

/** The consent dialog's body, used by the sheet. */
@Composable
fun AllowAppBody(
    who: Candidate,
    product: String,
    can: String,
    icon: ImageBitmap?,
    fingerprintLabel: String? = "Signature",
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fallback badge uses the same 40dp size as the icon, so the title column lines up
            // either way.
            if (icon != null) {
                Image(icon, contentDescription = null, modifier = Modifier.size(40.dp).clip(CircleShape))
            } else {
                IconBadge(LpIcons.shield, Lp.cyan, 40.dp)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title column all width left after the 40dp icon and the 12dp
            // spacer.
            Column(Modifier.weight(1f)) {
                Text("Allow ${who.name} to use $product?",
                    style = MaterialTheme.typography.titleMedium, color = Lp.strong)
                OneLine(who.detail, MaterialTheme.typography.bodySmall, Lp.faint)
            }
        }
        Text(can, style = MaterialTheme.typography.bodyMedium, color = Lp.ink)
        // Only the shortened form of the candidate's fingerprint is shown, as returned by
        // EditionAccess.shortFingerprint.
        Text("$fingerprintLabel ${EditionAccess.shortFingerprint(who.fingerprint)}",
            style = MaterialTheme.typography.labelSmall, color = Lp.faint)
    }
}
