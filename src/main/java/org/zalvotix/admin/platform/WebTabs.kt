package org.zalvotix.admin.platform

/**
 * The part of the app that can show a real web tab.
 */
interface WebTabs {
    /**
     * Unlike the link flags below, this has no default, so each implementation must set it.
     */
    val available: Boolean

    /** Whether links open in a tab of this app. Defaults to false. */
    val linksInTabs: Boolean get() = false

    /** Whether pages can be opened beside the app. Defaults to false. */
    val linksInPages: Boolean get() = false

    /** [title] and [url] are what the page calls itself, for the tab strip. */
    fun open(title: String, url: String, beforeLoad: String?): TerminalSession?

    /**
     * Everything, for a tab that has more than one thing to say.
     * The default delegates to the plain version with the title, url and [WebOpen.beforeLoad].
     */
    fun open(o: WebOpen): TerminalSession? = open(o.title, o.url, o.beforeLoad)
}
