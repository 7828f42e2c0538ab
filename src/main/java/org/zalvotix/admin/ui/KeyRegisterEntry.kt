/*
 * Builds one register row from a key, the device's own fingerprint, a taint flag and the servers
 * the key is on. The taint flag sets the badge colour, the title, a prefix on the detail line and
 * the chip. The glyph checks the device's own fingerprint first.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

/**
 * One row of the key register: a badge for the key (this device's own
 * key, an unknown key or any other), its name and details, and a chip
 * marking it as the user's or as one to check.
 */
@Composable
internal fun KeyRegisterEntry(
    k: KeyRecord,
    myFp: String,
    p: Controller,
    taint: Boolean,
    on: List<Server>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A key matching myFp gets the phone or monitor glyph even when taint is set.
        val glyph =
            if (k.fp == myFp) {
                // Any device kind other than the exact string "android" falls back to the monitor
                // glyph.
                if (p.p.device.kind == "android") LpIcons.phone else LpIcons.monitor
            } else {
                if (taint) LpIcons.help else LpIcons.key
            }
        IconBadge(glyph, if (taint) Lp.amber else Lp.cyan, 40.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column the width left after the badge, chip and arrow, so long
        // text wraps within two lines instead of pushing them aside.
        Column(
            Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Tainted keys get a fixed title naming the brand, and keyName is only called for
            // untainted ones.
            Text(
                if (taint) {
                    "A key ${Brand.name} didn't add"
                } else {
                    keyName(myFp, p, k)
                },
                maxLines = 2,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
            )
            // Pieces are joined with " · ". For example, a tainted key with a blank comment shows
            // its first 16 fingerprint characters in quotes, then the type name, then either the
            // place count (when on is empty) or the server names, and finally the purpose if it is
            // not blank.
            Text(
                (if (taint) "\"${k.comment.ifBlank { k.fp.take(16) }}\" · " else "") +
                    KeyFacts.typeName(k.type, k.bits) +
                    (
                        if (on.isEmpty()) {
                            " · ${plural(k.places.size, "place")}"
                        } else {
                            " · on ${on.joinToString(", ") { it.name }}"
                        }
                    ) +
                    (if (k.purpose.isBlank()) "" else " · ${k.purpose}"),
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
                color = Lp.faint,
            )
        }
        Spacer(Modifier.width(8.dp))
        Tag(if (taint) "Check" else "Yours", if (taint) Lp.amber else Lp.green)
        Spacer(Modifier.width(6.dp))
        // The null content description marks this arrow as decorative.
        Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
    }
}
