package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.DomainPlans

/** The auto-check tap. Runs the self-check for the name, ignores any failure, then clears the busy flag. */
suspend fun selfChecklistCheck(plans: DomainPlans, d: String, ip: String, busy: MutableState<Boolean>) {
    // Failures are swallowed so the next line always runs and the busy flag is never left on.
    runCatching { plans.checkSelf(d, ip) }
    busy.value = false
}
