/*
 * Draws the sign-in step of connecting OVH and picks one of three views from its constructor
 * flags: a progress list while working, an in-app sign-in box when inApp is set, or otherwise a
 * box that opens OVH's token page in the browser for a copy/paste flow. The class keeps no state
 * of its own. It reads hub and ovhState, reads endpointState, and writes only pasteModeState,
 * which is how it hands the caller over to the by-hand or in-app path. Both views that are not
 * progress are built by the private SignInStepBox from labels and callbacks.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OvhHub
import org.zalvotix.admin.app.OvhState
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.ovh.Ovh

/**
 * The sign-in step of the OVH connect guide. While working it shows `SignInProgress`;
 * otherwise it renders the action box: the in-app sign-in, or the path that
 * opens OVH's token page in the browser.
 */
internal class ConnectOvhSignInStep(
    private val working: Boolean,
    private val hub: OvhHub,
    private val ovhState: OvhState,
    private val inApp: Boolean,
    private val clipboard: ClipboardManager,
    private val controller: Controller,
    private val endpointState: MutableState<String>,
    private val pasteModeState: MutableState<Boolean>,
) {
    /**
     * Must be called from composition. The branches are checked in order, so working takes
     * precedence over inApp.
     */
    @Composable
    fun invoke(scope: ColumnScope) {
        // While working, the inApp flag and both boxes are ignored, and only progress lines are
        // shown.
        if (working) {
            // With connectedAs null the first line reads just "Signed in". The running "Saving"
            // line is passed only until ovhState becomes CONNECTED, after which two ticked lines
            // remain and nothing shows as running.
            SignInProgress(
                listOf(
                    hub.connectedAs?.let { "Signed in as $it" } ?: "Signed in",
                    "Keys made · valid until you remove them",
                ),
                if (ovhState == OvhState.CONNECTED) null else "Saving to LibreVault…",
            )
        } else if (inApp)
            // The main button is disabled while hub.busy. Its action reads endpointState at click
            // time, so the current endpoint value is what gets passed to startSignIn.
            SignInStepBox(
                spoke = "ovh",
                badge = "OVHcloud",
                title = "Sign in to OVH",
                summary = "You sign in. ${Brand.name} does the rest.",
                bullets = listOf(
                    "OVH's sign-in opens here, in the app",
                    "The keys are made and saved to LibreVault",
                ),
                actionLabel = "Sign in to OVH",
                actionIcon = LpIcons.link,
                // A sign-in that fails to start without a message drops to the
                // copy/paste path; one with a message stays so it can be shown.
                onAction = {
                    if (hub.startSignIn(endpointState.value) || hub.message.isNotBlank())
                        return@SignInStepBox
                    pasteModeState.value = true
                },
                enabled = !hub.busy,
                secondaryLabel = "Rather copy the codes yourself?",
                secondaryActionLabel = "Do it by hand",
                onSecondaryAction = { pasteModeState.value = true },
            )
        else {
            // The three secondary arguments are all null when hub.canSignIn is false, so neither
            // the hint nor the second button appears. When it is true, the second button sets
            // pasteModeState to false, which is the opposite of the in-app box's by-hand button.
            SignInStepBox(
                spoke = "ovh",
                badge = "OVHcloud",
                title = "Open OVH's page",
                summary =
                    "It opens in your browser. At the very top of OVH's form are two boxes," +
                        " Name and Description. OVH will not make the key until both are filled in," +
                        " and it does not say so: Create just does nothing.",
                bullets = listOf(
                    "Sign in to OVH",
                    "Scroll to the very top and paste the Name and Description below into OVH's two boxes",
                    "Leave Validity on Unlimited and the access rules as they are, then press Create",
                    "OVH shows three codes: paste them in the next step",
                ),
                actionLabel = "Open OVH's page",
                actionIcon = LpIcons.external,
                // Copy the key name to the clipboard and open OVH's token page.
                onAction = {
                    clipboard.setText(AnnotatedString(hub.keyName()))
                    controller.openUrl(Ovh.createTokenPrefilledUrl(endpointState.value), app = true)
                },
                // Offer the in-app sign-in too, when the hub allows it.
                secondaryLabel = if (hub.canSignIn) "Rather let the app do it?" else null,
                secondaryActionLabel = if (hub.canSignIn) "Sign in inside the app" else null,
                onSecondaryAction =
                    { pasteModeState.value = false }.takeIf { hub.canSignIn },
            ) { _ ->
                // The name to paste, with a copy button on it.
                LpField(
                    value = hub.keyName(),
                    label = "Name to paste into OVH",
                    onChange = {},
                    trailing = {
                        TextButton(
                            enabled = hub.keyName().isNotBlank(),
                            onClick = { clipboard.setText(AnnotatedString(hub.keyName())) },
                        ) { Text("Copy") }
                    },
                )
            }
        }
    }
}

/** The sign-in lines: done ones ticked, then the one still running, if any. */
@Composable
private fun SignInProgress(done: List<String>, running: String?) {
    // Lines are spaced by Spacing.rowGap, with done lines always listed above the running one.
    androidx.compose.foundation.layout.Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(Spacing.rowGap),
    ) {
        // Each finished line gets a green tick, in list order.
        done.forEach { NoteLine(it, Lp.green, LpIcons.check) }
        // A null running value means nothing is still pending, so no clock line is drawn.
        if (running != null) NoteLine(running, Lp.cyan, LpIcons.clock)
    }
}

/**
 * One step of a company's sign-in: its logo and name, title, summary and bullet list, the main
 * action, then an optional second way with its own action, and any [content] below.
 */
@Composable
private fun SignInStepBox(
    spoke: String,
    badge: String,
    title: String,
    summary: String,
    bullets: List<String>,
    actionLabel: String,
    actionIcon: androidx.compose.ui.graphics.vector.ImageVector,
    onAction: () -> Unit,
    enabled: Boolean = true,
    secondaryLabel: String? = null,
    secondaryActionLabel: String? = null,
    onSecondaryAction: (() -> Unit)? = null,
    content: (@Composable (ColumnScope) -> Unit)? = null,
) {
    // The card stacks its parts in a fixed order: the logo row, the title and summary, numbered
    // bullets, optional content, the main button, then the optional hint and second button.
    LpCard {
        androidx.compose.foundation.layout.Row(
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
        ) {
            ProviderLogo(spoke, 36.dp, badge)
            Text(badge, color = Lp.muted, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(Dim.headerGap))
        Text(title, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
        Text(summary, color = Lp.muted, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
        androidx.compose.foundation.layout.Spacer(Modifier.height(Spacing.rowGap))
        // Numbering starts at one, so the first bullet prints as "1. …".
        bullets.forEachIndexed { i, b ->
            Text("${i + 1}. $b", style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
        }
        // Content is invoked with the card's ColumnScope and sits between the bullets and the main
        // button. The browser view uses this slot for its name field.
        content?.invoke(this)
        androidx.compose.foundation.layout.Spacer(Modifier.height(Spacing.rowGap))
        // Only the main button honours enabled; the second button below always uses its default.
        PillButton(actionLabel, actionIcon, onAction, Modifier.fillMaxWidth(), PillStyle.PRIMARY, enabled)
        // The hint text depends only on secondaryLabel, so it can show even without a second
        // button.
        if (secondaryLabel != null) {
            androidx.compose.foundation.layout.Spacer(Modifier.height(Spacing.rowGap))
            Text(secondaryLabel, color = Lp.faint, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
        }
        // The outlined button appears only when both its label and its action are non-null, and it
        // has no icon.
        if (secondaryActionLabel != null && onSecondaryAction != null) PillButton(
            secondaryActionLabel, null, onSecondaryAction, Modifier.fillMaxWidth(), PillStyle.OUTLINED,
        )
    }
}
