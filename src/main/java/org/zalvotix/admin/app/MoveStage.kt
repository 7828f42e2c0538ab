/*
 * Lists the six stages of a move in order, each with a number, a title for its finished state and
 * a phrase for while it runs.
 */
package org.zalvotix.admin.app

// The six plain-English stages of a move.
enum class MoveStage(val n: Int, val title: String, val doing: String) {
    /**
     * The numbers run from 1 in declaration order, so n is always ordinal plus one.
     */
    MAKE(1, "New server made and encrypted", "Making and encrypting the new server"),
    SETUP(2, "ZalvoTix set up", "Setting up ZalvoTix"),
    COPY(3, "Copying apps · still online", "Copying the apps"),
    FINAL(4, "Final copy · a few minutes offline", "Making the final copy"),
    SWITCH(5, "Switch web addresses and devices", "Switching web addresses and devices"),
    CHECK(6, "Check every app", "Checking every app"),
}
