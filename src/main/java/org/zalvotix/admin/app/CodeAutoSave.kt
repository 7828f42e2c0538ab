package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Automatic keeper for the OVH key/secret pair.
 *
 *  Hands a valid pair over once; [saved] only ever means "this pair was handed over OK".
 *  The hand-off is injected as a lambda so this stays pure.
 *
 *  @param save runs the hand-off; returns whether it was confirmed.
 */
class CodeAutoSave(private val save: (key: String, secret: String) -> Boolean) {
    var saved by mutableStateOf(false)

    /** The last pair tried, so an unchanged one can't re-fire. */
    private var tried: Triple<String, String, Int>? = null

    /**
     * Offer the pair to the keeper. Returns true iff the keeper confirmed it now.
     *
     * @param epoch the attempt generation, so each new one gets one attempt per pair.
     */
    fun offer(key: String, secret: String, epoch: Int = 0): Boolean {
        // Once saved, every offer returns false until reset; invalid pairs never reach save.
        if (saved || !OvhCodes.bothOk(key, secret)) return false
        // Cleaned values are compared, so inputs that clean alike count as one pair.
        val pair = Triple(OvhCodes.clean(key), OvhCodes.clean(secret), epoch)
        if (pair == tried) return false        // already tried this exact pair in this epoch
        // Recorded before save runs, so a failed pair isn't retried until the pair or epoch
        // changes.
        tried = pair
        if (!save(pair.first, pair.second)) return false   // not confirmed — a later epoch may retry
        saved = true                           // confirmed → done
        return true
    }

    /**
     * Clear the success flag and the last attempt so the next offer fires the keeper again.
     */
    fun reset() { saved = false; tried = null }
}
