package org.zalvotix.admin.app

/** How much of this device's DNS goes through a managed network. */
enum class NetDns(val title: String, val hint: String) {
    OFF("Off", "This device's own DNS"),
    /**
     * SCOPED is narrower than NAMES: it covers only the names this server answers, not the whole
     * network's.
     */
    SCOPED("Only this server's names",
        "Just the names this server answers go through it; every other lookup uses this device's own DNS"),
    NAMES("Names only", "This network's names; everything else as before"),
    ALL("All DNS", "Every lookup goes through this network"),
}
