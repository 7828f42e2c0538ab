/*
 * Two composable cards for one domain's security screen, both reading state and calling actions on
 * c.domains.security for the domain name d. DnssecCard starts the fingerprint load and then picks
 * one of three views from the row's dnssec flag and the loaded DS record. With a registrar it
 * offers an automatic add behind a confirmation dialog, otherwise numbered manual steps, and in
 * both cases a re-check. LimitedKeyCard offers a per-domain key, then offers to forget the
 * account-wide key once sec.canForgetAccountKey(d) allows it. Each card ends with any per-domain
 * message held by the security object.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.DsRecord

/**
 * The per-domain DNSSEC and scoped-key panels.
 *
 * Each is shown only when the domain has a signer.
 */

// --- DNSSEC --------------------------------------------------------------

@Composable
fun DnssecCard(c: Controller, d: String) {
  val sec = c.domains.security
  // Returning here comes before LaunchedEffect, so no fingerprint load is started for a domain
  // without a signer.
  val signer = sec.signer(d) ?: return
  val row = c.domains.row(d)
  // Stays null until loadDnssec has put an entry for d into sec.dnssec; only its main record is
  // shown.
  val ds = sec.dnssec[d]?.main
  val registrar = sec.registrar(d)
  // The clipboard has to be read here during composition, because the copy button's onClick lambda
  // runs outside composition.
  val clipboard = LocalClipboardManager.current

  // Read the fingerprint when the card is first shown for this domain.
  LaunchedEffect(d) { sec.loadDnssec(d) }

  LpCard {
    CardTitle(
      LpIcons.shield,
      "DNSSEC",
      when (row?.dnssec) {
        true -> "On"
        false -> "Off"
        null -> "Not known"
      },
    ) {
      Chip(
        signer.name,
        icon = LpIcons.nsGlobe,
        tint = Lp.cyan,
      )
    }
    VSpace(10)

    // The one state that settles it: the fingerprint is published and the
    // registrar holds it.
    if (row?.dnssec == true) {
      // The row flag wins over everything else, so this shows even when ds is still null or a
      // message is set.
      IconRow(
        LpIcons.checkCircle,
        Lp.green,
        "The records are signed and the registrar has the fingerprint.",
      )
    } else if (ds == null) {
      // A message with no record is treated as a failure and shown red with a warning icon. With
      // no message the load is taken as still running and shown cyan with a clock.
      NoteLine(
        sec.dnssecMessage[d] ?: "Reading the fingerprint…",
        color = if (sec.dnssecMessage[d] != null) Lp.red else Lp.cyan,
        icon = if (sec.dnssecMessage[d] != null) LpIcons.warn else LpIcons.clock,
      )
    } else {
      // The fingerprint is known: give the automatic route or the manual one.
      IconRow(
        LpIcons.infoCircle,
        Lp.muted,
        "${signer.name} signs this domain. Give the registrar this fingerprint.",
      )
      VSpace(8)
      InsetPanel {
        Text("Fingerprint", color = Lp.muted, fontSize = 12.sp)
        VSpace(4)
        KeyValue("Key tag", ds.tag.toString())
        KeyValue("Algorithm", ds.algorithmName)
        KeyValue("Digest type", ds.digestName)
        Row(verticalAlignment = Alignment.CenterVertically) {
          // weight(1f) gives the digest all the width the copy button leaves, so a long digest
          // cannot push the button off the row.
          Box(
            Modifier.weight(1f),
            propagateMinConstraints = true,
          ) {
            KeyValue("Digest", ds.digest)
          }
          // Only the digest is copied, not the tag, algorithm or digest type. The icon uses the
          // digest text as its content description.
          TextButton(onClick = { clipboard.setText(AnnotatedString(ds.digest)) }) {
            Icon(LpIcons.copy, ds.digest, tint = Lp.muted)
          }
        }
      }
      VSpace(10)

      // Automatic route, only when the registrar can take the fingerprint.
      if (registrar != null) {
        // Keyed on d, so an open dialog is dropped if the same card is reused for another domain.
        var ask by remember(d) { mutableStateOf(false) }
        // Disabled while sec.dnssecBusy is set, which stops a second add from starting while one
        // is running.
        PillButton(
          "Add it for me at ${registrar.name}",
          LpIcons.shield,
          onClick = { ask = true },
          modifier = Modifier.fillMaxWidth(),
          style = PillStyle.FILLED,
          enabled = !sec.dnssecBusy,
        )
        if (ask) {
          // onConfirm closes the dialog first, then calls sec.addForMe(d).
          ConfirmDialog(
            title = "Add the fingerprint at ${registrar.name}?",
            body =
              "${registrar.name} will be given ${signer.name}'s fingerprint for $d. " +
                "If ${signer.name} is not answering for $d when this is on, anyone " +
                "whose resolver checks DNSSEC cannot reach $d at all, until the " +
                "fingerprint is taken off again.",
            action = "Add it",
            onConfirm = { ask = false; sec.addForMe(d) },
            onDismiss = { ask = false },
          )
        }
      } else {
        // The manual route: the four things a person pastes.
        NumberedStep(
          "1",
          "Open the registrar's DNSSEC page",
          body = "Look for DNSSEC or DS records in the domain's settings.",
        ) {
          Icon(LpIcons.shield, null, tint = Lp.muted)
        }
        VSpace(6)
        NumberedStep(
          "2",
          "Add a DS record",
          body = "Paste the whole line, or its four parts one by one.",
        ) {
          Icon(LpIcons.copy, null, tint = Lp.muted)
        }
        VSpace(6)
        NumberedStep(
          "3",
          "Come back and check",
          body = "It can take a few minutes to show.",
        ) {
          Icon(LpIcons.refresh, null, tint = Lp.muted)
        }
      }
      VSpace(8)
      // Shown under both the automatic and the manual route, but never when DNSSEC is already on
      // or the record is not yet loaded.
      PillButton(
        "Check now",
        LpIcons.refresh,
        onClick = { sec.checkAgain(d) },
        modifier = Modifier.fillMaxWidth(),
        style = PillStyle.TONAL,
      )
    }
    (sec.dnssecMessage[d]?.takeIf { ds != null })?.let {
      // Reached only when ds is loaded. With ds null the same message is already the red note
      // above, so this keeps it from being drawn twice.
      VSpace(8)
      NoteLine(it, color = Lp.cyan, icon = LpIcons.infoCircle)
    }
  }
}

// --- Limited key ---------------------------------------------------------

@Composable
fun LimitedKeyCard(c: Controller, d: String) {
  val sec = c.domains.security
  val signer = sec.signer(d) ?: return
  // This one flag sets the title's status, the button or the success row, and the colour of the
  // closing message.
  val has = sec.hasScoped(d)

  LpCard {
    CardTitle(
      LpIcons.key,
      "A key for this domain only",
      if (has) "In use" else "Optional",
    ) {
      Chip(
        signer.name,
        icon = LpIcons.nsGlobe,
        tint = Lp.cyan,
      )
    }
    VSpace(10)
    IconRow(LpIcons.infoCircle, Lp.muted, "A key that can only touch this domain.")
    VSpace(10)
    if (!has) {
      PillButton(
        "Make a key for $d only",
        LpIcons.key,
        onClick = { sec.makeLimitedKey(d) },
        modifier = Modifier.fillMaxWidth(),
        style = PillStyle.TONAL,
        busy = sec.keyBusy,
        busyLabel = "Making it…",
      )
    } else {
      IconRow(
        LpIcons.checkCircle,
        Lp.green,
        "${Brand.name} uses it for $d.",
      )
      // Only checked once this domain has its own key.
      val forgotten = sec.accountKeyForgotten(d)
      if (forgotten) {
        VSpace(6)
        IconRow(LpIcons.checkCircle, Lp.green, "The account-wide key is forgotten.")
      } else {
        VSpace(10)
        // Only offered once every domain has its own key.
        if (sec.canForgetAccountKey(d)) {
          PillButton(
            "Forget the account-wide key",
            LpIcons.trash,
            onClick = { sec.forgetAccountKey(d) },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.OUTLINED,
          )
        } else {
          // The second line is the count from othersWithout(d); for example, 2 reads "2 more to
          // do".
          IconRow(
            LpIcons.clock,
            Lp.faint,
            "Make a key for each domain, then the account-wide key can go.",
            sec.othersWithout(d).let { "$it more to do" },
          )
        }
      }
    }
    // Green with a check once the domain has its key, and cyan with an info icon before that.
    sec.keyMessage[d]?.let {
      VSpace(8)
      NoteLine(
        it,
        color = if (has) Lp.green else Lp.cyan,
        icon = if (has) LpIcons.checkCircle else LpIcons.infoCircle,
      )
    }
  }
}

/** The name of the record's signing algorithm (DNSSEC algorithm numbers). */
private val DsRecord.algorithmName: String get() = when (algorithm) {
  // Numbers not listed fall through to the else branch, so for example 7 reads "algorithm 7".
  8 -> "RSA/SHA-256"
  10 -> "RSA/SHA-512"
  13 -> "ECDSA P-256/SHA-256"
  14 -> "ECDSA P-384/SHA-384"
  15 -> "Ed25519"
  16 -> "Ed448"
  else -> "algorithm $algorithm"
}
