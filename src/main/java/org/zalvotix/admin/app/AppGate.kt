package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * A gate shown before an app step: its verdict, the reasons for it, an
 * optional mail note and the callback that receives the decision.
 */
class AppGate(
    val server: Server,
    val app: String,
    val verdict: Verdict,
    val reasons: List<String>,
    val mailNote: String?,
    val go: (Boolean) -> Unit,
)
