package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.InviteApp
import org.zalvotix.admin.app.InviteChoice
import org.zalvotix.admin.app.InviteWizard
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

@Composable
private fun UsePage(c: Controller, w: InviteWizard, s: Server, make: () -> Unit) {
    val all = w.apps(s)
    LpCard {
        // A blank display name falls back to "they", so the title never reads "What can  use?".
        CardTitle(LpIcons.grid, "What can ${InviteWizard.display(w.name).ifBlank { "they" }} use?")
        InviteChoice.values().forEachIndexed { i, choice ->
            ChoiceBox(selected = w.choice == choice, title = choice.title, line = choice.line, onClick = { w.choice = choice }, first = i == 0)
        }
    }
    if (w.choice == InviteChoice.PICK) {
        LpCard {
            // The count leaves out vault apps, since they never appear in the list below. For
            // example, 6 apps with 1 vault and 2 ticked reads "2 of 5".
            CardTitle(LpIcons.grid, "Tick the apps", subtitle = if (all.isEmpty()) "No apps found yet" else "${w.picked.size} of ${all.count { !InviteWizard.isVault(it.id) }}")
            // Vault apps are left out of the tick list, so they can't be toggled here.
            all.filter { !InviteWizard.isVault(it.id) }.forEachIndexed { index, app ->
                EntryBox(
                    first = index == 0,
                    modifier = Modifier.clip(RoundedCornerShape(14.dp))
                        .clickable(role = Role.Checkbox) { w.toggle(app.id) },
                ) {
                    UsePageEntry(s, app, w)
                }
            }
        }
    }
    val given = w.given(s)
    EntryBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With fill = false, the badge row takes no more width than its badges need, which
            // leaves the remaining space to the summary text.
            Row(Modifier.weight(1f, fill = false), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the first five badges are drawn. The text beside them still counts every
                // given app.
                given.take(5).forEach { AppBadge(s.id, it) }
            }
            Spacer(Modifier.width(10.dp))
            Text(
                text = when {
                    given.isEmpty() -> "No apps yet"
                    // EVERYTHING and ADMIN show "All N apps". Only PICK states a plain count.
                    w.choice == InviteChoice.EVERYTHING || w.choice == InviteChoice.ADMIN -> "All ${given.size} apps"
                    else -> given.size.plural("app")
                },
                color = Lp.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    if (w.vault(s).isNotEmpty()) {
        Text("Always includes their own LibreVault, their private password vault. Nobody else can open it.",
            color = Lp.faint, style = MaterialTheme.typography.bodySmall)
    }
    // The button stays disabled until canMake() allows it.
    PillButton("Make the invite", LpIcons.mail, onClick = make, modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY, enabled = w.canMake())
}

@Composable
private fun UsePageEntry(s: Server, app: InviteApp, w: InviteWizard) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppBadge(s.id, app, size = 34.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(appTitle(app), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            app.tagline?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
        }
        Spacer(Modifier.width(10.dp))
        // The weighted spacer pushes the checkbox to the trailing edge. The fixed spacer before it
        // keeps a 10dp gap even when the text is long.
        Spacer(Modifier.weight(1f))
        LpCheckbox(w.picked.contains(app.id))
    }
}

/** One radio option. The round button leads. */
@Composable
private fun ChoiceBox(selected: Boolean, title: String, line: String, onClick: () -> Unit, first: Boolean = false) {
    // The whole row takes the click, not just the round button.
    EntryBox(first = first, modifier = Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(18.dp).clip(CircleShape)
                    .then(
                        if (selected) Modifier.background(MaterialTheme.colorScheme.primary)
                        else Modifier.border(1.5.dp, MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f), CircleShape)
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The inner dot is drawn only when selected. Otherwise the outlined ring stands
                // alone.
                if (selected) {
                    Box(Modifier.size(7.dp).clip(CircleShape).background(MaterialTheme.colorScheme.onPrimary))
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
