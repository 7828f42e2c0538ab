package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.OvhHub

/** Sign-in panel header: the provider logo, a "Paste" button that hands
 *  the clipboard text to the hub, and a "Close" button. */
private class SignInHeaderActions(private val hub: OvhHub) {
    @Composable
    operator fun invoke(header: RowScope) {
        ProviderLogo("ovh", size = 30.dp)
        Spacer(Modifier.width(10.dp))
        // Composition locals can only be read while composing, so the clipboard is captured here
        // for use inside the click lambda.
        val pasteClip = LocalClipboardManager.current
        // The clipboard is read at tap time. When it holds no text, the null passes straight to
        // the hub.
        PillButton(
            text = "Paste",
            icon = LpIcons.clipboard,
            onClick = { hub.pasteIntoSignIn(pasteClip.getText()?.text) },
            modifier = Modifier,
            style = PillStyle.PRIMARY,
        )
        Spacer(Modifier.width(8.dp))
        PillButton(
            text = "Close",
            icon = LpIcons.x,
            onClick = { hub.closeSignIn() },
            modifier = Modifier,
            style = PillStyle.TONAL,
        )
    }
}
