/*
 * Cancels the held invite flow when invoked with a coroutine scope, as a suspending action.
 */
package org.zalvotix.admin.ui

import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.InviteFlow

private class InviteSomeoneSheetCancel(
    private val flow: InviteFlow,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope is only the receiver; nothing is launched in it.
        scope.run {
            flow.cancel()
        }
    }
}
