package org.zalvotix.admin.platform

/**
 * One page to open in a web tab, and the callbacks that go with it.
 *
 * Every callback defaults to doing nothing, or is null where the tab may do without it.
 */
class WebOpen(
    val title: String,
    val url: String,
    val beforeLoad: String? = null,
    val profile: String? = null,
    val pins: Map<String, String> = emptyMap(),
    val saveToken: ((String) -> Unit)? = null,
    val openOutside: (String) -> Unit = {},
    val untrusted: (url: String, host: String) -> Unit = { _, _ -> },
    val moved: (url: String) -> Unit = {},
    val signedOut: (() -> Unit)? = null,
    val openTab: ((url: String) -> Unit)? = null,
    val retitle: (title: String) -> Unit = {},
    val anySite: Boolean = false,
    val inBrowser: ((url: String) -> Unit)? = null,
    val log: (String) -> Unit = {},
    /** The page runs an OAuth sign-in (OVH's). */
    val oauth: Boolean = false,
    /** The page is shown in a kiosk window of its own (AlphaVPS's). */
    val kiosk: Boolean = false,
    /** Whether the page is shown with its bar. */
    val showBar: Boolean = true,
    /** Opens [url] when the page asks for it in an official window of its own. */
    val onOfficialWindow: ((url: String) -> Unit)? = null,
    /** Called when the page has signed in. */
    val onSignIn: (String) -> Unit = {},
)
