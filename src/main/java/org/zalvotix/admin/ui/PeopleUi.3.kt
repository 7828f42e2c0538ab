package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.KeyAge
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.qr.Qr

// The invite sheet of the people screen: the invite code, its QR image,
// the expiry line and the copy, share and cancel actions.
@Composable
private fun InviteCodeSheet(c: Controller, s: Server, inv: People.Invite) {
    val clip = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Encoded once per link, at the lowest error-correction level so the most data fits. If
    // encoding throws, for example when the link is too long, the result is null.
    val code = remember(inv.link) { runCatching { Qr.encode(inv.link.encodeToByteArray(), Qr.Ecc.L) }.getOrNull() }
    val askCancel = remember { mutableStateOf(false) }
    if (askCancel.value) ConfirmDialog(
        title = "Cancel this invite?",
        message = "The code and the link stop working at once. " +
            "${inv.person} can't use them, and you would have to make a new invite.",
        confirm = "Cancel the invite",
        onConfirm = { cancelInvite(scope, askCancel, c, s, inv) },
        onDismiss = { askCancel.value = false },
    )
    // Dismissing the sheet clears the controller's current invite.
    LpSheet(
        title = if (inv.isAdmin) "Add a device for ${inv.person}" else "Invite ${inv.person}",
        caption = if (inv.isAdmin) "A one-time code with full access" else "A one-time code for their own device",
        icon = LpIcons.Qr,
        onDismiss = { c.peopleHub.invite = null },
    ) {
        if (inv.isAdmin) {
            NoteLine(
                "This phone gets full access to ${s.name}, like this PC. It works once and is shown only " +
                    "now. Scan it in the ${Brand.name} app (Add a server I already have), or type the code " +
                    "with the server's address. Keep it private until it is used.",
                Lp.muted,
                LpIcons.InfoCircle,
            )
        } else {
            NoteLine(
                "It works once and is shown only now. They scan it in the ${Brand.name} app (I have an " +
                    "invite): it signs the app in as ${inv.person} and puts their phone on the private " +
                    "network, with only what they were given. No SSH, no admin.",
                Lp.muted,
                LpIcons.InfoCircle,
            )
        }
        // With no QR image, the sheet still shows the typed code and the link.
        if (code != null) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            QrView(code, 240.dp)
        }
        EntryBox { InviteEntry(inv) }
        inv.expiresAtMs?.let { expires ->
            val ago = KeyAge.ago(expires, c.p.now())
            // Whole hours, rounded down but never below 1. For example, 90 minutes left is
            // 5,400,000 ms, which divided by 3,600,000 gives "in 1 hour". Once the expiry has
            // passed, the line shows how long ago it ran out.
            Fact(
                label = "Runs out " +
                        if (expires > c.p.now()) "in " + plural(((expires - c.p.now()) / 3_600_000L).toInt().coerceAtLeast(1), "hour")
                        else ago,
                icon = LpIcons.Clock,
            )
        }
        PillButton(
            text = "Copy the link",
            icon = LpIcons.Copy,
            style = PillStyle.TONAL,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                clip.setText(AnnotatedString(inv.link))
                c.say(
                    if (inv.isAdmin) "Copied. Anyone with it gets full access to ${s.name} once. Send it only to yourself."
                    else "Copied. Anyone with it can join as ${inv.person} once."
                )
            },
        )
        // When share returns false, the user is told to copy the link instead.
        PillButton(
            text = "Share the link",
            icon = LpIcons.External,
            style = PillStyle.OUTLINED,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                if (!c.p.launcher.share("Your ZalvoTix invite", inv.link)) c.say("Copy the link and send it.")
            },
        )
        // This only opens the confirmation. The invite is cancelled from the dialog's confirm
        // action.
        PillButton(
            text = "Cancel this invite",
            icon = LpIcons.X,
            style = PillStyle.DANGER,
            modifier = Modifier.fillMaxWidth(),
            onClick = { askCancel.value = true },
        )
    }
}
