package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.newId

/** "Add an OVH account" / editing a saved one: a name, then the 3 OVH codes. */
@Composable
fun AccountScreen(c: Controller, existing: ProviderAccount?) {
    // A new account defaults to the name "OVH" and endpoint "eu". The endpoint has no text field
    // here; it is only shown and copied.
    val name = remember { mutableStateOf(existing?.name ?: "OVH") }
    val endpoint = remember { mutableStateOf(existing?.endpoint ?: "eu") }
    // The three code fields start empty even when editing, so saved codes are never shown again on
    // this screen.
    val ak = remember { mutableStateOf("") }
    val secret = remember { mutableStateOf("") }
    val ck = remember { mutableStateOf("") }
    // The id of whatever we are editing. Starts as the account we came in with,
    // and is filled in by save() the first time, so that a later save updates
    // the same account instead of making a second one.
    val id = remember { mutableStateOf(existing?.id) }
    // Clipboard handle for the Copy buttons.
    val clip = LocalClipboardManager.current

    // Has this account already saved its 3 keys?
    val have = existing != null && c.keysOf(existing) != null

    Column(Modifier.fillMaxSize()) {
        Page {
            Header(
                if (existing == null) "Add an OVH account" else existing.name,
                "One account serves all your OVH servers",
                { c.goBack() })

            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                IntroCard(
                    LpIcons.key,
                    "An account lets this app ask your hosting company for things, " +
                        "such as a fresh console link. The key is kept in LibreVault.",
                )

                LpCard() {
                    Step("1", "Make the three codes at OVH", null) {
                        Field("Endpoint", endpoint.value, {
                            clip.setText(AnnotatedString(endpoint.value))
                            c.say("Copied.", false)
                        })
                    }
                }

                LpCard {
                    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(),
                        label = { Text("Name") })
                    OutlinedTextField(ak.value, { ak.value = it }, Modifier.fillMaxWidth(),
                        label = { Text("Application key") })
                    OutlinedTextField(secret.value, { secret.value = it }, Modifier.fillMaxWidth(),
                        label = { Text("Application secret") })
                    OutlinedTextField(ck.value, { ck.value = it }, Modifier.fillMaxWidth(),
                        label = { Text("Consumer key") })
                    if (have) Text("The codes are saved. Paste new ones only to replace them.",
                        style = MaterialTheme.typography.bodySmall)
                    PillButton("Save", LpIcons.key, {
                        // save returns null after it has already shown its own message. Only a
                        // newly added account leaves the screen on success; an edited one stays
                        // open.
                        if (save(c, have, name, ak, secret, ck, id, endpoint) != null && existing == null) c.goBack()
                    }, Modifier.fillMaxWidth())
                }

                if (existing != null) {
                    val confirm = remember { mutableStateOf(false) }
                    PillButton(
                        "Remove this account", LpIcons.trash, { confirm.value = true },
                        Modifier.fillMaxWidth(),
                        PillStyle.DANGER,
                    )
                    if (confirm.value) {
                        ConfirmDialog(
                            "Remove ${existing.name}?",
                            "The saved codes are deleted from the secret store. " +
                                "Servers keep their OVH details but can't open the " +
                                "console until you add a key.",
                            "Remove",
                            {
                                // The dialog is closed before deleting. Existing is still read
                                // afterwards, so the account object is used, not looked up again.
                                confirm.value = false
                                c.deleteAccount(existing)
                                // After removal this screen's account is gone, so it opens the
                                // providers settings instead of going back.
                                c.openSettings("providers")
                            },
                            { confirm.value = false },
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun Step(n: String, title: String, sub: String?, action: @Composable () -> Unit) {
    Row {
        Text(n, Modifier.width(22.dp),
            color = Lp.cyan,
            fontSize = 15.sp)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (sub != null) Text(sub, style = MaterialTheme.typography.bodySmall)
            VSpace(6)
            action()
        }
    }
}

// A labelled value, with a Copy chip when a copy action is given.
@Composable
fun Field(label: String, value: String, copy: (() -> Unit)? = null) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(value, Modifier.weight(1f).padding(end = 8.dp),
                style = MaterialTheme.typography.bodyMedium.copy(color = Lp.ink))
            // The Copy chip appears only when a copy action is passed; without one the value is
            // read-only text.
            if (copy != null) ActionChip("Copy", LpIcons.copy, copy)
        }
    }
}

/**
 * Save what is on the screen: update the account if we are editing one, else
 * create it (giving it an id); the three keys are written only if all three
 * were pasted. Returns the saved account, or null if it would not save,
 * having already said why.
 */
internal fun save(
    c: Controller, have: Boolean,
    name: MutableState<String>, ak: MutableState<String>, secret: MutableState<String>,
    ck: MutableState<String>, id: MutableState<String?>, endpoint: MutableState<String>,
): ProviderAccount? {
    // The name is checked before the codes, so a failed save shows one message at a time.
    if (name.value.isBlank()) { c.say("Give the account a name.", true); return null }
    // The codes are all or nothing: any one pasted means all three must be, with whitespace-only
    // counting as blank.
    val anyKey = ak.value.isNotBlank() || secret.value.isNotBlank() || ck.value.isNotBlank()
    if (anyKey && (ak.value.isBlank() || secret.value.isBlank() || ck.value.isBlank())) {
        c.say("Paste all three codes.", true); return null
    }
    // Leaving all three blank is allowed only when this account already has saved codes, which is
    // the case the "Paste new ones only to replace them" hint describes.
    if (!anyKey && !have) {
        c.say("Paste the three codes first.", true); return null
    }
    // Reuse the same id if we are editing an account that already exists.
    val acct = ProviderAccount(id.value ?: newId(), name.value.trim(), ProviderType.OVH, endpoint.value)
    // Null is passed for the keys when none were pasted, so an edit that only renames sends no
    // codes.
    c.saveAccount(acct, if (anyKey) OvhKeys(ak.value.trim(), secret.value.trim(), ck.value.trim()) else null)
    // This is set only after saveAccount returns, so if that call throws, the next save still
    // makes a fresh id.
    id.value = acct.id
    // Clear the pasted codes so they are not kept on the screen.
    ak.value = ""; secret.value = ""; ck.value = ""
    return acct
}
