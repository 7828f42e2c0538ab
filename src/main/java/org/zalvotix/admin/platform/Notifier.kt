package org.zalvotix.admin.platform

import org.zalvotix.admin.brand.Brand

/**
 * Only notify must be implemented. By default notifyTask drops key and ongoing, and notifyAllow
 * shows an alert with no action, so an implementation overrides them to do more.
 */
interface Notifier {
    val available: Boolean
    val needs: String get() = "Needs notify-send"
    /** Plain-English explanation of how notifications behave here. */
    val help: String get() =
        "${Brand.name} tells you once when something changes, never again for the same thing, " +
        "and never more than a few at a time. They appear while the app is open. On Linux they " +
        "use your desktop's own notifications; if none show, install libnotify-bin (notify-send)."

    /** Show an alert, optionally with an action button labelled [actionLabel]. */
    fun notify(title: String, body: String, actionLabel: String? = null, onAction: (() -> Unit)? = null)

    /**
     * An in-progress task keyed by [key]. By default it's an ordinary one-shot alert.
     */
    fun notifyTask(key: String, title: String, body: String, ongoing: Boolean = false,
                   actionLabel: String? = null, onAction: (() -> Unit)? = null) =
        notify(title, body, actionLabel, onAction)

    /**
     * By default just shows [title]/[body] as an ordinary alert.
     */
    fun notifyAllow(title: String, body: String) = notify(title, body)
}
