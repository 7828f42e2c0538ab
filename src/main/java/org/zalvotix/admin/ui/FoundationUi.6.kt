package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.model.plural

// Lists the SSH keys found on this computer under a card title, with a button
// that rescans for them.
@Composable private fun PcCard(c: Controller, say: (String) -> Unit) {
    val b = c.bank
    // Keyed on Unit, this runs once each time the card enters composition; the flag stops a return
    // visit from rescanning, while the button below always rescans.
    LaunchedEffect(Unit) { if (!b.pcScanned) b.scanPc() }
    LpCard {
        CardTitle(LpIcons.drive, "This computer", if (b.pcKeys.isEmpty()) "No keys in ~/.ssh"
            else b.pcKeys.size.plural("key") + " in ~/.ssh") { }
        b.pcKeys.forEach { k ->
            VSpace(10)
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBadge(LpIcons.key, Lp.cyan, 36.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // Shows only the file name; a path with no slash is shown whole.
                    Text(k.path.substringAfterLast('/'), style = MaterialTheme.typography.bodyLarge)
                    // A null passphrase gets its own label instead of counting as either answer.
                    val pp = when (k.passphrase) { true -> "passphrase"; false -> "no passphrase"; null -> "passphrase unknown" }
                    // Only a key known to have no passphrase is drawn in amber; an unknown state
                    // keeps the faint colour.
                    Text(KeyFacts.typeName(k.pub.type, k.pub.bits) + " · " + pp,
                        color = if (k.passphrase == false) Lp.amber else Lp.faint,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        VSpace(12)
        PillButton("Look again", LpIcons.refresh, { b.scanPc(); say("") }, modifier = Modifier.fillMaxWidth(), style = PillStyle.TONAL)
    }
}
