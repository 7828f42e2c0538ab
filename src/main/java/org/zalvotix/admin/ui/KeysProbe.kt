package org.zalvotix.admin.ui

/** Shared state the probe uses to drive the keys screen. */
object KeysProbe {
    /** The fingerprint the probe's pick points at. */
    var pick: String? = null
    /**
     * Plain vars, not Compose state, so writing them triggers no recomposition.
     */
    var openMore = false
    var adopt: String? = null
}
