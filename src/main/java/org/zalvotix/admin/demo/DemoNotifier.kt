package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.Notifier

/**
 * The Notifier in demo mode: it reports itself available, but no
 * notifications leave a demo run.
 */
object DemoNotifier : Notifier {
    /**
     * Reported true although notify never shows anything or invokes onAction.
     */
    override val available: Boolean = true
    override fun notify(title: String, body: String, actionLabel: String?, onAction: (() -> Unit)?) {}
}
