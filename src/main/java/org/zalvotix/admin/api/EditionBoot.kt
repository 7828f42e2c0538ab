package org.zalvotix.admin.api

/** Installs an edition into the runtime slots the app reads and collects the
 *  warnings that installing leaves. */
object EditionBoot {
    private val mutableWarnings = mutableListOf<String>()

    /** The warnings from the last [start]. */
    val warnings: List<String> get() = mutableWarnings

    fun start(edition: Edition?) {
        // Both are cleared first so a repeated start keeps no warnings or extensions from the
        // previous edition; a null edition installs nothing after the reset.
        mutableWarnings.clear()
        Extensions.reset()
        if (edition != null) Extensions.install(edition)
        // Page ids the brand names that this app does not have.
        for (id in Extensions.applyBrand("", "")) mutableWarnings.add(
            "The brand names '$id' in hide= or order=, which this app does not have; it is ignored.",
        )
        // The problems that installing left.
        mutableWarnings.addAll(Extensions.problems)
    }
}
