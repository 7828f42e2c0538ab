package org.zalvotix.admin.ui

import org.zalvotix.admin.api.Extensions
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.OpenOverlays

// Every shared state object, in one list so they can all be loaded up front.
object StateObjects {
    /**
     * Naming an object here runs its initialiser; a new shared object must be added to be warmed.
     */
    fun all(): List<Any> = listOf(
        Look,
        BrandSkin,
        PageInfo,
        Backdrop,
        AppVisibility,
        PaneScroll,
        Startup,
        GraphicsSpeed,
        ServerAppIcons,
        ActivityTab,
        ActivityFilter,
        WelcomeTick,
        CompaniesNav,
        Extensions,
        LibreVaultNeeded,
        OpenOverlays,
    )

    // Touching each object forces its initialisation.
    fun warm() {
        // Result is discarded; only building the list matters.
        all()
    }
}
