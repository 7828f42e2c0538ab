package org.zalvotix.admin.app

/** Where one kind sits for this server. */
enum class AddState(val word: String) {
    FIT("Good fit"),
    ADDED("Installed"),
    /**
     * For this state, the item shows its reason instead of its line.
     */
    NOT("Not for this server"),
}
