/*
 * Draws a trash icon button for one user's key on a server. The hub is first asked whether the
 * removal is refused. On tap, a refusal message goes into errorState; otherwise a confirmation Ask
 * goes into askState. When app is true, confirming that Ask replaces it with a second Ask, and
 * only the second one runs the removal.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.PubKey
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server

// Asks before removing a key; when the app itself logs in with it, asks a second time.
internal class RemoveKeyButton(
    private val hub: UsersHub,
    private val s: Server,
    private val name: String,
    private val k: PubKey,
    private val errorState: MutableState<String?>,
    private val c: Controller,
    private val askState: MutableState<Ask?>,
    private val app: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Runs on every composition, so the tap handler and the icon tint use the same answer;
        // null means the removal is allowed.
        val no = hub.refusal(s, name, "removekey", k.fp)
        TouchIconButton({
            if (no != null) {
                errorState.value = no
            } else {
                // Deferred so that either the first or the second prompt can run it; it removes
                // the key through userSheetRun with c and errorState.
                val go = {
                    userSheetRun(c, errorState) { removeUserKey(hub, s, name, k) }
                }
                askState.value = Ask("Remove this key?",
                    "Remove \"${k.comment.ifBlank { "a key without a name" }}\" " +
                            "(${KeyFacts.typeName(k.type, k.bits)}) from $name on ${s.name}? " +
                            "A copy of authorized_keys stays beside it on the server, and the " +
                            "key is kept under No longer active, where it can be put back.",
                    "Remove", if (app) { {
                        askState.value = Ask(
                            "Remove it from ${Brand.name}'s login?",
                            "${Brand.name} logs in to ${s.name} as $name. Its own key stays.",
                            "Remove", go)
                    } } else go)
            }
        }) {
            // A faint tint shows that the removal is refused.
            Icon(LpIcons.trash, "Remove ${k.comment}", Modifier.size(18.dp),
                tint = if (no != null) Lp.faint else Lp.muted)
        }
    }
}
