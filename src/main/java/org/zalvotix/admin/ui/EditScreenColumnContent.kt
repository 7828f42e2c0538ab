package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.SshFile
import org.zalvotix.admin.model.Server

/**
 * The content column of the edit screen's card: the icon-and-colour
 * tile beside the name field, then the group row below the card.
 */
@Composable
internal fun ColumnScope.EditScreenColumnContent(
    colourState: MutableState<String>,
    iconSheetState: MutableState<Boolean>,
    iconState: MutableState<String>,
    server: Server?,
    controller: Controller,
    nameBad: String?,
    renameBad: String?,
    nameState: MutableState<String>,
    groupState: MutableState<String>,
    sheetState: MutableState<String>,
) {
    // Top alignment keeps the tile level with the field as note lines grow the column.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Icon tile: tapping it opens the icon and colour sheet.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(16.dp))
                .iconBoxFill(colourOf(colourState.value), RoundedCornerShape(16.dp))
                .clickable(
                    onClickLabel = "Icon and colour",
                    role = Role.Button,
                ) { iconSheetState.value = true },
            contentAlignment = Alignment.Center,
        ) {
            // The tint comes from the same colour as the tile fill, so the icon follows any colour
            // change.
            Icon(
                iconOf(iconState.value),
                contentDescription = "Icon and colour",
                tint = chipInk(colourOf(colourState.value), Look.palette),
                modifier = Modifier.size(28.dp),
            )
        }
        // Weight 1 gives the column all width left after the 56dp tile and 12dp gap.
        Column(Modifier.weight(1f)) {
            // A new server gets the dice-enabled name field and an existing one a plain field.
            // Either way each edit is cut to 40 characters, so pasted longer text is truncated
            // rather than rejected.
            if (server == null) NameWithDice(controller, null, nameState.value, {
                nameState.value = it.take(40)
            })
            else LpField("Name", nameState.value, { nameState.value = it.take(40) },
                placeholder = "LibreBackup 1")
            // Inline name validation, shown as you type.
            (nameBad ?: renameBad)?.let { NoteLine(it, Lp.red, LpIcons.warn) }
            // On an existing server the hint warns that renaming also
            // renames its hostname and SSH names.
            if (server != null && nameState.value.trim() != server.name && renameBad == null && nameState.value.isNotBlank())
                // The name is trimmed before comparing, so trailing spaces alone don't count as a
                // rename. The hint is hidden while a rename error shows.
                Text("Saving also renames its hostname and SSH names.", color = Lp.faint,
                    style = MaterialTheme.typography.bodySmall)
        }
    }
    VSpace(10)
    // Group row opens the group sheet.
    NavRow(LpIcons.folder, "Group", groupState.value.ifBlank { "None" },
        onClick = { sheetState.value = "group" })
}

/**
 * The name field of a new server, with a dice button that fills in a generated
 * `adjective-noun-NN` name not already used by another server.
 */
@Composable
private fun NameWithDice(c: Controller, server: Server?, value: String, onChange: (String) -> Unit) {
    val taken = c.servers.filter { it.id != server?.id }.map { it.name }.toSet()
    LpField("Name", value, onChange, placeholder = "LibreBackup 1",
        trailing = { LpIconButton(LpIcons.sparkle, "Pick a name") { onChange(SshFile.generated(taken)) } })
}
