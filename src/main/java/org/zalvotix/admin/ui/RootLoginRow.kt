package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppPerson

/** A toggle in a person's entry: lets this person's devices' SSH keys log in as `root`
 *  on this server. The first Owner always has it; their switch is disabled. */
@Composable
internal fun ColumnScope.RootLoginRow(
    server: Server,
    person: AppPerson,
    p: People.Person,
    scope: CoroutineScope,
    controller: Controller,
    errorState: MutableState<String>,
) {
    // The first Owner shows as on even when rootLogin is false, so their flag never decides what
    // the switch shows.
    val on = person.primary || person.rootLogin
    val blurb = when {
        // primary is tested first so the first Owner's text never depends on rootLogin.
        person.primary -> "Always on for the first Owner"
        person.rootLogin -> "Their devices can log in as root"
        else -> "Off"
    }
    // The callback only launches a RootLoginToggle and returns at once. The switch follows person,
    // not wantOn, so it moves only when a changed person arrives.
    val toggle: (Boolean) -> Unit = remember(scope, controller, server, person) {
        { wantOn ->
            scope.launch { RootLoginToggle(controller, server, person, wantOn, errorState).run() }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBadge(LpIcons.terminal, Lp.cyan, size = 36.dp)
        Spacer(Modifier.width(12.dp))
        // The text column takes all spare width, pushing the info button and switch to the end.
        Column(Modifier.weight(1f)) {
            Text("Root login", style = MaterialTheme.typography.bodyLarge)
            Text(blurb, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        InfoButton(
            title = "Root login",
            text = "With this on, the SSH keys of this person's devices can also log in as root on ${server.name}, by key only; " +
                "nothing else about SSH is loosened. Only an Owner can change it. The first Owner always has it and it cannot be turned off.",
        )
        LpSwitch(
            checked = on,
            onCheckedChange = toggle,
            // The first Owner's switch is read-only; everyone else's is live.
            enabled = !person.primary,
            contentDescription = "Root login for ${p.name}",
        )
    }
}
