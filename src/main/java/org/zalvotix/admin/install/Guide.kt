/*
 * Fixed help strings: a guide address, and a question and answer about finding pairing links.
 */
package org.zalvotix.admin.install

object Guide {
    const val URL = "https://wiki.docs.example/using/connect-the-app/"

    const val WHERE_TITLE = "Where do I get a pairing link?"

    const val WHERE = "Someone sent you one: use that.\n" +
        "It's your own server: open its web page, click your name, then Connect the app."
}
