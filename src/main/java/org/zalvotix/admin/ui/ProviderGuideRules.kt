package org.zalvotix.admin.ui

import org.zalvotix.admin.provider.ConnectStep
import org.zalvotix.admin.provider.ProviderInfo

/** Which providers get the guide instead of the manual field list, and how
 *  their steps are split. */
object ProviderGuideRules {

    /**
     * Providers that already set guided are left out.
     */
    fun eligible(info: ProviderInfo): Boolean =
        info.fields.isNotEmpty() &&
        info.steps.isNotEmpty() &&
        info.guided == null &&
        info.id != "hetzner-storage"

    /** Splits the steps after the last one that opens a web page or lays
     *  down a setting: the first part ends with that step, the second holds
     *  the steps after it. Without such a step, everything is in the second part. */
    fun split(info: ProviderInfo): Pair<List<ConnectStep>, List<ConnectStep>> {
        val step = info.steps
        // No match gives -1, so start is 0 and every step lands in the second part; a match at
        // index 2 makes start 3.
        val start = step.indexOfLast { it.url != null || it.settings.isNotEmpty() } + 1
        return step.take(start) to step.drop(start)
    }
}
