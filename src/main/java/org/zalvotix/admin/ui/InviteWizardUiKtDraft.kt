// PickPage, moved unchanged from InviteWizardUiKt.kt. It is kept out of the build: its words come from a
// brand text catalogue (Brand.sections, Brand.picks, Brand.fields, Brand.actions) that no brand file
// holds and nothing else reads (every other page writes its words in place); its form parts
// (FormSection, ChoiceOption, a ChoiceRow of options with an error, a TextField(value, onChange,
// placeholder, modifier, error, leading, isPhone)) take forms no kit part has (SectionLabel, SelectField
// of PickOption and LpField come nearest), and Server has no address. Nothing calls
// it: the invite wizard's first step is WhoPage (InviteWizardUi.kt), which asks the same. See the README.
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.InviteWizard
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server

/** PICK: choose the server, then see what gets made. No authority choice. */
@Composable
fun PickPage(c: Controller, w: InviteWizard, servers: List<Server>, errors: Map<String, String>, next: () -> Unit) {
    val mail = LpIcons.mail
    val onNext = next
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sectionGap)) {
        PageTitle("New invite")

        LpCard {
            FormSection(Brand.sections.server)
            // The first option's key is null, so it stays selected while no server is picked.
            val serverOptions = listOf(ChoiceOption(key = null, label = Brand.sections.pickServer)) + servers.map { s ->
                ChoiceOption(key = s.id, label = s.name, sub = s.address)
            }
            // Errors are looked up by field key; a missing key gives null and shows no error.
            ChoiceRow(Brand.picks.serverLabel, serverOptions, w.serverId, { w.serverId = it }, errors["serverId"])
            AssistNote(Brand.sections.serverHelp)
            Divider()

            FormSection(Brand.sections.who)
            TextField(w.name, { v -> w.name = v }, Brand.fields.inviteePlaceholder, Modifier.fillMaxWidth(), errors["name"], mail, isPhone = false)
        }

        PillButton(Brand.actions.makeInviteBtn, LpIcons.arrowRight, onNext, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }
}
