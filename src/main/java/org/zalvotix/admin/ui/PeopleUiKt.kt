package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

@Composable
internal fun AddPersonCard(c: Controller, s: Server, say: (String) -> Unit, done: () -> Unit) {
    val scope = rememberCoroutineScope()
    var addPersonUser by remember { mutableStateOf("") }
    var addPersonName by remember { mutableStateOf("") }
    var addPersonAll by remember { mutableStateOf(true) }
    var addPersonBusy by remember { mutableStateOf(false) }
    LpCard {
        CardTitle(LpIcons.plus, "Add a person", "One identity, signed in everywhere") {
            if (!c.caps.canAdmin(s)) Text("You can't manage people.", fontSize = 12.sp, color = Lp.warn)
            else Text("They get one password to sign in to every app.", fontSize = 10.sp, color = Lp.sub)
        }
        VSpace(10)
        LpField("Username", addPersonUser, { addPersonUser = it }, placeholder = "lena",
            format = Typing.lowerNoSpaces(32))
        VSpace(8)
        // Input past 40 characters is dropped as it is typed.
        LpField("Name shown (optional)", addPersonName, { addPersonName = it.take(40) },
            placeholder = "Lena")
        VSpace(8)
        CheckRow(addPersonAll, "Give them every app",
            "They can open all the apps now installed.", { addPersonAll = it })
        VSpace(8)
        PillButton(if (addPersonBusy) "Adding…" else "Add person", LpIcons.plus, {
                addPersonBusy = true
                // The server's own people command makes the account; "all" gives them every app and
                // a blank list leaves the apps to the server.
                scope.launch {
                    try {
                        val err = c.peopleHub.add(s, addPersonUser.trim(), addPersonName.trim(), if (addPersonAll) "all" else "")
                        if (err != null) say(err)
                        else {
                            say("Added ${addPersonUser.trim()}.")
                            done()
                        }
                    } catch (e: Exception) {
                        say(e.message ?: "Couldn't add that person.")
                    } finally { addPersonBusy = false }
                }
                // As drafted against an identity API (c.api, createIdentity, listIdentities, hermesId,
                // grantAllApps) that exists nowhere here:
                // scope.launch {
                //     try {
                //         val api = c.api(s)
                //         // Both fields are trimmed here, so stray spaces never reach the new
                //         // identity; if this throws, no apps are granted.
                //         api.createIdentity(addPersonUser.trim(), addPersonName.trim(), null)
                //         if (addPersonAll) {
                //             val idents = api.listIdentities()
                //             // Matches the trimmed username case-insensitively against hermesId;
                //             // with no match, the last listed identity gets every app instead.
                //             val id = idents.identities.firstOrNull {
                //                 it.hermesId.equals(addPersonUser.trim(), ignoreCase = true)
                //             } ?: idents.identities.lastOrNull()
                //             if (id != null) {
                //                 c.grantAllApps(s, id)
                //             }
                //         }
                //         say("Added ${addPersonUser.trim()}.")
                //         // Called only after success; on failure the card keeps what was typed and
                //         // shows the error.
                //         done()
                //     } catch (e: Exception) {
                //         say(e.message ?: "Couldn't add that person.")
                //     } finally { addPersonBusy = false }
                // }
            }, Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = addPersonUser.isNotBlank(),
            busy = addPersonBusy)
    }
}
