package org.zalvotix.admin.app

/**
 * The restore as the person sees it, in the order it happens: each stage's number, its title
 * and what is shown while it runs.
 */
enum class RestoreStage(val n: Int, val title: String, val doing: String) {
    /**
     * n runs 1 to 6 in declaration order; keep it matching if stages are moved or added.
     */
    MAKE(1, "New server made and encrypted", "Making and encrypting the new server"),
    SETUP(2, "ZalvoTix set up", "Setting up ZalvoTix"),
    CONNECT(3, "Backups opened", "Opening the backups"),
    RESTORE(4, "Settings, apps and files back", "Bringing back the settings, apps and files"),
    SWITCH(5, "Switch web addresses and devices", "Switching web addresses and devices"),
    CHECK(6, "Check every app", "Checking every app"),
}
