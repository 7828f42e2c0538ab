package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.provider.Helper
import org.zalvotix.admin.provider.HostingProvider

// runs the given provider step on the io context
private suspend fun runStepOnIo(
    wizard: Wizard,
    hp: HostingProvider,
    hl: Helper,
    body: suspend (HostingProvider, Wizard, Helper) -> Result<Unit>,
): Result<Unit> =
    withContext(wizard.p.io) {
        // The step's Result comes back unchanged; only the context it runs on changes.
        body(hp, wizard, hl)
    }
