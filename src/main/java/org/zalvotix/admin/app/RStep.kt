/*
 * Lists the repair steps, each carrying three phrasings: a title, an in-progress wording and a
 * completion wording.
 */
package org.zalvotix.admin.app

/**
 * The repair checklist, in plain words.
 */
enum class RStep(val title: String, val doing: String, val done: String) {
    /**
     * Declaration order sets each entry's ordinal and the order returned by values().
     */
    RESCUE("Start the rescue system", "Starting the rescue system", "The rescue system is running"),
    LOGIN("Log in to the rescue system", "Logging in to the rescue system", "Logged in to the rescue system"),
    LOOK("Look at the disk", "Looking at the disk", "The disk is found"),
    OPEN("Open the encrypted disk", "Opening the encrypted disk", "The disk is open"),
    FIX("Get your access back", "Putting your access back", "Your access is back"),
    CLOSE("Close the disk", "Closing the disk", "The disk is closed"),
    /**
     * The title names two actions, switching rescue mode off and restarting, while the other two
     * wordings mention only the restart.
     */
    RESTART("Switch rescue mode off and restart", "Restarting from the server's own disk", "The server is restarting from its own disk"),
    UNLOCK("Unlock the disk", "Unlocking the disk", "The disk is unlocked"),
    VERIFY("Check that you are back in", "Checking that you are back in", "You are back in"),
    WEBUI("Reset the WebUI sign-in", "Making a new WebUI sign-in", "A new WebUI sign-in is made"),
}
