package org.zalvotix.admin.ui

// State of the startup intro.
object Startup {
    /**
     * Plain vars, not Compose state: writes here trigger no recomposition.
     */
    var enabled = false
    var played = false
    var portalTime = 0f
    var shaderLive = false
}
