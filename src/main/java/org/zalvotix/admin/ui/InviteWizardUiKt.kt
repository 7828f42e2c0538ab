/*
 * Draws the send page of the invite wizard by picking one of four states from the wizard's phase:
 * a ready backup-server link, a ready regular invite, a failure, or progress while the invite is
 * still being made. Both ready states build a QR from the link's UTF-8 bytes, show the code in
 * monospace, and offer sharing through the controller's launcher, with a message suggesting
 * copying when sharing fails. Each state returns early, so only one draws per composition.
 * sendStepEntry draws one progress row for each of the wizard's steps.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import org.zalvotix.admin.app.JobStep
import org.zalvotix.admin.app.TaskStep
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.text.encodeToByteArray
import kotlin.text.ifBlank
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.InviteWizard
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.qr.Qr
import androidx.compose.material3.Divider

/** Send: the QR, the text of the code, and the ways to pass it on
 *  (a message app, or copying the link). */
@Composable
fun SendPage(c: Controller, w: InviteWizard, s: Server, again: () -> Unit) {
    val clip = androidx.compose.ui.platform.LocalClipboardManager.current
    // A blank display name falls back to "They", which then appears in the recipient caption and
    // in the message shown after copying.
    val who = InviteWizard.display(w.name).ifBlank { "They" }

    // Backup-server link: rounded-square QR, the one-time-use caption, the
    // ways to send it, then the recipient line.
    val bl = w.backupLink
    // The backup-link state is checked first, so a READY wizard that has a backup link never
    // reaches the regular-invite state, even if an invite is also set.
    if (w.phase == InviteWizard.Phase.READY && bl != null) {
        StatusCard(Tone.GOOD, "Ready to send", "Works once · runs out in ${bl.lasts}")
        val lkBlob = bl.link
        // Keying remember on the link re-encodes the QR only when the link text changes.
        // runCatching turns an encoding failure into null, and then only the QR box is skipped
        // while the code and buttons still show.
        val lkQr = androidx.compose.runtime.remember(lkBlob) { runCatching { Qr.encode(lkBlob.encodeToByteArray(), Qr.Ecc.L) }.getOrNull() }
        if (lkQr != null) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Rounded-square QR card.
                Box(Modifier.clip(RoundedCornerShape(14.dp))) { QrView(lkQr, 180.dp) }
            }
        }
        // A backup link may have no code, and in that case no code text is drawn.
        bl.code?.let {
            Text(it, Modifier.fillMaxWidth(), color = Lp.strong,
                textAlign = TextAlign.Center,
                style = androidx.compose.material3.MaterialTheme.typography.titleLarge
                    .copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                        letterSpacing = androidx.compose.ui.unit.TextUnit(4f, androidx.compose.ui.unit.TextUnitType.Sp)))
        }
        PillButton("Send with a message app", LpIcons.external, {
            // share returning false means the link was not handed off, so the user is told to copy
            // it instead.
            if (!c.p.launcher.share("Your ZalvoTix invite", bl.link)) c.say("Copy the link and send it.")
        }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        PillButton("Copy the link", LpIcons.copy, {
            clip.setText(androidx.compose.ui.text.AnnotatedString(bl.link))
            c.say("Copied. Anyone with it can join as $who once.")
        }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        Text(who + " opens it in the " + Brand.name + " app on their phone or computer, and is in.",
            Modifier.fillMaxWidth(), color = Lp.faint,
            textAlign = TextAlign.Center,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
        // Finishing passes the server this page was opened with.
        PillButton("Done", LpIcons.check,
            { w.finish(s) }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
        return
    }

    // Ready without a backup link: the regular invite.
    if (w.phase == InviteWizard.Phase.READY) {
        val inv = w.invite
        // The expiry text comes from the invite and the current time. With no invite the suffix is
        // empty and the caption reads just "Works once".
        val runsOut = inv?.let { People.windowText(it, c.p.now().toLong()) }
            ?.let { " · runs out in $it" } ?: ""
        StatusCard(Tone.GOOD,
            "Ready to send",
            "Works once" + runsOut)
        // When the phase is READY but no invite is set, only the status card is drawn, with no QR,
        // buttons or Done.
        if (inv != null) {
            val lkBlob = inv.link
            val lkQr = androidx.compose.runtime.remember(lkBlob) { runCatching { Qr.encode(lkBlob.encodeToByteArray(), Qr.Ecc.L) }.getOrNull() }
            if (lkQr != null) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Box(Modifier.clip(RoundedCornerShape(14.dp))) { QrView(lkQr, 180.dp) }
                }
            }
            Text(inv.code, Modifier.fillMaxWidth(), color = Lp.strong,
                textAlign = TextAlign.Center,
                style = androidx.compose.material3.MaterialTheme.typography.titleLarge
                    .copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                        letterSpacing = androidx.compose.ui.unit.TextUnit(4f, androidx.compose.ui.unit.TextUnitType.Sp)))
            PillButton("Send with a message app", LpIcons.external, {
                if (!c.p.launcher.share("Your ZalvoTix invite", inv.link)) c.say("Copy the link and send it.")
            }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
            PillButton("Copy the link", LpIcons.copy, {
                clip.setText(androidx.compose.ui.text.AnnotatedString(inv.link))
                c.say("Copied. Anyone with it can join as $who once.")
            }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
            Text("$who opens it, picks a password, and is in.",
                Modifier.fillMaxWidth(), color = Lp.faint,
                textAlign = TextAlign.Center,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
            PillButton("Done", LpIcons.check,
                { w.finish(s) }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
        }
        // This branch returns whether or not an invite was present, so a READY phase never falls
        // through to the progress card.
        return
    }

    if (w.phase == InviteWizard.Phase.FAILED) {
        // The wizard's error text becomes the card's detail line.
        StatusCard(Tone.BAD, "The invite wasn't made", w.error)
        PillButton("Try again", LpIcons.refresh,
            { w.back(); again() }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        return
    }

    // Still making the invite: one grouped progress card with the wizard's steps.
    LpCard {
        // Before the wizard reports a current step, the subtitle reads "Starting".
        CardTitle(LpIcons.mail, "Making the invite", w.currentStep ?: "Starting")
        VSpace(10)
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            w.steps.forEach { st -> EntryBox { sendStepEntry(st) } }
            // One login does the apps, so say so once if it is on screen.
            val providing = w.steps.any { it.label.startsWith("Setting up one login") }
            if (providing) {
                Text("Sets up one login for your apps so the person you invite can sign in.",
                    color = Lp.faint,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// One step of making the invite: its state mark, its label, and how long it took.
@Composable
private fun sendStepEntry(st: TaskStep) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
            // Each of the four step states has its own mark in the same 22 dp box, so labels stay
            // aligned whatever the state. Done shows a green check, failed a red warning, active a
            // spinner, and pending a small grey dot.
            when (st.state) {
                JobStep.DONE -> Icon(LpIcons.checkCircle, null, Modifier.size(20.dp), tint = Lp.green)
                JobStep.FAILED -> Icon(LpIcons.warn, null, Modifier.size(20.dp), tint = Lp.red)
                JobStep.ACTIVE -> CircularProgressIndicator(Modifier.size(18.dp), color = Lp.cyan, strokeWidth = 2.dp)
                JobStep.PENDING -> Box(Modifier.size(10.dp).clip(CircleShape).background(Lp.faint))
            }
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the label all the remaining width, which pushes the duration to the row's
        // end. A failed step's label turns red to match its mark.
        Text(st.label, Modifier.weight(1f), color = if (st.state == JobStep.FAILED) Lp.red else Lp.ink)
        // A step with no duration gets neither the spacer nor the time text.
        st.took()?.let { t ->
            Spacer(Modifier.width(8.dp))
            Text(t, color = Lp.muted, maxLines = 1)
        }
    }
}
