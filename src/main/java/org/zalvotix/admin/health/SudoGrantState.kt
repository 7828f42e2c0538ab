package org.zalvotix.admin.health

/** The five readings of the sudo state. "Unknown" carries a reason, for an
 *  error from the server or a timed grant without an end time (see
 *  [SudoGrant.parse]). */
sealed interface SudoGrantState {
    data object Root : SudoGrantState
    data object Password : SudoGrantState
    data object Permanent : SudoGrantState
    /**
     * Seconds since the epoch, since when_ multiplies by 1000.
     */
    data class Timed(val untilSec: Long) : SudoGrantState
    data class Unknown(val why: String) : SudoGrantState
}
