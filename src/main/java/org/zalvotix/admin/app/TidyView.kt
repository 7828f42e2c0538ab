package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** The state of the tidy page: the core check and the optional bs check. */
class TidyView(
    val phase: TidyPhase,
    val core: TidyCore? = null,
    val bsState: TidyBsState = TidyBsState.NONE,
    val bs: TidyBs? = null,
    val bsServer: Server? = null,
    val source: String? = null,
    val bsMessage: String = "",
    val checkedAt: Long = 0,
    val message: String = "",
) {
    /** True when the core check passes and the bs check is either not
     *  needed or done and passing. */
    val safe: Boolean get() = core?.pass == true && when (bsState) {
        TidyBsState.NONE -> true
        // DONE with a null bs is still unsafe, and every other state blocks safe.
        TidyBsState.DONE -> bs?.pass == true
        else -> false
    }
    /**
     * Depends only on bsServer, not on bsState.
     */
    val withBs: Boolean get() = bsServer != null
}
