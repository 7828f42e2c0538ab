/*
 * Renders one member's private-vault status as a Compose row made of a lock badge, a titled status
 * line and an info button. The class holds the member's directory entry and their app record, and
 * invoking the instance emits the row. The status text comes only from the record's vault string
 * and reset-request flag, never from the vault's contents.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.health.People
import org.zalvotix.admin.oneapp.AppPerson

/**
 * One member's private-vault row: the vault's state and any reset request they made, never what's inside it,
 * with an info button explaining who can open it and what a reset does.
 */
internal class VaultEntryContent(
    private val person: People.Person,
    private val ap: AppPerson,
) {
    @Composable
    operator fun invoke(entryBox: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            IconBadge(LpIcons.lock, Lp.cyan, 36.dp)
            Spacer(Modifier.width(12.dp))
            // The weight of 1f gives this column all the width left after the badge and spacer,
            // which pushes the info button to the row's end.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                Text("Private vault", style = MaterialTheme.typography.bodyLarge)
                // A reset request overrides the status only while the vault is "ready", so
                // vaultAsked with "resetting" still shows "Being reset".
                val waiting = if (ap.vaultAsked && ap.vault == "ready") "They asked you to reset it" else null
                // Any vault value other than the four listed strings falls through to "Not made
                // yet".
                Text(
                    waiting ?: when (ap.vault) {
                        "ready" -> "Theirs alone: you can't open it"
                        "resetting" -> "Being reset"
                        "pending" -> "Being made"
                        "failed" -> "Couldn't be made"
                        else -> "Not made yet"
                    },
                    style = MaterialTheme.typography.bodySmall, color = Lp.faint,
                )
            }
            // The explanation uses the person's display name from People.Person rather than the
            // app record's username.
            InfoButton(
                "Private vault",
                "${person.name}'s vault is made on their own device from a password only they know. " +
                    "Not even an Owner can open it. If they forget the password, Reset wipes it so they can " +
                    "start again; everything saved in it is lost.",
            )
        }
    }
}
